/*
 * Drives the phone's Wi-Fi state from a test. Each method first writes the new state into the
 * Robolectric shadows of WifiManager or ConnectivityManager, then sends the matching system
 * broadcast. Because of that order, app receivers that query the managers on receipt already see
 * the new state.
 */
package cn.com.brasarix.multiscreen;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part: the phone's Wi-Fi radio. Robolectric's Wi-Fi shadows hold what the radio knows (scan
 * results, the connection, DHCP), and the broadcasts a device's radio sends go out to the app's
 * receivers. No logic of the app's own.
 */
public class Radio {
	private final Application app;
	public final WifiManager wifi;

	public Radio(Application app) {
		this.app = app;
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	/** A scan finds these networks. */
	public void scan(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			// The BSSID ends in the result's index, so the first ten networks get distinct
			// addresses.
			r.BSSID = "02:00:00:00:00:0" + results.size();
			r.capabilities = "[WPA2-PSK-CCMP][ESS]";
			results.add(r);
		}
		shadowOf(wifi).setScanResults(results);
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	/** The radio has joined ssid (as WifiInfo gives it, in double quotes) and got an address by DHCP. */
	public void connect(String ssid, int ip, int gateway) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = ip;
		dhcp.gateway = gateway;
		shadowOf(wifi).setDhcpInfo(dhcp);
		state(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
	}

	/** The radio has left the network (Wi-Fi switched off). */
	public void disconnect() {
		// A blank WifiInfo stands for no current network.
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		state(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
	}

	private void state(NetworkInfo.DetailedState detail, NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
		// Stored under TYPE_WIFI and also sent as EXTRA_NETWORK_INFO, so a getNetworkInfo query
		// and the broadcast extra give the same object.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
	}

	/** An IPv4 address as DhcpInfo holds it (first octet in the lowest byte). */
	public static int ip(int a, int b, int c, int d) {
		// Shifts bind tighter than |, so ip(192, 168, 43, 2) = 192 + 168*256 + 43*65536 +
		// 2*16777216 = 36415680. A last octet of 128 or more sets the sign bit and gives a
		// negative int.
		return a | b << 8 | c << 16 | d << 24;
	}
}
