/*
 * Robolectric tests of saving Take 15 media from an article. The SAVE dialog queues downloads in
 * DownloadService, files land in the cfa folder on external storage, and the downloaded mark, the
 * My Library item and the notifications follow; cancel, delete, low space and missing storage each
 * undo or refuse their part. The feed server or a socket server on port 80 serves the media, and
 * Host runs started services and the main looper, so each test runs started services and idles
 * before it asserts on results.
 */
package com.welsavel.CFA;

import static com.welsavel.CFA.LibraryTest.application;
import static com.welsavel.CFA.LibraryTest.feed;
import static com.welsavel.CFA.LibraryTest.open;
import static com.welsavel.CFA.LibraryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final String TITLE = "Fixed Income Outlook 2027";

	/**
	 * Runs after every test, even a failed one, so a server left on port 80 does not block the
	 * next test's server.
	 */
	@After
	public void stop() {
		Host.stopServer();
		new Db4oHelper(Host.app()).close();
	}

	private static File cfa(String name) {
		// The same path that playFromFile builds, so assertions can look at the file the app
		// writes.
		return new File(Environment.getExternalStorageDirectory() + "/cfa/" + name);
	}

	/** Taps SAVE and picks the dialog's entry. */
	private static void saveDialog(ArticleActivity article, int entry, String label) {
		article.findViewById(R.id.RLTopLeftButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Title and label are checked before the click, so a changed entry order fails here
		// instead of triggering another action.
		assertEquals("Please select an action", shadowOf(dialog).getTitle().toString());
		assertEquals(label, shadowOf(dialog).getItems()[entry]);
		shadowOf(dialog).clickOnItem(entry);
	}

	private static Notification notification(String title) {
		NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification with that content title, or null, so callers can wait for one to
		// appear.
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (title.equals(shadowOf(notification).getContentTitle())) {
				return notification;
			}
		}
		return null;
	}

	private static String progressText() {
		NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The ongoing progress notification is read at id 6666 and its remote view inflated to get
		// the status text.
		View view = shadowOf(manager).getNotification(6666).contentView.apply(Host.app(), null);
		return ((TextView) view.findViewById(R.id.status_text)).getText().toString();
	}

	private static ArticleActivity openTake15() throws Exception {
		ArticleActivity article = open(feed("stubs/www/webcasts"), 0);
		// Waits up to 5 s for a bitmap in the description image; the result is not checked, so a
		// slow image does not fail the test here.
		Host.idleUntil(() -> ((ImageView) article.findViewById(R.id.IVDescriptionImage)).getDrawable() instanceof BitmapDrawable, 5000);
		return article;
	}

	@Test
	public void saveAudioDownloadsTheMp3IntoMyLibraryWithTheSpeakerPicture() throws Exception {
		Host.startServer();
		// 500000 free blocks of 4 KB, about 2 GB.
		Host.storage(500000);
		ArticleActivity article = openTake15();
		saveDialog(article, 0, "Save Audio");
		// The dialog only requests a service start; running it here is what begins the download.
		Host.runStartedServices();
		assertTrue(Host.idleUntil(() -> application().getFileAsDownloaded("fixedincomeoutlook2027.mp3"), 10000));
		assertEquals(30000, cfa("fixedincomeoutlook2027.mp3").length());
		assertTrue(Host.idleUntil(() -> application().isImageSaved("fixedincomeoutlook2027.png"), 5000));
		Notification done = notification("Download complete!");
		assertEquals(TITLE, shadowOf(done.contentIntent).getSavedIntent().getStringExtra("specific_title"));
		assertTrue(Host.idleUntil(() -> Host.texts(article.findViewById(R.id.LLBottomLeftButtonContent)).contains("AUDIO SAVED"), 2000));
		assertEquals("SAVE/REMOVE", text(article, R.id.TVTopLeftButton));
		assertTrue(application().isListItemSaved(TITLE, article));

		// Another article's download keeps this notification on its own article.
		saveDialog(open(feed("stubs/www/webcasts"), 2), 0, "Save Audio");
		Host.runStartedServices();
		assertTrue(Host.idleUntil(() -> application().getFileAsDownloaded("ethicsandtheinvestmentprofessional.mp3"), 10000));
		assertEquals(TITLE, shadowOf(done.contentIntent).getSavedIntent().getStringExtra("specific_title"));

		// With the server stopped, the 300 px picture can only come from what was saved.
		Host.stopServer();
		ImageView saved = (ImageView) open(feed("stubs/www/webcasts"), 0).findViewById(R.id.IVDescriptionImage);
		assertEquals(300, saved.getDrawable().getIntrinsicWidth());

		MyLibraryActivity library = Robolectric.buildActivity(MyLibraryActivity.class).setup().get();
		Host.idleUntil(() -> library.findViewById(R.id.ALVMyLibrary).getVisibility() == View.VISIBLE, 5000);
		AmazingListView list = (AmazingListView) library.findViewById(R.id.ALVMyLibrary);
		ImageView thumb = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.IVThumbnail);
		assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
		// Width 300 matches the saved picture rather than a default thumbnail.
		assertEquals(300, thumb.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void cancelDuringTheDownloadDeletesThePartialFileAndTheItem() throws Exception {
		Host.storage(500000);
		// Serves one request (the article without a speaker picture asks for no other) and stalls
		// after the first 10000 of 30000 bytes until released.
		CountDownLatch release = new CountDownLatch(1);
		// Binds port 80 on localhost itself, so Host.startServer must not be called in this test.
		ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				// Polls until the request has arrived, then answers without parsing it.
				while (in.available() == 0) {
					Thread.sleep(10);
				}
				OutputStream out = socket.getOutputStream();
				// Content-Length 30000 but only 10000 bytes are written, so the client blocks
				// reading mid-file.
				out.write("HTTP/1.0 200 OK\r\nContent-Length: 30000\r\n\r\n".getBytes());
				out.write(new byte[10000]);
				out.flush();
				// Holds the connection open until the test releases it.
				release.await();
			} catch (Exception e) {
				// closed
			}
		}).start();
		try {
			ArticleActivity article = open(feed("stubs/www/webcasts"), 1);
			saveDialog(article, 0, "Save Audio");
			Host.runStartedServices();
			// Waits until the 10000 bytes reach the file, so the cancel comes while the file
			// exists and is incomplete.
			assertTrue(Host.idleUntil(() -> cfa("behavioralfinanceinpractice.mp3").length() >= 10000, 5000));
			assertEquals("Downloading: behavioralfinanceinpractice.mp3", progressText());
			assertEquals("SAVE/CANCEL", text(article, R.id.TVTopLeftButton));
			// Entry 0 of the same dialog reads Cancel Audio Download while the download runs.
			saveDialog(article, 0, "Cancel Audio Download");
			// The item is gone right after the cancel, before the download's blocked read returns.
			assertFalse(application().isListItemSaved("Behavioral Finance in Practice", article));
			// Only after release can the download finish its read; the test then waits for the
			// cancel notification and checks that the partial file and the downloaded mark are
			// gone.
			release.countDown();
			assertTrue(Host.idleUntil(() -> notification("Download cancelled!") != null, 5000));
			assertFalse(cfa("behavioralfinanceinpractice.mp3").exists());
			assertFalse(application().getFileAsDownloaded("behavioralfinanceinpractice.mp3"));
		} finally {
			// Counted down again in finally so the server thread is never left blocked when an
			// assertion fails; a second countDown does nothing.
			release.countDown();
			server.close();
		}
	}

	@Test
	public void deleteAudioRemovesTheFileTheMarkAndTheItem() throws Exception {
		// No server runs: the file and the mark are set up by hand to look like a finished
		// download.
		Host.storage(500000);
		List<CFAListItem> items = feed("stubs/www/webcasts");
		application().saveListItem(items.get(0), Host.app());
		cfa("").mkdirs();
		// An empty file is enough; only its existence is checked.
		new FileOutputStream(cfa("fixedincomeoutlook2027.mp3")).close();
		application().setFileAsDownloaded("fixedincomeoutlook2027.mp3", true);
		ArticleActivity article = open(items, 0);
		assertEquals("SAVE/REMOVE", text(article, R.id.TVTopLeftButton));
		saveDialog(article, 0, "Delete Audio");
		assertFalse(cfa("fixedincomeoutlook2027.mp3").exists());
		assertFalse(application().getFileAsDownloaded("fixedincomeoutlook2027.mp3"));
		assertFalse(application().isListItemSaved(TITLE, article));
		// With nothing saved the button reverts to plain SAVE.
		assertEquals("SAVE", text(article, R.id.TVTopLeftButton));
	}

	@Test
	public void withTooLittleSpaceTheFileIsRefusedAndTheNextGoesOn() throws Exception {
		Host.startServer();
		// 100 blocks of 4 KB is 409600 bytes: the test expects the mp3 to fit and the video to be
		// refused.
		Host.storage(100);
		ArticleActivity article = openTake15();
		// The video is queued before the audio, so the audio finishing shows the refused video did
		// not halt the queue.
		saveDialog(article, 1, "Save Video");
		saveDialog(article, 0, "Save Audio");
		Host.runStartedServices();
		assertTrue(Host.idleUntil(() -> application().getFileAsDownloaded("fixedincomeoutlook2027.mp3"), 10000));
		assertNotNull(notification("fixedincomeoutlook2027.mp4"));
		assertEquals("Insufficient storage space!", notification("fixedincomeoutlook2027.mp4").tickerText.toString());
		assertFalse(application().getFileAsDownloaded("fixedincomeoutlook2027.mp4"));
	}

	@Test
	public void withoutExternalStorageNothingIsQueued() throws Exception {
		// Host.storage is not called, so storage is unmounted and the tap shows that dialog
		// instead of the action list.
		ArticleActivity article = open(feed("stubs/www/webcasts"), 0);
		article.findViewById(R.id.RLTopLeftButton).performClick();
		assertEquals("No external storage!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// False means the tap queued nothing.
		assertFalse(Host.download.get().isDownloading("http://feeds.example/media/fixedincome.mp3", "fixedincomeoutlook2027.mp3", TITLE));
		assertFalse(application().isListItemSaved(TITLE, article));
	}

	@Test
	public void aDownloadedAudioPlaysFromItsFile() throws Exception {
		Host.storage(500000);
		// Only the mark is set and no file is written; the player's data source alone shows the
		// file was chosen over the stream.
		application().setFileAsDownloaded("fixedincomeoutlook2027.mp3", true);
		ArticleActivity article = open(feed("stubs/www/webcasts"), 0);
		StreamingMediaPlayer player = Take15Test.playAudio(article);
		assertEquals(DataSource.toDataSource(cfa("fixedincomeoutlook2027.mp3").getPath()),
				shadowOf(Take15Test.mediaPlayer(player)).getDataSource());
	}

	@Test
	public void theQueueKeepsOrderIgnoresDuplicatesAndCountsTheOthers() {
		// Drives the service directly, with no UI or server.
		Host.services();
		DownloadService service = Host.download.get();
		service.addDownload("http://feeds.example/media/a.mp3", "a.mp3", "A");
		service.addDownload("http://feeds.example/media/b.mp3", "b.mp3", "B");
		// The duplicate of a is ignored, so the queue holds a and b.
		service.addDownload("http://feeds.example/media/a.mp3", "a.mp3", "A");
		assertTrue(service.isDownloading("http://feeds.example/media/a.mp3", "a.mp3", "A"));
		// A match needs url, file name and title together, so a with title B is not found.
		assertFalse(service.isDownloading("http://feeds.example/media/a.mp3", "a.mp3", "B"));
		service.createOngoingNotification("http://feeds.example/media/a.mp3", "a.mp3", "A", 100, 0, null);
		// The text names the current file and counts the rest of the queue, in the singular for
		// one.
		assertEquals("Downloading: a.mp3 and 1 other", progressText());
		service.addDownload("http://feeds.example/media/c.mp3", "c.mp3", "C");
		service.createOngoingNotification("http://feeds.example/media/a.mp3", "a.mp3", "A", 100, 0, null);
		assertEquals("Downloading: a.mp3 and 2 others", progressText());
		service.removeDownload("http://feeds.example/media/a.mp3", "a.mp3", "A");
		service.removeDownload("http://feeds.example/media/c.mp3", "c.mp3", "C");
		service.createOngoingNotification("http://feeds.example/media/b.mp3", "b.mp3", "B", 100, 0, null);
		// After a and c are removed only b is left, so no count is shown.
		assertEquals("Downloading: b.mp3", progressText());
	}
}
