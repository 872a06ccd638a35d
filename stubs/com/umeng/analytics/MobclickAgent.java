/*
 * Stand-in for the Umeng analytics library (com.umeng.analytics.MobclickAgent), an outside
 * service. It contacts nothing: it only writes what the real agent would report to the log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Page sessions and settings of the analytics agent, kept on the phone and logged.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	/** When each screen (by class name) was last resumed, in ms. */
	private static final Map<String, Long> resumed = new HashMap<String, Long>();

	/** A screen comes to the front: its session starts. */
	public static void onResume(Context context) {
		resumed.put(context.getClass().getName(), System.currentTimeMillis());
		Log.i(TAG, "resume " + context.getClass().getSimpleName());
	}

	/** A screen leaves the front: its session ends and its length is logged. */
	public static void onPause(Context context) {
		Long start = resumed.remove(context.getClass().getName());
		if (start != null) {
			Log.i(TAG, "pause " + context.getClass().getSimpleName() + " after "
					+ (System.currentTimeMillis() - start) + " ms");
		} else {
			Log.i(TAG, "pause " + context.getClass().getSimpleName());
		}
	}

	/** Turns on error reports for the app; the stand-in reports nowhere. */
	public static void onError(Context context) {
		Log.i(TAG, "error reports on for " + context.getPackageName() + " (stand-in: none sent)");
	}

	/** Fetches the online parameters; the stand-in has none and asks nobody. */
	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "online config for " + context.getPackageName() + ": none (stand-in)");
	}
}
