/*
 * Parses validated dotted IPv4 strings into 32-bit ints and compares them under a network mask.
 */
package cn.com.brasarix.multiscreen.util;

/**
 * IPv4 address helpers for dotted addresses such as "192.168.1.5".
 */
public class IpV4Util {

	/**
	 * Whether ip1 and ip2 lie in the same network under mask (as returned by getIpV4Value, e.g.
	 * for "255.255.255.0"). A string that is not a dotted IPv4 address is in no segment: false.
	 */
	public static boolean checkSameSegment(String ip1, String ip2, int mask) {
		if (!isIpV4(ip1) || !isIpV4(ip2)) {
			return false;
		}
		return (getIpV4Value(ip1) & mask) == (getIpV4Value(ip2) & mask);
	}

	/**
	 * The address as an int, first part in the high byte: "255.255.255.0" -> 0xFFFFFF00.
	 * Throws NumberFormatException when ip is not a dotted IPv4 address.
	 */
	public static int getIpV4Value(String ip) {
		if (!isIpV4(ip)) {
			throw new NumberFormatException("not an IPv4 address: " + ip);
		}
		String[] parts = ip.trim().split("\\.");
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | Integer.parseInt(parts[i]);
		}
		return value;
	}

	private static boolean isIpV4(String ip) {
		// Each part must be 0 to 255 with no leading zeros; spaces around the whole string are
		// allowed.
		return ip != null
				&& ip.trim().matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}
}
