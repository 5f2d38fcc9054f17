/*
 * Tests the webcast articles of the "webcasts" feed: their description screen, audio played
 * through a service into the sliding drawer, the drawer's controls on every screen, the
 * notification, the video launch and sharing. Each test loads the feed from stubs/www/webcasts
 * through LibraryTest.feed and opens a row with LibraryTest.open. Audio tests go through
 * playAudio, then read the platform MediaPlayer out of the service's StreamingMediaPlayer with
 * mediaPlayer. The After method stops the stub server and closes the database.
 */
package com.welsavel.CFA;

import static com.welsavel.CFA.LibraryTest.application;
import static com.welsavel.CFA.LibraryTest.feed;
import static com.welsavel.CFA.LibraryTest.open;
import static com.welsavel.CFA.LibraryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Take15Test {

	/**
	 * Runs after every test, whether or not the test started the server, and closes the database
	 * through a fresh Db4oHelper on the application.
	 */
	@After
	public void stop() {
		Host.stopServer();
		new Db4oHelper(Host.app()).close();
	}

	/**
	 * Reads StreamingMediaPlayer's private mediaPlayer field by reflection, so tests can check the
	 * platform player's data source, playing state and position; renaming that field makes this
	 * throw NoSuchFieldException.
	 */
	static MediaPlayer mediaPlayer(StreamingMediaPlayer player) throws Exception {
		Field field = StreamingMediaPlayer.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(player);
	}

	/** Taps play audio and lets the service start and the stream prepare. */
	static StreamingMediaPlayer playAudio(ArticleActivity article) throws Exception {
		article.findViewById(R.id.RLBottomLeftButton).performClick();
		Host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The player comes from the audio service held by Host.audio, not from the activity, so it
		// is the one every screen's controls act on.
		return Host.audio.get().getmStreamingMediaPlayer();
	}

	/**
	 * The drawable can be a resource drawable rather than a loaded bitmap, which the first test
	 * checks both ways.
	 */
	private static Drawable picture(Activity article) {
		return ((ImageView) article.findViewById(R.id.IVDescriptionImage)).getDrawable();
	}

	@Test
	public void take15ArticleShowsTheSpeakerTheDescriptionAndTheTwoButtonBar() throws Exception {
		Host.startServer();
		List<CFAListItem> items = feed("stubs/www/webcasts");
		ArticleActivity article = open(items, 0);
		assertEquals("Fixed Income Outlook 2027", text(article, R.id.TVDescriptionTitle));
		assertEquals("Jane Smith, CFA", text(article, R.id.TVDescriptionAuthor));
		assertEquals("15 min 32 sec", text(article, R.id.TVDescriptionLength));
		assertEquals("Dec 16, 2026", text(article, R.id.TVDescriptionPosted));
		assertEquals("Dec 8, 2026", text(article, R.id.TVDescriptionRecorded));
		assertEquals("Summary", text(article, R.id.TVContentHeader));
		assertEquals("Speaker Bio", text(article, R.id.TVBioHeader));
		assertTrue(text(article, R.id.TVBio).startsWith("Jane Smith, CFA, heads"));
		assertEquals(View.VISIBLE, article.findViewById(R.id.LLBottomTwoButtonBar).getVisibility());
		assertEquals(View.INVISIBLE, article.findViewById(R.id.RLBottomOneButtonBar).getVisibility());
		// Tapping the content must not bring up the one-button bar for a webcast.
		LibraryTest.tap(article.findViewById(R.id.SVContent));
		assertEquals(View.INVISIBLE, article.findViewById(R.id.RLBottomOneButtonBar).getVisibility());
		assertTrue(Host.texts(article.findViewById(R.id.LLBottomTwoButtonBar)).contains("PLAY AUDIO"));
		assertTrue(Host.texts(article.findViewById(R.id.LLBottomTwoButtonBar)).contains("PLAY VIDEO"));
		// Waits up to 5000 ms for the picture to arrive as a BitmapDrawable; 300 is the intrinsic
		// width of that bitmap.
		assertTrue(Host.idleUntil(() -> picture(article) instanceof BitmapDrawable, 5000));
		assertEquals(300, picture(article).getIntrinsicWidth());

		// The second webcast shows the large Take 15 resource picture instead of a downloaded one.
		assertEquals(R.drawable.article_take15_pic_large, shadowOf(picture(open(items, 1))).getCreatedFromResId());
	}

	@Test
	public void playAudioStreamsTheMp3InTheDrawerWithTheNowPlayingNotification() throws Exception {
		List<CFAListItem> items = feed("stubs/www/webcasts");
		ArticleActivity article = open(items, 0);
		StreamingMediaPlayer player = playAudio(article);
		// The stream's source is the item's mp3 link as given in the feed.
		assertEquals(DataSource.toDataSource("http://feeds.example/media/fixedincome.mp3"), shadowOf(mediaPlayer(player)).getDataSource());
		assertTrue(mediaPlayer(player).isPlaying());
		assertEquals(View.VISIBLE, article.findViewById(R.id.SDarticle).getVisibility());
		assertEquals("Fixed Income Outlook 2027 - Take 15", text(article, R.id.TVHandleTitle));
		// While the drawer shows, the two-button bar sits 65 pixels up; the stop test checks it
		// drops back to 0.
		assertEquals(65, ((RelativeLayout.LayoutParams) article.findViewById(R.id.LLBottomTwoButtonBar).getLayoutParams()).bottomMargin);

		Notification notification = shadowOf(Host.audio.get()).getLastForegroundNotification();
		assertEquals("Now Playing - Fixed Income Outlook 2027", notification.tickerText.toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ArticleActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("Fixed Income Outlook 2027", tap.getStringExtra("specific_title"));
		// Posting a download notification for another file must leave the play notification's
		// saved intent, and so its title extra, unchanged.
		Host.download.get().createOngoingNotification("http://feeds.example/media/ethics.mp3", "ethics.mp3", "Ethics", 100, 0, null);
		assertEquals("Fixed Income Outlook 2027", tap.getStringExtra("specific_title"));

		// Not in My Library, and another article opened since: the tap opens the playing webcast.
		List<CFAListItem> recent = new ArrayList<CFAListItem>(items);
		recent.addAll(feed("stubs/www/Mobile/Digest_RSS.xml"));
		open(recent, 4);
		// Builds the article from the notification's saved intent, as tapping the notification
		// would.
		ArticleActivity playing = Robolectric.buildActivity(ArticleActivity.class, tap).setup().get();
		Host.idleUntil(() -> true, 0);
		assertEquals("Fixed Income Outlook 2027", text(playing, R.id.TVDescriptionTitle));
		assertEquals(View.GONE, playing.findViewById(R.id.IBUp).getVisibility());
		assertEquals(View.GONE, playing.findViewById(R.id.IBDown).getVisibility());
	}

	@Test
	public void drawerControlsPauseResumeSeekAndStartFromTheBeginning() throws Exception {
		ArticleActivity article = open(feed("stubs/www/webcasts"), 0);
		StreamingMediaPlayer player = playAudio(article);
		MediaPlayer mediaPlayer = mediaPlayer(player);
		ImageButton play = (ImageButton) article.findViewById(R.id.IBPlayPause);
		assertEquals(View.GONE, article.findViewById(R.id.TVBuffering).getVisibility());
		// The remaining time starts at the full length, 15 min 32 s, which is 932 s and matches
		// the seek bar's maximum below.
		assertEquals("-15:32", text(article, R.id.TVRightTime));

		play.performClick();
		assertFalse(mediaPlayer.isPlaying());
		// The StreamingMediaPlayer still reports playing while paused, unlike the platform
		// MediaPlayer it wraps.
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.sliding_drawer_ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertTrue(mediaPlayer.isPlaying());
		assertEquals(R.drawable.sliding_drawer_ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

		SeekBar seekBar = (SeekBar) article.findViewById(R.id.SBPlaySeek);
		assertEquals(932, seekBar.getMax());
		// Calls the listener directly with progress 300 and fromUser true, as a drag would; after
		// one second of looper time the position is near 301000 ms, 300 s plus about a second
		// played, so the left time reads 5:0x.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(301000, mediaPlayer.getCurrentPosition(), 1000);
		assertTrue(text(article, R.id.TVLeftTime).startsWith("5:0"));
		// The start-from-beginning button puts the position back to 0, within one second.
		article.findViewById(R.id.IBStartBeg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mediaPlayer.getCurrentPosition(), 1000);
	}

	@Test
	public void whileAudioPlaysOtherScreensShowTheDrawerWithLiveControls() throws Exception {
		List<CFAListItem> items = feed("stubs/www/webcasts");
		StreamingMediaPlayer player = playAudio(open(items, 0));

		CFAActivity main = Robolectric.buildActivity(CFAActivity.class).setup().get();
		SlidingDrawer drawer = (SlidingDrawer) main.findViewById(R.id.SDarticle);
		// A main screen built while audio plays must show the drawer within 1000 ms.
		assertTrue(Host.idleUntil(() -> drawer.getVisibility() == View.VISIBLE, 1000));
		assertEquals("Fixed Income Outlook 2027 - Take 15", text(main, R.id.TVHandleTitle));
		drawer.open();
		// Back with the drawer open must leave the main activity running.
		main.onBackPressed();
		Host.idleUntil(() -> true, 0);
		assertFalse(main.isFinishing());

		ArticleActivity other = open(items, 2);
		assertEquals(View.VISIBLE, other.findViewById(R.id.SDarticle).getVisibility());
		// Pausing from a different article stops the same shared player.
		other.findViewById(R.id.IBPlayPause).performClick();
		assertFalse(mediaPlayer(player).isPlaying());
	}

	@Test
	public void stopEndsTheAudioHidesTheDrawersAndStopsTheService() throws Exception {
		List<CFAListItem> items = feed("stubs/www/webcasts");
		ArticleActivity article = open(items, 0);
		playAudio(article);
		CFAActivity main = Robolectric.buildActivity(CFAActivity.class).setup().get();
		assertTrue(Host.idleUntil(() -> main.findViewById(R.id.SDarticle).getVisibility() == View.VISIBLE, 1000));

		// Stop must end playback, hide the drawer on both open screens, drop the bar margin to 0
		// and have the service stop itself and leave the foreground.
		article.findViewById(R.id.IBStop).performClick();
		Host.idleUntil(() -> true, 0);
		assertFalse(Host.audio.get().getmStreamingMediaPlayer().isPlaying());
		assertEquals(View.GONE, article.findViewById(R.id.SDarticle).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.SDarticle).getVisibility());
		assertEquals(0, ((RelativeLayout.LayoutParams) article.findViewById(R.id.LLBottomTwoButtonBar).getLayoutParams()).bottomMargin);
		assertTrue(shadowOf(Host.audio.get()).isStoppedBySelf());
		assertTrue(shadowOf(Host.audio.get()).isForegroundStopped());
	}

	@Test
	public void playVideoStopsTheAudioAndOpensTheVideoStreamOrFile() throws Exception {
		List<CFAListItem> items = feed("stubs/www/webcasts");
		ArticleActivity article = open(items, 0);
		StreamingMediaPlayer player = playAudio(article);
		// The right button stops the audio and starts VideoActivity with the mp4 link and media
		// value 5.
		article.findViewById(R.id.RLBottomRightButton).performClick();
		assertFalse(player.isPlaying());
		Intent video = shadowOf(article).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://feeds.example/media/fixedincome.mp4", video.getStringExtra("videourl"));
		assertEquals(5, video.getIntExtra("media", 0));

		VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
		View buffering = activity.findViewById(R.id.RLBufferProgressContainer);
		assertEquals(View.VISIBLE, buffering.getVisibility());
		// The buffering overlay shows at first and is gone after 200 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.GONE, buffering.getVisibility());

		// Once the file is marked as downloaded, the same button passes the local path under
		// external storage's cfa folder and media value 6.
		application().setFileAsDownloaded("fixedincomeoutlook2027.mp4", true);
		article.findViewById(R.id.RLBottomRightButton).performClick();
		video = shadowOf(article).getNextStartedActivity();
		assertEquals(Environment.getExternalStorageDirectory() + "/cfa/fixedincomeoutlook2027.mp4", video.getStringExtra("videourl"));
		assertEquals(6, video.getIntExtra("media", 0));
	}

	@Test
	public void take15SharesTheMp3Link() throws Exception {
		ArticleActivity article = open(feed("stubs/www/webcasts"), 1);
		article.findViewById(R.id.RLTopRightButton).performClick();
		// The started activity wraps the share intent in EXTRA_INTENT; its text is "CFA Take 15:
		// ", the title, a space and the mp3 link of the second webcast.
		Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("CFA Take 15: Behavioral Finance in Practice http://feeds.example/media/behavioralfinance.mp3",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
