/*
 * Wraps WifiManager behind a lazily created singleton. Some public calls use WifiManager directly
 * (Wi-Fi on and off, scan, SSID, gateway). Others look up a hidden method by name with reflection
 * and invoke it; on failure they log and return a fallback (false, "" or the disabled AP state)
 * instead of throwing. createWiFiAP switches Wi-Fi off before turning the AP on, while
 * setWifiApEnabled alone does not.
 */
package cn.com.brasarix.multiscreen.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * One shared handle on the Wi-Fi service: joining Wi-Fi and running the phone's own hotspot (AP).
 * The AP calls of WifiManager are hidden, so they are made through reflection; when such a call
 * fails the AP counts as off.
 */
public class WifiAdmin {
	private static final String TAG = "WifiAdmin";
	/** Hidden WifiManager.WIFI_AP_STATE_DISABLED, reported when the AP state cannot be read. */
	private static final int WIFI_AP_STATE_DISABLED = 11;

	private static WifiAdmin instance;

	/**
	 * Public and mutable; set once in the constructor.
	 */
	public WifiManager mWifiManager;

	private WifiAdmin(Context context) {
		// The application context is used so the singleton holds no Activity.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
	}

	/**
	 * Later calls ignore context and return the first instance.
	 */
	public static synchronized WifiAdmin getInstance(Context context) {
		if (instance == null) {
			instance = new WifiAdmin(context);
		}
		return instance;
	}

	/**
	 * The hidden WifiManager.getWifiApState(): 10 disabling, 11 disabled, 12 enabling, 13 enabled,
	 * 14 failed (older systems: 0 to 4, 3 enabled, 4 failed). 11 when the call fails.
	 */
	public int getWifiApState() {
		try {
			Method method = mWifiManager.getClass().getMethod("getWifiApState");
			// The Integer result is unboxed; a method missing on this system lands in the catch.
			return (Integer) method.invoke(mWifiManager);
		} catch (Exception e) {
			Log.w(TAG, "getWifiApState failed", e);
			return WIFI_AP_STATE_DISABLED;
		}
	}

	/**
	 * A configuration for network ssid. type 0: WPA-PSK with key pwd; type 1: open, pwd unused.
	 * mode "ap": for the phone's own hotspot (SSID and key as they are); any other mode: for
	 * joining with WifiManager.addNetwork (SSID and key in double quotes).
	 */
	public WifiConfiguration createWifiInfo(String ssid, String pwd, int type, String mode) {
		WifiConfiguration config = new WifiConfiguration();
		boolean ap = "ap".equals(mode);
		// Example: ssid Home with mode ap stays Home; with any other mode it becomes "Home" in
		// double quotes.
		config.SSID = ap ? ssid : "\"" + ssid + "\"";
		// Any type other than 0 is treated as open.
		if (type == 0) {
			config.preSharedKey = ap ? pwd : "\"" + pwd + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		} else {
			// NONE key management with no key set makes an open network.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		return config;
	}

	/**
	 * Turns the hotspot on with config, or off. Wi-Fi is switched off first when turning on, as
	 * the two cannot run together. Returns whether the hidden call succeeded.
	 */
	public boolean createWiFiAP(WifiConfiguration config, boolean on) {
		if (on) {
			// When turning the AP off, Wi-Fi is left as it is.
			closeWifi();
		}
		return setWifiApEnabled(config, on);
	}

	/**
	 * Stores config as the hotspot configuration (hidden WifiManager.setWifiApConfiguration).
	 * Returns false when the call fails.
	 */
	public boolean setWifiApConfiguration(WifiConfiguration config) {
		try {
			Method method = mWifiManager.getClass().getMethod("setWifiApConfiguration",
					WifiConfiguration.class);
			// A null config is passed on to the hidden call unchanged.
			return (Boolean) method.invoke(mWifiManager, config);
		} catch (Exception e) {
			Log.w(TAG, "setWifiApConfiguration failed", e);
			return false;
		}
	}

	/**
	 * The hidden WifiManager.setWifiApEnabled(config, enabled). Returns false when the call fails.
	 */
	public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		try {
			Method method = mWifiManager.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			return (Boolean) method.invoke(mWifiManager, config, enabled);
		} catch (Exception e) {
			Log.w(TAG, "setWifiApEnabled failed", e);
			return false;
		}
	}

	/**
	 * The SSID of the hotspot configuration (hidden WifiManager.getWifiApConfiguration); "" when
	 * there is none or the call fails.
	 */
	public String getApSSID() {
		try {
			Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
			WifiConfiguration config = (WifiConfiguration) method.invoke(mWifiManager);
			if (config == null || config.SSID == null) {
				return "";
			}
			return config.SSID;
		} catch (Exception e) {
			Log.w(TAG, "getWifiApConfiguration failed", e);
			return "";
		}
	}

	/** Switches Wi-Fi on. */
	public void OpenWifi() {
		// The check avoids a redundant request when Wi-Fi is already on.
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	/** Switches Wi-Fi off. */
	public void closeWifi() {
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
	}

	/** Asks for a scan; the results come with the SCAN_RESULTS_AVAILABLE broadcast. */
	public void startScan() {
		mWifiManager.startScan();
	}

	/**
	 * The SSID of the current Wi-Fi connection as WifiInfo gives it (in double quotes on newer
	 * systems); "" when there is none.
	 */
	public String getSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return "";
		}
		return info.getSSID();
	}

	/**
	 * The gateway of the current Wi-Fi connection from DHCP, dotted ("192.168.43.1").
	 */
	public String getGateWay() {
		// formatIpAddress reads the int with the first part in the low byte, which is the order
		// DhcpInfo uses and the opposite of IpV4Util.getIpV4Value. A gateway of 0 is shown as
		// 0.0.0.0.
		return Formatter.formatIpAddress(mWifiManager.getDhcpInfo().gateway);
	}
}
