/*
 * Receives Wi-Fi intents and fans each one out to every handler in the shared static ehList. AP
 * state changes, scan results, Wi-Fi state changes and network state changes each map to one
 * EventHandler callback; any other action is ignored. Handlers join by being added to the public
 * list from outside.
 */
package cn.com.brasarix.multiscreen.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;

public class WTBroadcast extends BroadcastReceiver {
	/**
	 * Iterated by index in insertion order on every broadcast, with no locking around reads or
	 * changes.
	 */
	public static ArrayList<EventHandler> ehList = new ArrayList<EventHandler>();

	public interface EventHandler {
		/** ap状态改变 */
		public void apStatusChange();

		/** 网络连接状态改变 */
		public void handleConnectChange(Intent intent);

		/** Wi-Fi状态改变 */
		public void wifiStatusNotification();
		
		/** 发现scan结果 */
		abstract public void scanResultsAvailable();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// AP state is matched by its literal action string; a null action throws
		// NullPointerException here.
		if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
			for (int j = 0; j < ehList.size(); j++) {
				ehList.get(j).apStatusChange();
			}
		} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			Log.i("WTScanResults", "android.net.wifi.SCAN_RESULTS");
			for (int j = 0; j < ehList.size(); j++) {
				ehList.get(j).scanResultsAvailable();
			}
		} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			// A missing extra yields the default 0, which equals WIFI_STATE_DISABLING, so it is
			// logged as disabling.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

			switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLING:
				Log.e("APActivity", "WIFI_STATE_DISABLING");
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				Log.e("APActivity", "WIFI_STATE_DISABLED");
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				Log.e("APActivity", "WIFI_STATE_ENABLING");
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				Log.e("APActivity", "WIFI_STATE_ENABLED");
				break;
			default:
			}
			// Handlers are notified after the log for every state, including unlisted ones, and
			// receive no state value, so they must read it themselves.
			for (int j = 0; j < ehList.size(); j++) {
				ehList.get(j).wifiStatusNotification();
			}
		} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			// Only network changes pass the intent on, so handlers can read its extras.
			for (int i = 0; i < ehList.size(); i++) {
				ehList.get(i).handleConnectChange(intent);
			}
		}
	}
}
