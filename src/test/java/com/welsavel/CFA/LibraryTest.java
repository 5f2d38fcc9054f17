/*
 * Exercises the article screen, the saved-items library screen and the item database under
 * Robolectric, driving them as a user would and checking views, toasts, dialogs and started
 * intents. Most article tests parse a feed file with feed, then call open, which hands the item
 * list and the chosen item to the application before ArticleActivity is built. Saves and deletes
 * go through the database behind Db4oHelper, and the ids it hands out are checked across tests of
 * saving and deleting. tap and touch send raw motion events so the content view's tap and swipe
 * handling can be tested.
 */
package com.welsavel.CFA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * Runs after each test and closes the database behind Db4oHelper, since the tests below save
	 * and delete items through it.
	 */
	@After
	public void closeDatabase() {
		new Db4oHelper(Host.app()).close();
	}

	/**
	 * Reads a feed file from disk into list items; paths such as stubs/www/Mobile/Digest_RSS.xml
	 * resolve against the test run's working directory.
	 */
	static List<CFAListItem> feed(String file) throws Exception {
		return RSSReader.getRssFeedFromFile(new FileInputStream(file));
	}

	static CFAApplication application() {
		return (CFAApplication) Host.app();
	}

	/** Opens the article as a list row does: the item and its list set on the application. */
	static ArticleActivity open(List<CFAListItem> items, int index) throws Exception {
		// Both must be set before the activity is built: the screen takes what to show from the
		// current item, and up and down move through the list, as
		// upAndDownOpenTheNeighboursAndStopAtTheEnds checks.
		application().setCurrentItems(items);
		application().setCurrentItem(items.get(index));
		Host.services();
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class).setup().get();
		Host.idleUntil(() -> true, 0);
		return article;
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * MotionEvent.obtain takes down time, event time, action, x, y and meta state; x is fixed at
	 * 100, and the events of one gesture must share one downTime.
	 */
	private static void touch(View view, int action, float y, long downTime, long time) {
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, 100, y, 0));
	}

	/**
	 * Down and up at the same point 50 ms apart with no move between, which the content view
	 * treats as a tap rather than a swipe.
	 */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, 200, now, now);
		touch(view, MotionEvent.ACTION_UP, 200, now, now + 50);
	}

	@Test
	public void digestArticleShowsItsDescriptionPictureAndSummary() throws Exception {
		ArticleActivity article = open(feed("stubs/www/Mobile/Digest_RSS.xml"), 0);
		assertEquals("Rethinking Portfolio Rebalancing", text(article, R.id.TVDescriptionTitle));
		assertEquals("Paul Grant", text(article, R.id.TVDescriptionAuthor));
		assertEquals("Journal of Portfolio Management, Fall 2026", text(article, R.id.TVDescriptionSource));
		assertEquals("Summarized by Linda Chu, CFA", text(article, R.id.TVDescriptionSummarized));
		assertEquals("Dec 16, 2026", text(article, R.id.TVDescriptionPubDate));
		// The picture is compared by the drawable resource it was created from.
		assertEquals(R.drawable.article_digest_pic_large,
				shadowOf(((android.widget.ImageView) article.findViewById(R.id.IVDescriptionImage)).getDrawable()).getCreatedFromResId());
		assertEquals("Summary", text(article, R.id.TVContentHeader));
		assertTrue(text(article, R.id.TVContent).startsWith("Calendar rebalancing is simple, but threshold rules"));
		// A digest article gets the one-button bottom bar; the two-button bar stays INVISIBLE
		// rather than GONE.
		assertEquals(View.VISIBLE, article.findViewById(R.id.RLBottomOneButtonBar).getVisibility());
		assertEquals(View.INVISIBLE, article.findViewById(R.id.LLBottomTwoButtonBar).getVisibility());
	}

	@Test
	public void readFullArticleTogglesBetweenSummaryAndFullText() throws Exception {
		ArticleActivity article = open(feed("stubs/www/Mobile/Digest_RSS.xml"), 0);
		// The test waits up to 2000 ms for the header text to change; the same button then reads
		// BACK TO ABSTRACT, and a second click returns to the summary.
		article.findViewById(R.id.BTNReadFullArticle).performClick();
		Host.idleUntil(() -> text(article, R.id.TVContentHeader).equals("Full Article"), 2000);
		assertEquals("BACK TO ABSTRACT", text(article, R.id.BTNReadFullArticle));
		assertTrue(text(article, R.id.TVContent).startsWith("The author compares calendar"));
		article.findViewById(R.id.BTNReadFullArticle).performClick();
		Host.idleUntil(() -> text(article, R.id.TVContentHeader).equals("Summary"), 2000);
		assertEquals("READ FULL ARTICLE SUMMARY", text(article, R.id.BTNReadFullArticle));
	}

	@Test
	public void fontSizeMenuOnDigestArticlesSetsTheContentSize() throws Exception {
		// An item from the webcasts feed gets no font size entry in the menu, while the digest
		// item does.
		ArticleActivity take15 = open(feed("stubs/www/webcasts"), 0);
		RoboMenu take15Menu = new RoboMenu(take15);
		take15.onCreateOptionsMenu(take15Menu);
		assertNull(take15Menu.findItem(R.id.fontsize));

		ArticleActivity article = open(feed("stubs/www/Mobile/Digest_RSS.xml"), 0);
		RoboMenu menu = new RoboMenu(article);
		article.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.fontsize));
		shadowOf(article).clickMenuItem(R.id.fontsize);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Five sizes are offered, Largest last, and position 2 is checked before any choice is
		// made.
		assertEquals(5, shadowOf(dialog).getItems().length);
		assertEquals("Largest", shadowOf(dialog).getItems()[4]);
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		// Picking Largest sets the content to 20 sp; getTextSize returns pixels, so the expected
		// value is 20 times scaledDensity, for example 40 px at a scaledDensity of 2.
		shadowOf(dialog).clickOnItem(4);
		float scaled = article.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(20 * scaled, ((TextView) article.findViewById(R.id.TVContent)).getTextSize(), 0.01);
		// Reopening the dialog shows position 4 checked, so the chosen size is kept between
		// dialogs.
		shadowOf(article).clickMenuItem(R.id.fontsize);
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void saveStoresTheItemWithTheNextIdAndRemoveDeletesIt() throws Exception {
		List<CFAListItem> items = feed("stubs/www/Mobile/Digest_RSS.xml");
		ArticleActivity article = open(items, 0);
		assertEquals("SAVE", text(article, R.id.TVTopLeftButton));
		// The top-left button toggles: SAVE stores the item and shows a toast, the label turns to
		// REMOVE, and the next click deletes the item.
		article.findViewById(R.id.RLTopLeftButton).performClick();
		Host.idleUntil(() -> true, 0);
		assertEquals("This item has been saved!", ShadowToast.getTextOfLatestToast());
		assertEquals("REMOVE", text(article, R.id.TVTopLeftButton));
		assertTrue(application().isListItemSaved(items.get(0), article));
		// The first save in a fresh database takes id 1 from the counter that getNextId advances.
		assertEquals(1, items.get(0).id);

		article.findViewById(R.id.RLTopLeftButton).performClick();
		Host.idleUntil(() -> true, 0);
		assertEquals("This item has been deleted!", ShadowToast.getTextOfLatestToast());
		assertEquals("SAVE", text(article, R.id.TVTopLeftButton));
		assertFalse(application().isListItemSaved(items.get(0), article));

		// Item 0 was deleted after taking id 1, yet the next save gets id 2, so an id freed by a
		// delete is not handed out again.
		ArticleActivity second = open(items, 1);
		second.findViewById(R.id.RLTopLeftButton).performClick();
		assertEquals(2, items.get(1).id);
	}

	@Test
	public void shareOffersTheTitleAndLink() throws Exception {
		ArticleActivity article = open(feed("stubs/www/Mobile/Digest_RSS.xml"), 0);
		article.findViewById(R.id.RLTopRightButton).performClick();
		Intent chooser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text joins the CFA Digest prefix, the title and the item's link with single
		// spaces, and it is wrapped in an ACTION_CHOOSER intent.
		assertEquals("CFA Digest: Rethinking Portfolio Rebalancing http://www.mobile.example/Digest/rebalancing.html",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upAndDownOpenTheNeighboursAndStopAtTheEnds() throws Exception {
		List<CFAListItem> items = feed("stubs/www/Mobile/Digest_RSS.xml");
		// Items 0 to 2 are the whole digest feed. Down from item 1 starts a new ArticleActivity on
		// item 2 with the itemmoveup animation and finishes the current screen; Up from item 1
		// goes to item 0 with itemmovedown.
		ArticleActivity middle = open(items, 1);
		middle.findViewById(R.id.IBDown).performClick();
		assertEquals(ArticleActivity.class.getName(), shadowOf(middle).getNextStartedActivity().getComponent().getClassName());
		assertEquals(items.get(2), application().getCurrentItem());
		assertEquals(R.anim.itemmoveup, shadowOf(middle).getPendingTransitionEnterAnimationResourceId());
		assertTrue(middle.isFinishing());

		ArticleActivity again = open(items, 1);
		again.findViewById(R.id.IBUp).performClick();
		assertEquals(items.get(0), application().getCurrentItem());
		assertEquals(R.anim.itemmovedown, shadowOf(again).getPendingTransitionEnterAnimationResourceId());

		// At either end the matching button is unclickable: Up on item 0, which also shows the
		// focused up drawable, and Down on item 2.
		ArticleActivity first = open(items, 0);
		ImageButton up = (ImageButton) first.findViewById(R.id.IBUp);
		assertFalse(up.isClickable());
		assertEquals(R.drawable.article_up_button_focused, shadowOf(up.getDrawable()).getCreatedFromResId());
		assertTrue(first.findViewById(R.id.IBDown).isClickable());
		assertFalse(open(items, 2).findViewById(R.id.IBDown).isClickable());
	}

	@Test
	public void inTheFullArticleTapsAndFlingsHideTheBarsAndBackShowsThem() throws Exception {
		ArticleActivity article = open(feed("stubs/www/Mobile/Digest_RSS.xml"), 0);
		View content = article.findViewById(R.id.SVContent);
		View top = article.findViewById(R.id.RLTopContainer);
		// While the summary shows, a tap on the content leaves the bars in place.
		tap(content);
		assertEquals(View.VISIBLE, top.getVisibility());

		article.findViewById(R.id.BTNReadFullArticle).performClick();
		Host.idleUntil(() -> text(article, R.id.TVContentHeader).equals("Full Article"), 2000);
		// In the full article a tap hides the top bar and the one-button bottom bar, setting both
		// to GONE, and the next tap brings them back.
		tap(content);
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, article.findViewById(R.id.RLBottomOneButtonBar).getVisibility());
		tap(content);
		assertEquals(View.VISIBLE, top.getVisibility());

		// A swipe from y 400 through 300 to 100 within 20 ms moves the finger up 300 px and also
		// hides the bars; back then restores them instead of closing the screen.
		long now = SystemClock.uptimeMillis();
		touch(content, MotionEvent.ACTION_DOWN, 400, now, now);
		touch(content, MotionEvent.ACTION_MOVE, 300, now, now + 10);
		touch(content, MotionEvent.ACTION_UP, 100, now, now + 20);
		assertEquals(View.GONE, top.getVisibility());
		article.onBackPressed();
		assertEquals(View.VISIBLE, top.getVisibility());
		assertFalse(article.isFinishing());
	}

	/**
	 * The library is ready once its progress container is GONE, which the helper waits up to 5000
	 * ms for.
	 */
	private MyLibraryActivity library() throws Exception {
		MyLibraryActivity library = Robolectric.buildActivity(MyLibraryActivity.class).setup().get();
		Host.idleUntil(() -> library.findViewById(R.id.RLProgressContainer).getVisibility() == View.GONE, 5000);
		return library;
	}

	@Test
	public void myLibraryListsSavedItemsByDayOrShowsTheNoMediaText() throws Exception {
		// With nothing saved, the list is GONE and the no-media text shows.
		MyLibraryActivity empty = library();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.TVNoMedia).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.ALVMyLibrary).getVisibility());

		// Saved out of date order: Dec 16, Dec 15, then a webcast of Dec 16.
		List<CFAListItem> items = feed("stubs/www/Mobile/Digest_RSS.xml");
		application().saveListItem(items.get(0), Host.app());
		application().saveListItem(items.get(1), Host.app());
		application().saveListItem(feed("stubs/www/webcasts").get(0), Host.app());
		MyLibraryActivity library = library();
		ListView list = (ListView) library.findViewById(R.id.ALVMyLibrary);
		assertEquals(View.GONE, library.findViewById(R.id.TVNoMedia).getVisibility());
		AmazingAdapter adapter = (AmazingAdapter) list.getAdapter();
		// The three saved items fall into two day sections, newest day first, whatever order they
		// were saved in.
		assertEquals(2, adapter.getSections().length);
		assertEquals("Wednesday, December 16, 2026", adapter.getSections()[0]);
		assertEquals("Tuesday, December 15, 2026", adapter.getSections()[1]);

		// Rows run 0: Fixed Income Outlook 2027, 1: Rethinking Portfolio Rebalancing, 2: Liquidity
		// Risk in Corporate Bonds; clicking row 2 opens that item with the library's rows as the
		// current list.
		shadowOf(list).performItemClick(2);
		assertEquals(ArticleActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Liquidity Risk in Corporate Bonds", application().getCurrentItem().getTitle());
		assertEquals("Fixed Income Outlook 2027", application().getCurrentItems().get(0).getTitle());

		// A long click on row 0 opens a menu whose item 1 is Delete; deleting reloads the list
		// down to two rows with the digest article first.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", shadowOf(dialog).getItems()[1]);
		shadowOf(dialog).clickOnItem(1);
		Host.idleUntil(() -> list.getAdapter().getCount() == 2, 5000);
		assertEquals("Rethinking Portfolio Rebalancing", ((CFAListItem) list.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void refreshReloadsMyLibrary() throws Exception {
		List<CFAListItem> items = feed("stubs/www/Mobile/Digest_RSS.xml");
		application().saveListItem(items.get(0), Host.app());
		MyLibraryActivity library = library();
		ListView list = (ListView) library.findViewById(R.id.ALVMyLibrary);
		// This save happens after the screen has loaded, so the item only appears once the
		// REFRESH_MY_LIBRARY broadcast reloads the list.
		application().saveListItem(items.get(2), Host.app());
		library.sendBroadcast(new Intent("com.welsavel.CFA.REFRESH_MY_LIBRARY"));
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 2, 5000));
	}

	@Test
	public void aNotificationsTitleOpensTheSavedItemAndBackGoesToTheMainScreen() throws Exception {
		List<CFAListItem> items = feed("stubs/www/Mobile/Digest_RSS.xml");
		// Only item 1 is saved, and the current item is item 0; the specific_title extra makes the
		// screen show the saved item with that title instead.
		application().saveListItem(items.get(1), Host.app());
		application().setCurrentItems(items);
		application().setCurrentItem(items.get(0));
		Host.services();
		Intent intent = new Intent(Host.app(), ArticleActivity.class).putExtra("specific_title", "Liquidity Risk in Corporate Bonds");
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		Host.idleUntil(() -> true, 0);
		assertEquals("Liquidity Risk in Corporate Bonds", text(article, R.id.TVDescriptionTitle));
		// Opened this way, up and down are GONE, and back starts the main CFAActivity with
		// FLAG_ACTIVITY_CLEAR_TOP.
		assertEquals(View.GONE, article.findViewById(R.id.IBUp).getVisibility());
		assertEquals(View.GONE, article.findViewById(R.id.IBDown).getVisibility());
		article.onBackPressed();
		Intent main = shadowOf(article).getNextStartedActivity();
		assertEquals(CFAActivity.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void theIdCounterCountsOnAndDeleteRemovesEveryItemOfTheTitle() throws Exception {
		Db4oHelper db = new Db4oHelper(Host.app());
		// The counter hands out 1 and 2 here, so the three saves take 3, 4 and 5 in order, which
		// is why copy, saved second, has id 4.
		assertEquals(1, db.getNextId());
		assertEquals(2, db.getNextId());
		List<CFAListItem> items = feed("stubs/www/Mobile/Digest_RSS.xml");
		CFAListItem copy = feed("stubs/www/Mobile/Digest_RSS.xml").get(0);
		db.saveCFAListItem(items.get(0));
		db.saveCFAListItem(copy);
		db.saveCFAListItem(items.get(1));
		assertEquals(4, copy.id);
		// Each of ids 3, 4 and 5 counts one stored item.
		assertEquals(3, db.countListItems(3) + db.countListItems(4) + db.countListItems(5));
		// items.get(0) and copy share a title, so one delete removes both and leaves only id 5.
		db.deleteCFAListItem(items.get(0));
		assertEquals(1, db.fetchAllListItemRows().size());
		assertEquals("Liquidity Risk in Corporate Bonds", db.fetchListItemById(5).getTitle());
	}
}
