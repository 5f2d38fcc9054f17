/*
 * Runs a queue of file downloads to external storage in the background and reports progress,
 * completion, cancellation and low space through status-bar notifications. Bound clients add,
 * remove and query entries in myDownloads through LocalBinder. Each start command posts a message
 * to a handler on its own HandlerThread, which calls downloadFiles to drain the queue head-first.
 * downloadFiles streams each file into a cfa folder on external storage and checks the queue
 * between chunks, so removing the entry stops it. It marks finished files through CFAApplication,
 * broadcasts ITEM_DOWNLOADED, and once the queue is empty clears the ongoing notification and
 * stops the service.
 */
package com.welsavel.CFA;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Pair;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadService extends Service {
	private Looper mServiceLooper;
	SharedPreferences preferences;
	private ServiceHandler mServiceHandler;
	private final IBinder mBinder = new LocalBinder();
	private Notification progressNotification;
	private CFAApplication application;
	/**
	 * Each entry is (url, (filename, articleTitle)). The head of the list is always the file being
	 * downloaded, and removing it from the list cancels that download. Bound clients change it on
	 * the main thread while the handler thread downloads, so it is a synchronized list.
	 */
	private List<Pair<String, Pair<String, String>>> myDownloads;
	private RemoteViews progressContentView;
	/**
	 * True from onCreate until onDestroy; it is static, so other classes can read it without
	 * binding.
	 */
	public static boolean serviceState = false;
	private NotificationManager mNM;
    /**
     * Completed and cancelled notices count down from 6665 and low-space errors count up from
     * 6667. Within one service instance each notice gets its own ID, and none of them reuses the
     * fixed ID 6666 of the ongoing progress notification.
     */
    private	int NOTIF_ERROR_ID = 6667;
    private int NOTIF_COMPLETED_ID = 6665;
    private static final int NOTIFICATION_ID = 6666;
	
	/**
	 * Handed to clients from onBind. getService returns this service instance itself, so callers
	 * in the same process call addDownload, removeDownload and isDownloading on it directly.
	 */
	public class LocalBinder extends Binder {
		DownloadService getService() {
			return DownloadService.this;
		}
	}
	
	@Override
	public void onCreate() {
		application = (CFAApplication)getApplication();
		serviceState = true;
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Downloads run on this thread's looper, off the main thread. Its messages are handled one
		// at a time, so runs of downloadFiles from queued start commands never overlap.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", 1);
		thread.start();
		myDownloads = Collections.synchronizedList(new ArrayList<Pair<String, Pair<String, String>>>());
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startId travels in arg1 so ServiceHandler can call stopSelf(startId) after the queue
		// drains. START_STICKY asks the system to restart the service if it is killed.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		serviceState = false;
		// Quitting the looper ends the handler thread, and messages still queued are discarded.
		mServiceLooper.quit();
	}
	
	/**
	 * The ID is decremented after each use, so every call posts a new auto-cancelling notice
	 * rather than replacing the last one. Tapping the notice opens ArticleActivity for
	 * articleTitle.
	 */
	void createCancelledNotification(String url, String filename, String articleTitle) {
		Notification notification = new Notification(R.drawable.icon, "Download cancelled: " + filename, System.currentTimeMillis());		
		Intent i = new Intent(getApplicationContext(), ArticleActivity.class);
		i.putExtra("specific_title", articleTitle);
		// The notification's ID is the request code, so each notification keeps its own
		// PendingIntent and opens its own article.
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), NOTIF_COMPLETED_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(getApplicationContext(), "Download cancelled!", filename+" has been cancelled.", pi);
		mNM.notify(NOTIF_COMPLETED_ID--, notification);
	}
    
    void createCompletedNotification(String url, String filename, String articleTitle) {
		Notification notification = new Notification(R.drawable.icon, "Download complete: " + filename, System.currentTimeMillis());		
		Intent i = new Intent(getApplicationContext(), ArticleActivity.class);
		i.putExtra("specific_title", articleTitle);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), NOTIF_COMPLETED_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(getApplicationContext(), "Download complete!", filename+" has been saved.", pi);
		mNM.notify(NOTIF_COMPLETED_ID--, notification);
	}
    
    /**
     * Uses its own upward-counting ID range, so repeated low-space failures each leave a separate
     * notice titled with the filename.
     */
    void createErrorNotification(String url, String filename, String articleTitle) {
		Notification notification = new Notification(R.drawable.icon, "Insufficient storage space!", System.currentTimeMillis());		
		Intent i = new Intent(getApplicationContext(), ArticleActivity.class);
		i.putExtra("specific_title", articleTitle);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), NOTIF_ERROR_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(getApplicationContext(), filename, "Please free up memory on your SD card.", pi);
		mNM.notify(NOTIF_ERROR_ID++, notification);
	}
    
    /**
     * Builds a fresh custom-view notification on each call and reposts it under the fixed ID,
     * replacing the previous one. The text counts the other queued entries: with 3 entries it
     * reads 'and 2 others', with 2 entries 'and 1 other', and with 1 entry just the filename.
     * downloadFiles calls it first with 100/0 and later with the real byte counts, passing null as
     * tickerText on those updates.
     */
    void createOngoingNotification(String url, String filename, String articleTitle, Integer totalFileSize, Integer downloadedSize, String tickerText) {
    	Intent i = new Intent(getApplicationContext(), ArticleActivity.class);
		i.putExtra("specific_title", articleTitle);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
    	progressNotification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
		progressNotification.flags |= Notification.FLAG_ONGOING_EVENT; // Make this notification appear in the 'Ongoing events' section
		progressContentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.downloadserviceprogress);
		progressContentView.setImageViewResource(R.id.status_icon, R.drawable.icon);
		if (myDownloads.size() > 2) {
			progressContentView.setTextViewText(R.id.status_text, "Downloading: "+filename+" and "+(myDownloads.size()-1)+" others");
		}
		else if (myDownloads.size() > 1) {
			progressContentView.setTextViewText(R.id.status_text, "Downloading: "+filename+" and "+(myDownloads.size()-1)+" other");
		}
		else {
			progressContentView.setTextViewText(R.id.status_text, "Downloading: "+filename);
		}
		progressContentView.setProgressBar(R.id.status_progress, totalFileSize, downloadedSize, false);
		progressNotification.contentView = progressContentView;
		progressNotification.contentIntent = pi;
		mNM.notify(NOTIFICATION_ID, progressNotification);
    }
	
	public void downloadFiles() {
		StatFs stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath()); 
		while(!myDownloads.isEmpty()) {
			try {
				// Read again for each file, so a file is checked against the space left after the
				// earlier ones.
				stat_fs.restat(Environment.getExternalStorageDirectory().getPath());
				// Free space in MB is blocks times block size divided by 1048576. For example,
				// 2,000 blocks of 4,096 bytes give 8,192,000 bytes, which is 7.8125 MB.
				double MB_Available = ((double)stat_fs.getAvailableBlocks() * (double)stat_fs.getBlockSize()) / 1048576; // 1048576 = number of bytes in a MB
				
				// The head is read but not removed. It stays queued during the transfer so that
				// removeDownload can cancel it and isDownloading still reports it.
				final Pair<String, Pair<String, String>> currDownload = myDownloads.get(0);
				final Pair<String, String> currFileAndTitle = currDownload.second;
				final String currUrl = currDownload.first;
				final String currFilename = currFileAndTitle.first;
				final String currArticleTitle = currFileAndTitle.second;
				createOngoingNotification(currUrl, currFilename, currArticleTitle, 100, 0, "Downloading: "+currFilename);
			    File root = new File(Environment.getExternalStorageDirectory()+"/cfa");
			    if(!root.exists() || !root.isDirectory()) {
			        root.mkdir();
			    }
			    URL u = new URL(currUrl);
			    HttpURLConnection c = (HttpURLConnection) u.openConnection();
			    c.setRequestMethod("GET");
			    // No request body: output on would turn the GET into a POST.
			    c.setDoOutput(false);
			    c.connect();
			    // Whole MB by integer division: 5,500,000 bytes gives 5, so with 5.2 MB free the
			    // check below passes. An unknown length of -1 gives 0, so the check fails only
			    // when no space is free.
			    int fileSize = c.getContentLength() / 1048576;
			    int totalFileSize = c.getContentLength();
			    int downloadedSize = 0;
			    if (MB_Available <= fileSize) { // Insufficient memory
			    	createErrorNotification(currUrl, currFilename, currArticleTitle);
				    myDownloads.remove(currDownload);
			    	c.disconnect(); // Don't forget to close the connection
			    	continue; // and continue...
			    }
			    File file = new File(root.getAbsolutePath()+"/"+currFilename); 
			    if(file.exists()) {
			    	file.delete();
			    }
	            FileOutputStream f = new FileOutputStream(file);
	            InputStream in = c.getInputStream();
	            byte[] buffer = new byte[1024]; //this is the downloaded data buffer
	            int len1 = 0; //used to store a temporary size of the buffer
	            int updateMe = 0;
	            // Stops at end of stream, or as soon as a client has removed the head entry from
	            // the queue.
	            while ( (len1 = in.read(buffer)) > 0 && myDownloads.contains(currDownload)) {
	            	f.write(buffer,0, len1); //write the buffer to our file
	            	downloadedSize += len1;
	            	// The notification is refreshed on every 502nd chunk. updateMe climbs from 0
	            	// and triggers only once it exceeds 500, so at most about 514,000 bytes pass
	            	// between updates.
	            	if (updateMe > 500) {
	            		createOngoingNotification(currUrl, currFilename, currArticleTitle, totalFileSize, downloadedSize, null);
	            		updateMe = 0;
	            	}
	            	else {
	            		updateMe += 1;
	            	}
	            }
	            in.close();
	            c.disconnect();
	            // If the entry is still queued, the stream ran to its end. The file is recorded
	            // through setFileAsDownloaded before the entry is dequeued, and the broadcast lets
	            // listening screens reload.
	            if ( myDownloads.contains(currDownload) ) {
	            	f.close();
	            	createCompletedNotification(currUrl, currFilename, currArticleTitle);
	            	application.setFileAsDownloaded(currFilename, true);
				    myDownloads.remove(currDownload);
				    // Send a message to the display classes saying that the list needs to be refreshed.
				    Intent deletedIntent = new Intent();
				    deletedIntent.setAction("com.welsavel.CFA.ITEM_DOWNLOADED");
		        	sendBroadcast(deletedIntent);
	            }
	            else {
	            	// The entry was removed mid-transfer, so the partial file is deleted after the
	            	// cancelled notice is posted.
	            	f.close();
	            	createCancelledNotification(currUrl, currFilename, currArticleTitle);
	            	File leftoverData = new File(root.getAbsolutePath()+"/"+currFilename); 
				    if (leftoverData.exists()) {
				    	leftoverData.delete();
				    }
	            }
	        } catch (Exception e) {				    
	        	// Any failure, such as a bad URL or a network or file error, drops the entry at
	        	// index 0. The loop then moves on instead of retrying the same head forever.
	        	myDownloads.remove(0);
	        } 
		}
		// Reached only when the queue is empty: the progress notification is cleared and the
		// service stops itself.
		mNM.cancel(NOTIFICATION_ID);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Pair compares both of its parts with equals, so a newly built key matches a stored entry
	 * with the same url, filename and title.
	 */
	public boolean isDownloading(String url, String filename, String articleTitle) {
		final Pair<String, String> fileAndTitle = new Pair<String, String>(filename, articleTitle);
		final Pair<String, Pair<String, String>> containsPair = new Pair<String, Pair<String, String>>(url, fileAndTitle);
		return myDownloads.contains(containsPair);
	}
	
	public void addDownload(String url, String filename, String articleTitle) {
		final Pair<String, String> fileAndTitle = new Pair<String, String>(filename, articleTitle);
		final Pair<String, Pair<String, String>> addPair = new Pair<String, Pair<String, String>>(url, fileAndTitle);
		// Duplicates are skipped, so asking for the same file twice queues it once.
		if( !myDownloads.contains(addPair) ) {
			myDownloads.add(addPair);
		}
	}
	
	/**
	 * Removing the head stops the running transfer, and removing a later entry drops it before it
	 * starts. An absent entry changes nothing.
	 */
	public void removeDownload(String url, String filename, String articleTitle) {
		final Pair<String, String> fileAndTitle = new Pair<String, String>(filename, articleTitle);
		final Pair<String, Pair<String, String>> containsPair = new Pair<String, Pair<String, String>>(url, fileAndTitle);
		myDownloads.remove(containsPair);
	}

	/**
	 * Runs on the HandlerThread's looper. Each start message drains the whole queue and then stops
	 * the service for that start ID.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
	            super(looper);
	    }
	 
	    @Override
	    public void handleMessage(Message msg) {
	    	downloadFiles();
	        stopSelf(msg.arg1);
	    }
	}	
}
