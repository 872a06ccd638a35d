/*
 * Static big-endian converters with no state. The readers look only at the first 2 or 4 bytes and
 * throw ArrayIndexOutOfBoundsException when b is shorter.
 */
package cn.com.brasarix.multiscreen.util;

/**
 * Conversions between numbers and the big-endian bytes of the TCP protocol head.
 * short2bytes/bytes2short and int2bytes/Bytes2Dec are inverse pairs.
 */
public class TransUtils {

	/**
	 * The 2 bytes of s, high byte first.
	 */
	public static byte[] short2bytes(short s) {
		byte[] b = new byte[2];
		b[0] = (byte) (s >> 8);
		b[1] = (byte) s;
		return b;
	}

	/**
	 * The short held in the first 2 bytes of b, high byte first.
	 */
	public static short bytes2short(byte[] b) {
		// The & 0xff stops sign extension: {0x01, 0xFF} gives 0x01FF = 511 rather than -1.
		return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	/**
	 * The 4 bytes of i, high byte first.
	 */
	public static byte[] int2bytes(int i) {
		byte[] b = new byte[4];
		// Example: 300 gives {0, 0, 1, 44}.
		b[0] = (byte) (i >> 24);
		b[1] = (byte) (i >> 16);
		b[2] = (byte) (i >> 8);
		b[3] = (byte) i;
		return b;
	}

	/**
	 * The int held in the first 4 bytes of b, high byte first.
	 */
	public static int Bytes2Dec(byte[] b) {
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16)
				| ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}
}
