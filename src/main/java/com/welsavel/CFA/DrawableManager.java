/*
 * Sets a picture on an image view from the cache or a bundled default at once, and otherwise
 * fetches it by url on a new thread and posts the result back to the main thread. Every drawable
 * that reaches a view goes through setDrawableOnThread, which stores it under its key, so a later
 * request for the same url or default key is served from drawableMap without a fetch.
 */
package com.welsavel.CFA;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads pictures for image views off the main thread and keeps them by url. The keys
 * DEFAULTTAKE15 and DEFAULTDIGEST stand for the default list thumbnails.
 */
public class DrawableManager {
	/**
	 * Each access takes the map's own lock.
	 */
	private final Map<String, Drawable> drawableMap = new HashMap<String, Drawable>();
	private final Context mContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public DrawableManager(Context context) {
		mContext = context;
	}

	public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
		Drawable drawable = cached(urlString);
		// Default keys are resolved before any network access; urlString must not be null, since
		// equals is called on it.
		if (drawable == null && urlString.equals("DEFAULTTAKE15")) {
			drawable = mContext.getResources().getDrawable(R.drawable.list_item_take_15_thumb);
		} else if (drawable == null && urlString.equals("DEFAULTDIGEST")) {
			drawable = mContext.getResources().getDrawable(R.drawable.list_item_cfa_digest_thumb);
		}
		if (drawable != null) {
			setDrawableOnThread(urlString, drawable, imageView);
			return;
		}
		// One new thread per miss; a failed fetch or an undecodable stream leaves the view
		// unchanged and caches nothing, so the next request tries again.
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream is = new URL(urlString).openStream();
					final Drawable fetched = Drawable.createFromStream(is, urlString);
					is.close();
					if (fetched != null) {
						mainHandler.post(new Runnable() {
							public void run() {
								setDrawableOnThread(urlString, fetched, imageView);
							}
						});
					}
				} catch (Exception e) {
					// The view keeps what it shows
				}
			}
		}).start();
	}

	public void setDrawableOnThread(String urlString, Drawable drawable, ImageView imageView) {
		synchronized (drawableMap) {
			drawableMap.put(urlString, drawable);
		}
		imageView.setImageDrawable(drawable);
	}

	private Drawable cached(String urlString) {
		synchronized (drawableMap) {
			return drawableMap.get(urlString);
		}
	}
}
