/*
 * Two-pass decode: reads only the bounds first, picks a sample size from them, then decodes the
 * pixels.
 */
package cn.com.brasarix.multiscreen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes image files at a reduced size to spare memory.
 */
public class ImagesFileUtil {

	/**
	 * Decodes file, sampled down by the largest power of two that still leaves the bitmap at
	 * least width x height (an image smaller than that is decoded whole). Null when the file is
	 * missing or cannot be decoded.
	 */
	public static Bitmap getBitmapFromFile(File file, int width, int height) {
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		// Non-positive bounds mean the file is not a decodable image.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// Example: a 4000 x 3000 image for 1000 x 700 doubles the size to 2 and then 4 (1000 x
		// 750), and stops before 8 (500 x 375), so 4 is used.
		while (opts.outWidth / (sampleSize * 2) >= width
				&& opts.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}
}
