package com.zallato.reader.view.book.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads picture files no larger than they are shown.
 */
public class BitmapLoader {

	/**
	 * The picture of a file, read at the largest power-of-two reduction that still covers the
	 * given size; null when the file is not a picture.
	 */
	public static Bitmap loadScaled(String path, float width, float height) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Doubles while the next halving still covers both sides: a 4000x3000 file for 900x700
		// gets 4 (1000x750), since 8 would give 500x375. A zero size skips reduction.
		while (width > 0 && height > 0 && bounds.outWidth / (options.inSampleSize * 2) >= width
				&& bounds.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(path, options);
	}
}
