/*
 * Runs as both a started and a bound service. It holds the streaming player that activities share
 * and stays in the foreground with an ongoing notification while audio plays. Activities in the
 * same process reach it through LocalBinder and read or set the player, the audio name and the
 * article title. A stop broadcast makes it leave the foreground and stop itself. The static
 * isRunning flag is true between onCreate and onDestroy.
 */
package com.welsavel.CFA;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public class AudioService extends Service {

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Static, so other code can check it without binding to the service.
	 */
	public static boolean isRunning = false;
	private BroadcastReceiver mReceiver;
	
	/**
	 * Used as both the foreground notification ID and the request code of its PendingIntent.
	 */
	private static final int NOTIFICATION_ID = 7777;
    private static final String ACTION_PAUSE = "com.welsavel.CFA.PAUSE";
    private static final String ACTION_STOP = "com.welsavel.CFA.STOP";
	
	StreamingMediaPlayer mStreamingMediaPlayer = null;
	MediaPlayer mMediaPlayer = null;
	AudioManager audioManager = null;
	String audioName = "";
	String articleTitle = "";
	
	@Override
	public IBinder onBind(Intent i) {
		return mBinder;
	}
	
	public class LocalBinder extends Binder {
		AudioService getService () {
			return AudioService.this;
        }
    }

	
	@Override 
	public void onDestroy() {
        super.onDestroy(); 
        isRunning = false;
    	// Pairs with the registration in onCreate.
    	unregisterReceiver(mReceiver);
        
	}

	@Override
	public void onCreate() {
		super.onCreate();
        isRunning = true;
        IntentFilter stopFilter = new IntentFilter();
        stopFilter.addAction(ACTION_STOP);
        mReceiver = new BroadcastReceiver() {
 
        	   @Override
        	   public void onReceive(Context context, Intent intent) {
        		   // Passing true also removes the ongoing notification before the service stops.
        		   AudioService.this.stopForeground(true);
        	       AudioService.this.stopSelf();
        	   }
        };
        registerReceiver(mReceiver, stopFilter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		super.onStartCommand(intent, flags, startid);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// The audio name comes from the start intent's extras and is also returned by
			// getAudioName for the drawer title.
			audioName = (String) bundle.getCharSequence("audioname");
			
			                Intent intent1 = new Intent(getApplicationContext(), ArticleActivity.class);
			        // Holds whatever setArticleTitle last stored, or the empty string if it was
			        // never called.
			        intent1.putExtra("specific_title", articleTitle);

			                // Its own request code keeps the download notifications from replacing
			                // this intent's title.
			                PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_ID, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

			                Notification notification = new Notification();

			                notification.tickerText = "Now Playing - " + audioName;

			                notification.icon = R.drawable.icon;
			                // An ongoing notification cannot be cleared by the user while playback
			                // runs.
			                notification.flags |= Notification.FLAG_ONGOING_EVENT;
			                notification.setLatestEventInfo(getApplicationContext(), "CFA Now Playing:", audioName + " - Take 15", pi);

			                // Foreground status keeps the notification shown and makes the system
			                // much less likely to kill the service while audio plays.
			                startForeground(NOTIFICATION_ID, notification);
		}
		

		// Asks the system to restart the service if its process is killed; with this mode,
		// onStartCommand is not guaranteed to run again after such a restart.
		return START_STICKY_COMPATIBILITY;
	}
	
	public StreamingMediaPlayer getmStreamingMediaPlayer() {
		return mStreamingMediaPlayer;
	}

	public void setmStreamingMediaPlayer(StreamingMediaPlayer streamingMediaPlayer) {
		this.mStreamingMediaPlayer = streamingMediaPlayer;
	}
	
	public String getAudioName() {
		return audioName;
	}
	
	public void setArticleTitle(String title) {
		articleTitle = title;
	}
	
}
