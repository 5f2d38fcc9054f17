package com.quasara.android.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures by url on a fixed pool of threads, applies a transformation and sets the result
 * on an image view on the main thread. Results are kept by url and the transformation's
 * fingerprint, so the same picture is fetched and transformed once.
 */
public class OAKImageLoader {
	private static ExecutorService executor;
	private static Handler mainHandler;
	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static void initialize(Context context, int threads) {
		executor = Executors.newFixedThreadPool(threads);
		mainHandler = new Handler(context.getMainLooper());
		synchronized (cache) {
			cache.clear();
		}
	}

	public static void start(final String url, final ImageView imageView, final ImageTransformation transformation) {
		final String key = url + "#" + transformation.fingerprint();
		Bitmap cached;
		synchronized (cache) {
			cached = cache.get(key);
		}
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					Bitmap source = BitmapFactory.decodeStream(is);
					is.close();
					if (source == null) {
						return;
					}
					final Bitmap result = transformation.transform(source);
					synchronized (cache) {
						cache.put(key, result);
					}
					mainHandler.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(result);
						}
					});
				} catch (Exception e) {
					// The view keeps what it shows
				}
			}
		});
	}
}
