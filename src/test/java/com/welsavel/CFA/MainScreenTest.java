/*
 * Checks the main tabbed screen and the about screen under Robolectric: the splash dialog's
 * timing, the two tabs and their indicators, the menu's refresh broadcasts and about entry, and
 * the audio drawer on the about screen. Activities are built after Host.services(). lastBroadcast
 * reads the most recent broadcast sent through the application, which shows which screen a refresh
 * targets.
 */
package com.welsavel.CFA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private CFAActivity startMain() {
		Host.services();
		return Robolectric.buildActivity(CFAActivity.class).setup().get();
	}

	/**
	 * Takes the last entry of the application's broadcast list, so it fails if nothing has been
	 * broadcast yet.
	 */
	private String lastBroadcast() {
		return shadowOf(Host.app()).getBroadcastIntents().get(shadowOf(Host.app()).getBroadcastIntents().size() - 1).getAction();
	}

	@Test
	public void splashShowsOnAFreshStartOnlyAndClosesAfterThreeSeconds() {
		startMain();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertFalse(shadowOf(splash).isCancelable());
		// The splash is not cancelable and still shows at 2900 ms but is gone by 3100 ms, so it
		// closes at the three-second mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(splash.isShowing());

		// Resetting clears the latest dialog, so the null check below only sees dialogs from the
		// next start.
		ShadowDialog.reset();
		// Passing a saved Bundle makes this a restart from saved state, which shows no splash.
		Robolectric.buildActivity(CFAActivity.class).setup(new Bundle());
		assertNull(ShadowDialog.getLatestDialog());

		// Rotated while the splash shows: the splash goes with the old activity.
		ActivityController<CFAActivity> rotated = Robolectric.buildActivity(CFAActivity.class).setup();
		Dialog first = ShadowDialog.getLatestDialog();
		rotated.recreate();
		// Recreating dismisses the splash that belongs to the old activity.
		assertFalse(first.isShowing());
	}

	@Test
	public void recentAndMyLibraryTabsWithTheirIndicators() {
		TabHost tabHost = startMain().getTabHost();
		assertEquals(0, tabHost.getCurrentTab());
		Intent recent = shadowOf(shadowOf(tabHost).getSpecByTag("recent")).getContentAsIntent();
		Intent library = shadowOf(shadowOf(tabHost).getSpecByTag("mylibrary")).getContentAsIntent();
		assertEquals(RecentActivity.class.getName(), recent.getComponent().getClassName());
		assertEquals(MyLibraryActivity.class.getName(), library.getComponent().getClassName());
		View left = shadowOf(shadowOf(tabHost).getSpecByTag("recent")).getIndicatorAsView();
		View right = shadowOf(shadowOf(tabHost).getSpecByTag("mylibrary")).getIndicatorAsView();
		assertEquals("Recent", ((TextView) left.findViewById(R.id.TVTabIndicatorLeft)).getText().toString());
		assertEquals("My Library", ((TextView) right.findViewById(R.id.TVTabIndicatorRight)).getText().toString());
	}

	@Test
	public void refreshSignalsTheCurrentTabAndAboutOpensAboutActivity() {
		CFAActivity main = startMain();
		// On tab 0 refresh broadcasts REFRESH_RECENT, and on tab 1 it broadcasts
		// REFRESH_MY_LIBRARY, the actions the Recent and My Library screens reload on.
		shadowOf(main).clickMenuItem(R.id.refresh);
		assertEquals("com.welsavel.CFA.REFRESH_RECENT", lastBroadcast());
		main.getTabHost().setCurrentTab(1);
		shadowOf(main).clickMenuItem(R.id.refresh);
		assertEquals("com.welsavel.CFA.REFRESH_MY_LIBRARY", lastBroadcast());
		shadowOf(main).clickMenuItem(R.id.about);
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsItsTextAndTheAttributionOpensTheBrowser() {
		Host.services();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String text = ((TextView) about.findViewById(R.id.TVAbout)).getText().toString();
		assertTrue(text.startsWith("CFA\nTake 15 webcasts"));
		// The about text is rendered from markup, so no tags appear in it.
		assertFalse(text.contains("<b>"));
		about.findViewById(R.id.IVAttribution).performClick();
		Intent browser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.studio.example", browser.getDataString());
	}

	@Test
	public void aboutShowsTheDrawerWhileAudioPlaysAndHidesItOnStop() throws Exception {
		Host.services();
		// The player is started and set on Host.audio before the about screen is built, so the
		// screen sees audio playing.
		StreamingMediaPlayer player = new StreamingMediaPlayer(Host.app(), null, null, null, null);
		player.startStreaming("http://feeds.example/media/ethics.mp3", 5208, 1008);
		Host.audio.get().setmStreamingMediaPlayer(player);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView attribution = (ImageView) about.findViewById(R.id.IVAttribution);
		assertEquals(View.VISIBLE, about.findViewById(R.id.SDarticle).getVisibility());
		// While the drawer shows, the attribution has a 65 px bottom margin; after stop the drawer
		// is GONE and the margin is 0.
		assertEquals(65, ((RelativeLayout.LayoutParams) attribution.getLayoutParams()).bottomMargin);

		about.findViewById(R.id.IBStop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, about.findViewById(R.id.SDarticle).getVisibility());
		assertEquals(0, ((RelativeLayout.LayoutParams) attribution.getLayoutParams()).bottomMargin);
	}
}
