/*
 * Thin static wrapper that passes tag and message straight to android.util.Log.
 */
package cn.com.brasarix.multiscreen.util;

import android.util.Log;

/**
 * Logging helper.
 */
public class LogUtils {

	/**
	 * Writes msg to the log at info level under tag.
	 */
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
