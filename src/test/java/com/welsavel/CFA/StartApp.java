package com.welsavel.CFA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher activity against the stub feed server, lets the splash pass
 * and the feeds load, prints the texts on the screen and writes target/start-screen.png.
 * Run it with the README's start command; surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.startServer();
		try {
			Host.storage(500000);
			Host.services();
			Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
			CFAActivity main = (CFAActivity) Robolectric.buildActivity(launcherClass, launcher).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

			// The tab indicators go in the TabWidget, as a real TabHost puts them
			TabHost tabHost = main.getTabHost();
			TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
			for (String tag : new String[] { "recent", "mylibrary" }) {
				View indicator = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorAsView();
				((ViewGroup) indicator.getParent()).removeView(indicator);
				tabs.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			tabs.setCurrentTab(tabHost.getCurrentTab());
			Host.startCurrentTab(main);
			final View list = main.findViewById(R.id.ALVRecent);
			Host.idleUntil(() -> list.getVisibility() == View.VISIBLE, 20000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

			View decor = main.getWindow().getDecorView();
			System.out.println("On the screen:");
			for (String text : Host.texts(decor)) {
				System.out.println("  " + text);
			}
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/start-screen.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: target/start-screen.png");
		} finally {
			Host.stopServer();
		}
	}
}
