/*
 * Turns mobile data on or off by looking up setMobileDataEnabled(boolean) by reflection on the
 * ConnectivityManager fetched once in the constructor, then invoking it; every failure is caught
 * and logged.
 */
package cn.com.brasarix.multiscreen.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Switches mobile data on or off through the hidden ConnectivityManager.setMobileDataEnabled.
 */
public class MobileDataSwitcher {
	private static final String TAG = "MobileDataSwitcher";

	private ConnectivityManager connectivityManager;

	public MobileDataSwitcher(Context context) {
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Turns mobile data on (true) or off (false). A failure of the hidden call (missing on the
	 * system, or not permitted) is logged and changes nothing.
	 */
	public void setMobileDataStatus(boolean enabled) {
		try {
			// getMethod finds only public methods, inherited ones included; if the method is
			// missing it throws NoSuchMethodException, which the catch below logs.
			Method method = connectivityManager.getClass().getMethod(
					"setMobileDataEnabled", boolean.class);
			method.invoke(connectivityManager, enabled);
		} catch (Exception e) {
			Log.e(TAG, "setMobileDataEnabled(" + enabled + ") failed", e);
		}
	}
}
