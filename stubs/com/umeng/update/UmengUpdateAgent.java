/*
 * Stand-in for the Umeng update library (com.umeng.update.UmengUpdateAgent), an outside update
 * service. It contacts nothing: no update is ever found.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

/**
 * Checks for a newer version of the app. The stand-in knows of none.
 */
public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";

	/** Whether a check may only run over Wi-Fi (the real agent's default is true). */
	private static boolean updateOnlyWifi = true;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	/** Checks for an update of the app of context; the stand-in asks nobody and finds none. */
	public static void update(Context context) {
		Log.i(TAG, "update check for " + context.getPackageName() + " (only Wi-Fi: "
				+ updateOnlyWifi + "): no update (stand-in)");
	}
}
