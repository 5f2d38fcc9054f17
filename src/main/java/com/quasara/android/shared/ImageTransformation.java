package com.quasara.android.shared;

import android.graphics.Bitmap;

/**
 * A Bitmap-to-Bitmap step that also reports a fingerprint string.
 */
public interface ImageTransformation {
	/**
	 * Apply the Bitmap transformation and return the new Bitmap.
	 *
	 * @param source The original Bitmap
	 *
	 * @return The transformed Bitmap
	 */
	public Bitmap transform(Bitmap source);
	
	public String fingerprint();
}
