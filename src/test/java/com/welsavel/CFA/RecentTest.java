/*
 * Checks the Recent screen, which fetches two feeds from the server Host starts and merges them
 * into one list grouped by day, along with the RSS reader and the list item parsing beneath it.
 * Tests start the server when they need it, and stopServer shuts it down after each test. load
 * waits up to 10 s for the list to become visible, which marks a finished fetch. Some tests pause
 * or replace the AsyncTask executor to control when fetches run. DAYS holds the expected section
 * titles, newest first.
 */
package com.welsavel.CFA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsavel.CFA.stub.FeedServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RecentTest {
	/**
	 * The four day sections for the six combined rows, indexed by section number.
	 */
	private static final String[] DAYS = { "Wednesday, December 16, 2026", "Tuesday, December 15, 2026",
			"Monday, December 14, 2026", "Friday, December 11, 2026" };

	@After
	public void stopServer() {
		Host.stopServer();
	}

	private AmazingListView load(RecentActivity recent) throws InterruptedException {
		AmazingListView list = (AmazingListView) recent.findViewById(R.id.ALVRecent);
		assertTrue(Host.idleUntil(() -> list.getVisibility() == View.VISIBLE, 10000));
		return list;
	}

	private RecentActivity startRecent() {
		return Robolectric.buildActivity(RecentActivity.class).setup().get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Drawable thumb(View row) {
		return ((ImageView) row.findViewById(R.id.IVThumbnail)).getDrawable();
	}

	@Test
	public void listFillsFromBothFeedsByDayWithThumbnailsAndAPinnedHeader() throws Exception {
		Host.startServer();
		AmazingListView list = load(startRecent());
		AmazingAdapter adapter = (AmazingAdapter) list.getAdapter();
		assertEquals(6, adapter.getCount());
		assertArrayEquals(DAYS, adapter.getSections());
		// Six rows over four days; section 1 begins at position 2, so the first day holds rows 0
		// and 1.
		assertEquals(2, adapter.getPositionForSection(1));

		View take15 = adapter.getView(0, null, list);
		assertEquals("Fixed Income Outlook 2027", text(take15, R.id.TVItemTitle));
		// The italic label is the item's type followed by a space.
		assertEquals("Audio & Video ", text(take15, R.id.TVItemItalic));
		assertEquals("Dec 16, 2026", text(take15, R.id.TVItemDate));
		// Row 0 opens its section, so its header shows; row 1 is the same day, so its header is
		// GONE.
		assertEquals(View.VISIBLE, take15.findViewById(R.id.header).getVisibility());
		// The picture arrives in the background as a 150 by 100 bitmap, which the test waits up to
		// 10 s for.
		assertTrue(Host.idleUntil(() -> thumb(take15) instanceof BitmapDrawable && thumb(take15).getIntrinsicWidth() == 150, 10000));
		assertEquals(100, thumb(take15).getIntrinsicHeight());

		View digest = adapter.getView(1, null, list);
		assertEquals("CFA Digest ", text(digest, R.id.TVItemItalic));
		assertEquals(View.GONE, digest.findViewById(R.id.header).getVisibility());
		// Digest rows show a fixed thumbnail, and row 2 shows the Take 15 thumbnail drawable
		// instead of a downloaded picture.
		assertEquals(R.drawable.list_item_cfa_digest_thumb, shadowOf(thumb(digest)).getCreatedFromResId());
		View noPicture = adapter.getView(2, null, list);
		assertEquals(R.drawable.list_item_take_15_thumb, shadowOf(thumb(noPicture)).getCreatedFromResId());

		// The pinned header is the private mHeaderView field, read by reflection.
		java.lang.reflect.Field field = AmazingListView.class.getDeclaredField("mHeaderView");
		field.setAccessible(true);
		View pinned = (View) field.get(list);
		assertEquals(DAYS[0], text(pinned, R.id.TVListViewHeaderText));
		// After scrolling toward row 5, the pinned header names the section of the first visible
		// row, which by then is past the first day.
		list.setSelection(5);
		Host.idleUntil(() -> list.getFirstVisiblePosition() >= 2, 2000);
		assertEquals(DAYS[adapter.getSectionForPosition(list.getFirstVisiblePosition())], text(pinned, R.id.TVListViewHeaderText));
		assertTrue(list.getFirstVisiblePosition() >= 2);
	}

	@Test
	public void tappingARowOpensItsArticleWithinTheList() throws Exception {
		Host.startServer();
		RecentActivity recent = startRecent();
		AmazingListView list = load(recent);
		// Row 2 opens in ArticleActivity, and all six rows are handed over as the current list.
		shadowOf(list).performItemClick(2);
		Intent started = shadowOf(recent).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), started.getComponent().getClassName());
		CFAApplication application = (CFAApplication) recent.getApplication();
		assertEquals("Behavioral Finance in Practice", application.getCurrentItem().getTitle());
		assertEquals(6, application.getCurrentItems().size());
	}

	@Test
	public void refreshFetchesBothFeedsAgain() throws Exception {
		Host.startServer();
		// Refreshed before the first fetch has run: each run shows its own sections only.
		PausedExecutorService fetches = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(fetches);
		RecentActivity recent = startRecent();
		recent.sendBroadcast(new Intent("com.welsavel.CFA.REFRESH_RECENT"));
		Host.idleUntil(() -> true, 0);
		fetches.runAll();
		// Passing null puts back the default executor, so later fetches run without runAll.
		ShadowPausedAsyncTask.overrideExecutor(null);
		AmazingListView list = load(recent);
		assertEquals(6, list.getAdapter().getCount());
		Host.stopServer();
		// The new server on port 80 serves the digest feed unchanged and a webcasts feed with an
		// empty channel.
		File root = Files.createTempDirectory("feeds").toFile();
		new File(root, "Mobile").mkdir();
		Files.copy(new File("stubs/www/Mobile/Digest_RSS.xml").toPath(), new File(root, "Mobile/Digest_RSS.xml").toPath());
		Files.write(new File(root, "webcasts").toPath(), "<rss version=\"2.0\"><channel></channel></rss>".getBytes());
		Host.server = new FeedServer(root, 80);
		Host.server.start();

		recent.sendBroadcast(new Intent("com.welsavel.CFA.REFRESH_RECENT"));
		// While the refresh runs, the list is GONE and the progress view shows; afterwards only
		// the three digest items remain.
		Host.idleUntil(() -> list.getVisibility() == View.GONE, 2000);
		assertEquals(View.VISIBLE, recent.findViewById(R.id.RLProgressContainer).getVisibility());
		load(recent);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Rethinking Portfolio Rebalancing", ((CFAListItem) list.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void aServerThatDoesNotAnswerGetsTheRetryOrCancelDialog() throws Exception {
		// Cancel interrupts the fetch's thread, and an interrupted thread's host lookup fails and is
		// cached as failed; a lookup made now is cached as found.
		InetAddress.getByName("www.mobile.example");
		ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		List<Socket> held = Collections.synchronizedList(new ArrayList<Socket>());
		// Keeps each accepted socket open; accept throws once the listening socket is closed, and
		// that exception ends the thread.
		new Thread(() -> {
			try {
				while (true) {
					held.add(silent.accept());
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		RecentActivity recent = startRecent();
		View progress = recent.findViewById(R.id.RLProgressContainer);
		AmazingListView list = (AmazingListView) recent.findViewById(R.id.ALVRecent);
		try {
			// Posting to refreshTimeoutHandler runs the fetch timeout at once instead of waiting
			// for it.
			recent.refreshTimeoutHandler.sendMessage(new Message());
			Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Error fetching articles", shadowOf(dialog).getTitle().toString());
			// Cancel closes the dialog and hides the progress view.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Host.idleUntil(() -> !dialog.isShowing(), 2000);
			assertEquals(View.GONE, progress.getVisibility());
		} finally {
			// Closing the silent socket and its connections frees port 80 for the server started
			// next.
			silent.close();
			for (Socket socket : held.toArray(new Socket[0])) {
				socket.close();
			}
		}
		Host.startServer();
		recent.refreshTimeoutHandler.sendMessage(new Message());
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 2000);
		// Retry starts the fetch again with the progress view showing, and with the server up the
		// list fills with six rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 2000);
		assertEquals(View.VISIBLE, progress.getVisibility());
		load(recent);
		assertEquals(6, list.getAdapter().getCount());

		// The timer of a screen the user has left, its fetch not yet run, shows no dialog.
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		// With a paused executor the new screen's fetch never runs; once the screen is finished,
		// its timer adds no dialog, so the latest dialog is still the earlier retry one.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		RecentActivity left = startRecent();
		left.finish();
		left.refreshTimeoutHandler.sendMessage(new Message());
		Host.idleUntil(() -> true, 0);
		assertSame(retry, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withTheServerDownTheListShowsTheLastGoodFetch() throws Exception {
		// With no server the first fetch gives an empty list; after a good fetch, a later start
		// with the server down still shows its six rows.
		AmazingListView first = load(startRecent());
		assertEquals(0, first.getAdapter().getCount());
		Host.startServer();
		load(startRecent());
		Host.stopServer();
		assertEquals(6, load(startRecent()).getAdapter().getCount());
	}

	@Test
	public void rssReaderReadsAFeedUrl() throws Exception {
		Host.startServer();
		// The webcasts feed holds three items; the first carries author, type, media guid, speaker
		// picture, a short date and a bio, and the second has no speaker picture.
		List<CFAListItem> items = RSSReader.getLatestRssFeed("http://feeds.example/webcasts?xml");
		assertEquals(3, items.size());
		CFAListItem item = items.get(0);
		assertEquals("Fixed Income Outlook 2027", item.getTitle());
		assertEquals("Jane Smith, CFA", item.getAuthor());
		assertEquals("Audio & Video", item.getMyType());
		assertEquals("http://feeds.example/media/fixedincome.mp4", item.getGuid());
		assertEquals("http://feeds.example/media/janesmith.png", item.getSpeakerPic());
		assertEquals("Dec 8, 2026", item.getItemRecDate());
		assertTrue(item.getBio().startsWith("Jane Smith, CFA, heads"));
		assertEquals(null, items.get(1).getSpeakerPic());

		// A digest item has no type and carries the source article, the contributor note, the
		// encoded full text and a description that keeps its HTML.
		CFAListItem digest = RSSReader.getLatestRssFeed("http://www.mobile.example/Mobile/Digest_RSS.xml").get(0);
		assertEquals(null, digest.getMyType());
		assertEquals("Journal of Portfolio Management, Fall 2026", digest.getOriginalArticle());
		assertTrue(digest.getContributor().endsWith("The summary was prepared by Linda Chu, CFA"));
		assertTrue(digest.getEncodedContent().startsWith("<p>The author compares"));
		assertTrue(digest.getDescription().contains("<b>threshold rules</b>"));
	}

	@Test
	public void aFeedThatDoesNotParseGivesNoItems() {
		// Truncated XML and a URL the server lacks both give an empty list instead of an
		// exception.
		assertEquals(0, RSSReader.getRssFeedFromFile(new ByteArrayInputStream("<rss><channel><item><title>x".getBytes())).size());
		assertEquals(0, RSSReader.getLatestRssFeed("http://feeds.example/missing").size());
	}

	@Test
	public void itemsSortNewestFirstWithUnreadableDatesLast() {
		// older and newer name the same instant, 23:30 UTC on Dec 14, so they compare equal and
		// the stable Collections.sort keeps their input order; newer's formatted date is therefore
		// Monday, December 14, and the unreadable date sorts last.
		CFAListItem older = item("Mon, 14 Dec 2026 23:30:00 +0000");
		CFAListItem newer = item("Tue, 15 Dec 2026 00:30:00 +0100");
		CFAListItem newest = item("Wed, 16 Dec 2026 09:00:00 GMT");
		CFAListItem unreadable = item("soon");
		List<CFAListItem> items = new ArrayList<CFAListItem>(Arrays.asList(unreadable, older, newest, newer));
		Collections.sort(items);
		assertEquals(Arrays.asList(newest, older, newer, unreadable), items);
		assertEquals("Wednesday, December 16, 2026", newest.getFormattedDate());
		assertEquals("Monday, December 14, 2026", newer.getFormattedDate());
		assertEquals("Dec 16, 2026", newest.getListItemDate());
		// An unreadable date is shown as its raw string.
		assertEquals("soon", unreadable.getListItemDate());
	}

	@Test
	public void durationsReadAsHoursMinutesAndSeconds() {
		// 1:05:09 gives 3600 + 300 + 9 = 3909 seconds, 15:32 gives 900 + 32 = 932, and text that
		// does not parse gives 0.
		CFAListItem item = new CFAListItem();
		item.duration = "1:05:09";
		assertEquals(3909, item.getFormattedDurationInSeconds());
		assertEquals("1 hr 5 min 9 sec", item.getFormattedDuration());
		item.duration = "15:32";
		assertEquals(932, item.getFormattedDurationInSeconds());
		assertEquals("15 min 32 sec", item.getFormattedDuration());
		item.duration = "n/a";
		assertEquals(0, item.getFormattedDurationInSeconds());
	}

	/**
	 * Builds an item with only pubDate set, enough for sorting and date formatting.
	 */
	private static CFAListItem item(String pubDate) {
		CFAListItem item = new CFAListItem();
		item.pubDate = pubDate;
		return item;
	}
}
