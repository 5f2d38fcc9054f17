package com.welsavel.CFA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.welsavel.CFA.stub.FeedServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The part of Android that Robolectric leaves to the start and the tests: the stub feed server,
 * mounted storage, services for bindService and startService, the current tab's activity, media
 * info for the stub media, and running the main looper until the app has done its work.
 */
class Host {
	static final String[] MEDIA = { "fixedincome", "behavioralfinance", "ethics" };
	static FeedServer server;
	static ServiceController<AudioService> audio;
	static ServiceController<DownloadService> download;

	static void startServer() throws Exception {
		server = new FeedServer(new File("stubs/www"), 80);
		server.start();
	}

	static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** External storage mounted with this many free 4 KB blocks. */
	static void storage(long freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, (int) freeBlocks, (int) freeBlocks);
	}

	/** Services that bindService hands out, and media info for every stub medium and its saved file. */
	static void services() {
		if (audio != null && audio.get().getApplication() == app()) {
			return;
		}
		audio = Robolectric.buildService(AudioService.class).create();
		download = Robolectric.buildService(DownloadService.class).create();
		Intent audioIntent = new Intent(app(), AudioService.class);
		Intent downloadIntent = new Intent(app(), DownloadService.class);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(audioIntent,
				new ComponentName(app(), AudioService.class), audio.get().onBind(audioIntent));
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(downloadIntent,
				new ComponentName(app(), DownloadService.class), download.get().onBind(downloadIntent));
		String cfa = Environment.getExternalStorageDirectory() + "/cfa/";
		for (String name : new String[] { "http://feeds.example/media/fixedincome", "http://feeds.example/media/behavioralfinance",
				"http://feeds.example/media/ethics", cfa + "fixedincomeoutlook2027", cfa + "behavioralfinanceinpractice",
				cfa + "ethicsandtheinvestmentprofessional" }) {
			for (String extension : new String[] { ".mp3", ".mp4" }) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name + extension), new ShadowMediaPlayer.MediaInfo(932000, 100));
			}
		}
	}

	/** Runs each service start that the app asked for, as Android would. */
	static void runStartedServices() {
		Intent intent;
		int startId = 1;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ServiceController<?> controller = intent.getComponent().getClassName().equals(AudioService.class.getName()) ? audio : download;
			controller.withIntent(intent).startCommand(0, startId++);
		}
	}

	/** Starts the current tab's activity from its tab spec and shows it in the tab content. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T startCurrentTab(CFAActivity main) throws Exception {
		TabHost tabHost = main.getTabHost();
		Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
		Class<T> tabClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(tabClass, intent).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View view = content.getChildAt(0);
		content.removeView(view);
		FrameLayout tabContent = (FrameLayout) main.findViewById(android.R.id.tabcontent);
		tabContent.removeAllViews();
		tabContent.addView(view);
		return activity;
	}

	/** Runs the main looper until the condition holds or the time is up; false when it is up. */
	static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** The texts that show on the screen below root. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
