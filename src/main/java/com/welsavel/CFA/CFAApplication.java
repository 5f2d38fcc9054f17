/*
 * Application-wide state shared by the screens. It holds two SharedPreferences files that record,
 * by filename, which images were saved and which files were downloaded. It also keeps a lazily
 * created Db4oHelper for saved list items and the current item or items handed between screens.
 * Media files live under <external storage>/cfa/, named after the item title reduced to lowercase
 * letters and digits. Deleting an item removes its .mp3, .mp4 and .png files, clears the flags,
 * deletes the database record and broadcasts REFRESH_MY_LIBRARY; saving an item broadcasts
 * ITEM_SAVED.
 */
package com.welsavel.CFA;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;

import com.quasara.android.shared.OAKImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CFAApplication extends Application {
	
	private static final String SAVED_IMAGES_PREFS_NAME = "CFASavedImagesPrefs";
	private SharedPreferences savedImagesPrefs;
	/**
	 * Editors are taken once in onCreate and reused; each write calls commit, which writes
	 * synchronously.
	 */
	private SharedPreferences.Editor savedImagesPrefsEditor;
	private static final String DOWNLOADED_FILES = "CFADownloadedFiles";
	private SharedPreferences downloadedFilesPrefs;
	private SharedPreferences.Editor downloadedFilesPrefsEditor;
	protected static final String TAG = "CFA";
	
	/**
	 * Created on first use from the caller's Context; hasData replaces it on every call.
	 */
	private Db4oHelper dbHelper;
	private ArrayList<CFAListItem> currentItems;
	private CFAListItem currentItem;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		savedImagesPrefs = getSharedPreferences(SAVED_IMAGES_PREFS_NAME, Context.MODE_PRIVATE);
		savedImagesPrefsEditor = savedImagesPrefs.edit();
		downloadedFilesPrefs = getSharedPreferences(DOWNLOADED_FILES, Context.MODE_PRIVATE);
		downloadedFilesPrefsEditor = downloadedFilesPrefs.edit();
		OAKImageLoader.initialize(getApplicationContext(), 4);
	}

	public void setFileAsDownloaded(String previewFilename, boolean isSaved) {
		// The key is the filename; false is stored explicitly, and a missing key also reads as
		// false.
		downloadedFilesPrefsEditor.putBoolean(previewFilename, isSaved);
		downloadedFilesPrefsEditor.commit();
	}

	public boolean getFileAsDownloaded(String previewFilename) {
		return downloadedFilesPrefs.getBoolean(previewFilename, false);
	}

	/**
	 * Paths are relative to <external storage>/cfa/. Returns null when the file cannot be opened,
	 * read or decoded; the exception is only printed.
	 */
	public Drawable getSavedImage(String imageLocation) {
		BitmapDrawable retVal = null;
		InputStream in = null;
		try {
			in = new FileInputStream(Environment.getExternalStorageDirectory() + "/cfa/" + imageLocation);
			// decodeStream returns null for undecodable data, so retVal then stays null.
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, null);
			in.close();
			if (bitmap != null) {
				retVal = new BitmapDrawable(bitmap);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	public void saveImageBitmap(String imageLocation, Drawable image) {
		// Returns at once; the file write and the saved flag happen later on a background thread,
		// so isImageSaved can still report false right after this call.
		new SaveBitmapToFileTask(imageLocation, image).execute();
	}

	public boolean isImageSaved(String imageFilename) {
		return savedImagesPrefs.getBoolean(imageFilename, false);
	}

	public boolean isFileSaved(String fileTitle) {

        boolean retVal = false;

        File rootStorageDir = new File(Environment.getExternalStorageDirectory() + "/cfa");

    	if (rootStorageDir.exists() && rootStorageDir.isDirectory()) {
    		File storageFile = new File(rootStorageDir.getAbsolutePath() + "/" + fileTitle);
    		// Checks only that the file exists on disk; the downloaded flag is not consulted.
    		retVal = storageFile.exists();
        }

		return retVal;

	}

	public void deleteFileFromExternalStorage(String fileTitle) {

		// The flag is cleared first, even when the directory or the file is absent.
		setFileAsDownloaded(fileTitle, false);

        File rootStorageDir = new File(Environment.getExternalStorageDirectory() + "/cfa");

    	if (rootStorageDir.exists() && rootStorageDir.isDirectory()) {
    		File storageFile = new File(rootStorageDir.getAbsolutePath() + "/" + fileTitle);
    		if (storageFile.exists())
    			storageFile.delete();
        }

	}

	public boolean hasData(Context ctx) {
		// Helpers share one static container, so replacing the helper here does not open a second
		// database file.
		dbHelper = new Db4oHelper(ctx);
		List<CFAListItem> listItems = dbHelper.fetchAllListItemRows();
		return !listItems.isEmpty();
	}
	
	public List<CFAListItem> getSavedListItem(CFAListItem item, Context ctx) {
		if (dbHelper == null)
			dbHelper = new Db4oHelper(ctx);
		return dbHelper.getListItem(item);
	}

	public List<CFAListItem> getSavedListItem(String itemTitle, Context ctx) {
		if (dbHelper == null)
			dbHelper = new Db4oHelper(ctx);
		return dbHelper.getListItem(itemTitle);
	}
	
	public boolean isListItemSaved(CFAListItem item, Context ctx) {
		if (dbHelper == null)
			dbHelper = new Db4oHelper(ctx);
		return dbHelper.isListItemSaved(item);
	}

	public boolean isListItemSaved(String itemTitle, Context ctx) {
		if (dbHelper == null)
			dbHelper = new Db4oHelper(ctx);
		return dbHelper.isListItemSaved(itemTitle);
	}

	public void deleteDatabase(Context ctx) {
		if (dbHelper == null)
			dbHelper = new Db4oHelper(ctx);
		dbHelper.deleteDatabase();
	}

	public void deleteListItem(CFAListItem item, Context ctx) {
		// Remove item from SD
		deleteFileFromExternalStorage(stripSpacesCapsAndChars(item.getTitle()) + ".mp3");
		deleteFileFromExternalStorage(stripSpacesCapsAndChars(item.getTitle()) + ".mp4");
		deleteFileFromExternalStorage(stripSpacesCapsAndChars(item.getTitle()) + ".png");
		// Set image as not saved
		savedImagesPrefsEditor.putBoolean(stripSpacesCapsAndChars(item.getTitle()) + ".png", false);
		savedImagesPrefsEditor.commit();
		if (dbHelper == null)
			dbHelper = new Db4oHelper(ctx);
		// The helper deletes every stored item whose title equals this item's title.
		dbHelper.deleteCFAListItem(item);
		
		// Send broadcast to refresh my library activity
		Intent intent = new Intent();
		intent.setAction("com.welsavel.CFA.REFRESH_MY_LIBRARY");
		sendBroadcast(intent);
	}

	public void saveListItem(CFAListItem item, Context ctx) {
		if (dbHelper == null)
			dbHelper = new Db4oHelper(ctx);
		dbHelper.saveCFAListItem(item);
		
		Intent savedItemIntent = new Intent();
		// Sent after the database commit, so listeners that re-query see the new item.
		savedItemIntent.setAction("com.welsavel.CFA.ITEM_SAVED");
		sendBroadcast(savedItemIntent);
	}

	public List<CFAListItem> getSavedItemsFromDb(Context ctx) {
		if (dbHelper == null)
			dbHelper = new Db4oHelper(ctx);
		return dbHelper.fetchAllListItemRows();
	}
	
	public void setCurrentItem(CFAListItem item) {
		currentItem = item;
	}
	
	public CFAListItem getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItems(List<CFAListItem> items) {
		// The list is copied into a fresh one, so later changes to the caller's list do not alter
		// currentItems, although the elements themselves are shared; getCurrentItems returns null
		// until this is first called.
		currentItems = new ArrayList<CFAListItem>();
		for (int i=0; i < items.size(); i++) {
			currentItems.add(items.get(i));
		}
	}
	
	public List<CFAListItem> getCurrentItems() {
		return currentItems;
	}

	private String stripSpacesCapsAndChars(String str) {
		// The string is lowercased and spaces are removed first; the loop then keeps only ASCII
		// letters and digits, so "Café Q&A" becomes "cafqa".
		String retVal = str.toLowerCase().replaceAll(" ", "");
		String allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		String newStr = "";
		for (int i=0; i<retVal.length(); i++) {
			if (allowedChars.indexOf(retVal.charAt(i)) >= 0) {
				newStr +=retVal.charAt(i);
			}
		}
		
		return newStr;
	}

	/*
	 * Background AsyncTasks
	 */
	class SaveBitmapToFileTask extends AsyncTask<Void, Void, Void> {
		private String filename;
		private Drawable drawable;

		public SaveBitmapToFileTask(String f, Drawable d) {
			super();
			filename = f;
			drawable = d;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// If the storage directory doesn't already exist, create it
			try {
				File root = new File(Environment.getExternalStorageDirectory() + "/cfa");
				// mkdir creates only the last path level, here "cfa" under external storage.
				if (!root.exists() || !root.isDirectory()) {
					root.mkdir();
				}
				File mediaFile = new File(root.getAbsolutePath() + "/" + filename);
				// An existing file is deleted so the new PNG replaces it.
				if (mediaFile.exists()) {
					mediaFile.delete();
				}
				FileOutputStream f = new FileOutputStream(mediaFile);
				((BitmapDrawable)drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, f);
				f.close();
				
				// The flag is set only after the stream is closed, so it marks a fully written
				// file.
				savedImagesPrefsEditor.putBoolean(filename, true);
				savedImagesPrefsEditor.commit();
			} catch (Exception e) {
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
}
