package cn.com.brasarix.multiscreen.bean;

/**
 * Only the unknown state is defined here, as the plain int 4.
 */
public class WifiApState {
	/**
     * Wi-Fi AP state is unknown.
     */
	public static final int WIFI_AP_STATE_UNKWON = 4;
}
