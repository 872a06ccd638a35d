/*
 * Reads the screen density once in the constructor and multiplies by it.
 */
package cn.com.brasarix.multiscreen.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels for the screen of a context.
 */
public class DensityUtil {
	private float scale;

	public DensityUtil(Context context) {
		scale = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * dpValue in pixels, rounded to the nearest pixel.
	 */
	public int dip2px(float dpValue) {
		// Adding 0.5 before truncation rounds the result: 11 dp at density 1.5 is 16.5, which
		// gives 17.
		return (int) (dpValue * scale + 0.5f);
	}
}
