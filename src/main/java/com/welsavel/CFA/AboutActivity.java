/*
 * Shows the about screen and, when the bound audio service has a stream playing, a sliding media
 * drawer wired to that player. The activity binds to the service on each resume and unbinds on
 * each pause. The connection callback decides whether the drawer is visible and hands the drawer
 * controls to the service's player. A stop broadcast hides the drawer and moves the attribution
 * image back to the bottom edge. onStart and onStop bracket an analytics session.
 */
package com.welsavel.CFA;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class AboutActivity extends Activity {
	private SlidingDrawer mediaSD;
	private StreamingMediaPlayer audioStreamer;
	private ImageButton startBegIB;
	private ImageButton playIB;
	private ImageButton stopIB;
	private TextView bufferingTV;
	private TextView leftTimeTV;
	private TextView rightTimeTV;
	private SeekBar progressSB;
	private TextView streamTV;
	private TextView handleTitleTV;
	private Button streamButton;
	private AudioService mBoundService;
	/**
	 * A single receiver instance, created in onCreate, is registered and unregistered again on
	 * each resume and pause.
	 */
	private MyListener stopListener = null;
	private TextView aboutTV;
	/**
	 * Keeps registerReceiver and unregisterReceiver paired across resume and pause.
	 */
	private Boolean stopListenerIsRegistered = false;
	/**
	 * Tells the connection callback whether the drawer views have been looked up yet.
	 */
	private boolean isSlidingDrawerInstantiated;
	private boolean isServiceBound;
	private boolean isDownloadServiceBound;
	/**
	 * Field kept for a download service binding.
	 */
	private DownloadService mBoundDownloadService;
	private boolean isPlaying;
	private ImageView attributionIV;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
				
		attributionIV = (ImageView)findViewById(R.id.IVAttribution);
		
		stopListener = new MyListener();
		isSlidingDrawerInstantiated = false;
		isServiceBound = false;
		isDownloadServiceBound = false;
		
		attributionIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the link in whatever app handles ACTION_VIEW for a web address, usually a
				// browser.
				Uri uri = Uri.parse("http://www.studio.example");
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(launchBrowser);
			}
		});
		
		aboutTV = (TextView)findViewById(R.id.TVAbout);
		// The string resource holds HTML markup, which is rendered as styled text.
		aboutTV.setText(Html.fromHtml(getResources().getString(R.string.abouttext)));
		
		mediaSD = (SlidingDrawer) this.findViewById(R.id.SDarticle);
		streamButton = (Button) this.findViewById(R.id.BTNStreamButton);
		streamTV = (TextView) this.findViewById(R.id.TVStreamingText);
		
		handleTitleTV = (TextView)this.findViewById(R.id.TVHandleTitle);
		startBegIB = (ImageButton) this.findViewById(R.id.IBStartBeg);
		playIB = (ImageButton) this.findViewById(R.id.IBPlayPause);
		stopIB = (ImageButton) this.findViewById(R.id.IBStop);
		bufferingTV = (TextView) this.findViewById(R.id.TVBuffering);
		leftTimeTV = (TextView) this.findViewById(R.id.TVLeftTime);
		rightTimeTV = (TextView) this.findViewById(R.id.TVRightTime);

		progressSB = (SeekBar) this.findViewById(R.id.SBPlaySeek);

		// From here on the connection callback may pass the drawer controls to the player.
		isSlidingDrawerInstantiated = true;

		if (isServiceBound) {
			audioStreamer.registerUI(playIB, startBegIB, stopIB, progressSB, bufferingTV, leftTimeTV, rightTimeTV);
			handleTitleTV.setText(mBoundService.getAudioName() + " - Take 15");
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and only leaves the screen when the drawer is already
		// closed.
		if (mediaSD.isOpened()) {
			mediaSD.animateClose();
		} else {
			super.onBackPressed();
		}
	}
	
	protected class MyListener extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) {
	            // Only the stop action changes the layout; other actions are ignored.
	            if (intent.getAction().equals("com.welsavel.CFA.STOP")) {
	            	mediaSD.animateClose();
	            	mediaSD.setVisibility(View.GONE);
	            	// Full width, wrapped height, pinned to the parent's bottom edge with no
	            	// margin, so the image takes back the space that the drawer used.
	            	RelativeLayout.LayoutParams newLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					newLL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					attributionIV.setLayoutParams(newLL);
	                    }
	    }
	}
	
	protected void onResume() {
		super.onResume();
		// The flag prevents a second registration of the same receiver.
		if (!stopListenerIsRegistered) {
            registerReceiver(stopListener, new IntentFilter("com.welsavel.CFA.STOP"));
            stopListenerIsRegistered = true;
    }
		// Each resume starts with the drawer closed and hidden; the connection callback shows it
		// again if audio is playing.
		if (mediaSD.isOpened()) {
			mediaSD.close();
		}
		mediaSD.setVisibility(View.GONE);
		
		Intent mServiceIntent = new Intent(this, AudioService.class);
		// BIND_AUTO_CREATE creates the service if it does not exist, so binding alone can start
		// it.
		bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (stopListenerIsRegistered) {
            unregisterReceiver(stopListener);
            stopListenerIsRegistered = false;
    }
		// Paired with the bindService call in onResume.
		unbindService(mConnection);
	}
	
	@Override
	protected void onStart() { 
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onAttachedToWindow() {
	        super.onAttachedToWindow();

	        Window window = getWindow();
	        // Requests a 32-bit RGBA window surface for full color depth.
	        window.setFormat(PixelFormat.RGBA_8888);
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The cast to LocalBinder works because the service runs in the same process and
			// returns that binder from onBind.
			mBoundService = ((AudioService.LocalBinder)service).getService();
			audioStreamer = mBoundService.getmStreamingMediaPlayer();
			isServiceBound = true;
			
			if (audioStreamer != null) {
				// A player that exists but is not playing leaves the drawer hidden, as onResume
				// set it.
				if (audioStreamer.isPlaying()) {
					mediaSD.setVisibility(View.VISIBLE);
					if (isSlidingDrawerInstantiated) {
						audioStreamer.registerUI(playIB, startBegIB, stopIB, progressSB, bufferingTV, leftTimeTV, rightTimeTV);
						RelativeLayout.LayoutParams newLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						newLL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						// Lifts the attribution image 65 pixels off the bottom so it clears the
						// visible drawer.
						newLL.setMargins(0, 0, 0, 65);
						attributionIV.setLayoutParams(newLL);
						handleTitleTV.setText(mBoundService.getAudioName() + " - Take 15");
					}
				}
			}
			else {
				mediaSD.setVisibility(View.GONE);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Android calls this only when the connection is lost unexpectedly, not after
			// unbindService.
			mBoundService = null;
			isServiceBound = false;
		}
};
}
