/*
 * Hosts two tabs, "recent" and "my library", each backed by its own activity, above a sliding
 * drawer of playback controls. The drawer is visible only while the bound AudioService's streaming
 * player reports that it is playing. A splash dialog shows on a fresh start, and a delayed handler
 * message dismisses it after three seconds. Each onResume registers the stop receiver and binds
 * AudioService, and onPause undoes both, so the binding and the receiver follow the resume/pause
 * cycle. The refresh menu item broadcasts an action chosen by the current tab.
 */
package com.welsavel.CFA;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class CFAActivity extends TabActivity {
	private static final String TAB_1_TAG = "recent";
	private static final String TAB_2_TAG = "mylibrary";
	
	/**
	 * Drawer holding the playback controls; onResume hides it each time, and only the service
	 * connection reveals it again.
	 */
	private SlidingDrawer mediaSD;
	private Button streamButton;
	private TextView streamTV;
	private TextView handleTitleTV;
	private ImageButton startBegIB;
	private ImageButton playIB;
	private ImageButton stopIB;
	private TextView bufferingTV;
	private TextView leftTimeTV;
	private TextView rightTimeTV;
	private SeekBar progressSB;
	
	private Context mContext;
	/**
	 * Registered in onResume and unregistered in onPause; the flag below stops a second register
	 * or an unregister of a receiver that is not registered, which Android rejects with an
	 * IllegalArgumentException.
	 */
	private MyListener stopListener = null;
	private Boolean stopListenerIsRegistered = false;

	private boolean isPlaying;
	private boolean isServiceBound;
	/**
	 * Becomes true once onCreate has looked up the drawer views, so the connection callback passes
	 * real views, not nulls, to the player.
	 */
	private boolean isSlidingDrawerInstantiated;
	private AudioService mBoundService;
	private StreamingMediaPlayer audioStreamer;
	
	private boolean isDownloadServiceBound;
	private DownloadService mBoundDownloadService;

	private TabHost tabHost;
	private Animation splashMoveDownAnim;
	private Dialog splashDialog;
	private static final int STOPSPLASH = 0;
	private static final long SPLASHTIME = 3000; 
	/**
	 * Created while the activity is being instantiated on the main thread, so the dismiss runs on
	 * the UI thread's looper.
	 */
	private Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:
				splashDialog.dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		// Start Flurry session
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("start");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stop Flurry session
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintablayout);
		
		mContext = this;
		stopListener = new MyListener();
		isSlidingDrawerInstantiated = false;
		isServiceBound = false;
		isDownloadServiceBound = false;
		
		// On recreation with saved state, such as after rotation, the splash is not shown again.
		if (savedInstanceState == null) {
			showSplash();
		}
		
		mediaSD = (SlidingDrawer)findViewById(R.id.SDarticle);
		streamButton = (Button)findViewById(R.id.BTNStreamButton);
		streamTV = (TextView)findViewById(R.id.TVStreamingText);
		handleTitleTV = (TextView)findViewById(R.id.TVHandleTitle);
		startBegIB = (ImageButton)findViewById(R.id.IBStartBeg);
		playIB = (ImageButton)findViewById(R.id.IBPlayPause);
		stopIB = (ImageButton)findViewById(R.id.IBStop);
		bufferingTV = (TextView)findViewById(R.id.TVBuffering);
		leftTimeTV = (TextView)findViewById(R.id.TVLeftTime);
		rightTimeTV = (TextView)findViewById(R.id.TVRightTime);
		progressSB = (SeekBar)findViewById(R.id.SBPlaySeek);
		isSlidingDrawerInstantiated = true;
		
		if (isServiceBound) {
			audioStreamer.registerUI(playIB, startBegIB, stopIB, progressSB, bufferingTV, leftTimeTV, rightTimeTV);
			handleTitleTV.setText(mBoundService.getAudioName() + " - Take 15");
		}
		
		Resources res = getResources();
		tabHost = getTabHost();
		
		// Each tab gets its own inflated indicator view, a left style for the first tab and a
		// right style for the second.
		View view = getLayoutInflater().inflate(R.layout.tabindicatorleft, null);
		TextView tv = (TextView)view.findViewById(R.id.TVTabIndicatorLeft);
		tv.setText(res.getString(R.string.maintabsrecent));
		View view2 = getLayoutInflater().inflate(R.layout.tabindicatorright, null);
		TextView tv2 = (TextView)view2.findViewById(R.id.TVTabIndicatorRight);
		tv2.setText(res.getString(R.string.maintabsmylibrary));

		Intent intent;
		intent = new Intent().setClass(this, RecentActivity.class);
		tabHost.addTab(tabHost.newTabSpec(TAB_1_TAG).setIndicator(view).setContent(intent));
		
		intent = new Intent().setClass(this, MyLibraryActivity.class);
		tabHost.addTab(tabHost.newTabSpec(TAB_2_TAG).setIndicator(view2).setContent(intent));
		
		// onOptionsItemSelected relies on this order: index 0 is "recent" and index 1 is "my
		// library", as added above.
		tabHost.setCurrentTab(0);
	}
	
	private void showSplash() {
		splashDialog = new Dialog(this, R.style.SplashFullScreenDialog);
		splashDialog.setContentView(R.layout.splashscreen);
		splashDialog.setCancelable(false);
		splashDialog.show();
		
		// add a delay to stop the splash screen
		Message msg = new Message();
		// The message reaches splashHandler after SPLASHTIME (3000 ms), which then dismisses the
		// dialog.
		msg.what = STOPSPLASH;
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}
	
	/**
	 * A splash still showing when the activity goes (for example on rotation) goes with it, so
	 * its window does not leak and the delayed dismiss does not reach a detached dialog.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		splashHandler.removeMessages(STOPSPLASH);
		if (splashDialog != null) {
			splashDialog.dismiss();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			// Picks the refresh action by the current tab index; the broadcast goes to whatever
			// receivers listen for that action.
			switch (tabHost.getCurrentTab()) {
			case 0:
				Intent broadcastRecentIntent = new Intent();
				broadcastRecentIntent.setAction("com.welsavel.CFA.REFRESH_RECENT");
				mContext.sendBroadcast(broadcastRecentIntent);
				break;
			case 1:
				Intent broadcastLibraryIntent = new Intent();
				broadcastLibraryIntent.setAction("com.welsavel.CFA.REFRESH_MY_LIBRARY");
				mContext.sendBroadcast(broadcastLibraryIntent);
				break;
			case 2:
				break;
			}
			retVal = true;
			break;
		case R.id.about:
	         Intent i = new Intent(this, AboutActivity.class);
	         startActivity(i);
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
	
	@Override
	public void onBackPressed() {
		// A first back press closes an open drawer; only a back press with the drawer closed
		// leaves the activity.
		if (mediaSD.isOpened())
			mediaSD.animateClose();
		else
			super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (stopListenerIsRegistered == false) {
			registerReceiver(stopListener, new IntentFilter("com.welsavel.CFA.STOP"));
			stopListenerIsRegistered = true;
		}
		
		// The drawer is closed and hidden on every resume; onServiceConnected decides whether to
		// show it again.
		if (mediaSD.isOpened())
			mediaSD.close();
		
		mediaSD.setVisibility(View.GONE);
		
		Intent mServiceIntent = new Intent(this, AudioService.class);
		// BIND_AUTO_CREATE starts the service if needed; binding is asynchronous, so the results
		// arrive later in mConnection.
		bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (stopListenerIsRegistered == true) {
			unregisterReceiver(stopListener);
			stopListenerIsRegistered = false;
		}
		
		// Pairs with the bind in onResume, so each resume/pause cycle holds one binding.
		unbindService(mConnection);
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The cast assumes the local-binder pattern, with the service running in this process.
        	mBoundService = ((AudioService.LocalBinder)service).getService();
        	audioStreamer = mBoundService.getmStreamingMediaPlayer();
        	isServiceBound = true;
    	 
        	// The drawer is shown only when a player exists and is playing; in every other case it
        	// stays hidden.
        	if (audioStreamer != null) {
        		if (audioStreamer.isPlaying()) {
					mediaSD.setVisibility(View.VISIBLE);
					if (isSlidingDrawerInstantiated) {
						audioStreamer.registerUI(playIB, startBegIB, stopIB, progressSB, bufferingTV, leftTimeTV, rightTimeTV);
						// The handle title is the audio name plus " - Take 15", for example
						// "Episode" becomes "Episode - Take 15".
						handleTitleTV.setText(mBoundService.getAudioName() + " - Take 15");
					}
				} else {
					mediaSD.setVisibility(View.GONE);
				}
        	} else {
        		mediaSD.setVisibility(View.GONE);
        	}
        }
 
        // Android calls this only when the service connection is lost unexpectedly, not after
        // unbindService.
        public void onServiceDisconnected(ComponentName arg0) {
        	mBoundService = null;
        	isServiceBound = false;
        }
    };

	protected class MyListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A STOP broadcast animates the drawer closed and then hides it.
			if (intent.getAction().equals("com.welsavel.CFA.STOP")) {
				mediaSD.animateClose();
				mediaSD.setVisibility(View.GONE);
			}
		}
		
	}
	
}
