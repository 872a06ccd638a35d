/*
 * Builds and parses the framed messages of the TCP link to the PC. Fields hold the head's pieces
 * as raw big-endian byte arrays, and the sub head and data setters keep their length fields in
 * step. getHeadBytes and getBytes lay the pieces out in the documented order. A reader either
 * decodes only the 12 head bytes, to learn how much more to read, or a whole buffer at once.
 */
package cn.com.brasarix.multiscreen.bean;

import cn.com.brasarix.multiscreen.util.TransUtils;

import java.nio.charset.Charset;

/**
 * Message of the TCP protocol with the PC: a 12-byte head, a sub head and data (big-endian):
 * <pre>
 * byte 0       version (2)
 * byte 1       package type: 0 request, 1 response
 * bytes 2-3    cmd type
 * bytes 4-5    sub head length s
 * bytes 6-9    data length n
 * bytes 10-11  reserved (0)
 * 12..12+s     sub head, UTF-8 JSON text
 * then n bytes data: UTF-8 JSON text, or raw file bytes sent after getHeadBytes()
 * </pre>
 */
public class TCPMsgProtocol {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte VERSION = MsgConstant.JL_PROTOCOL_VERSION;
	private static final int HEAD_LEN = 12;

	/**
	 * With these defaults, getBytes on a new message gives just 12 head bytes with cmd 0 and both
	 * lengths 0.
	 */
	private byte package_type = MsgConstant.JL_REQUEST_TYPE;
	private byte[] cmd_type = new byte[2];
	private byte[] sub_len = new byte[2];
	private byte[] data_len = new byte[4];
	private byte[] sub_head = new byte[0];
	private byte[] data = new byte[0];

	/**
	 * A request with cmd type 0 and neither sub head nor data.
	 */
	public TCPMsgProtocol() {
	}

	/**
	 * Reads the 12 head bytes starting at offset; sub head and data are not read.
	 */
	public TCPMsgProtocol(byte[] head, int offset) {
		readHead(head, offset);
	}

	/**
	 * Reads a whole message: head, sub head and data.
	 */
	public TCPMsgProtocol(byte[] whole) {
		readHead(whole, 0);
		// Example: sub_len read as 5 and data_len as 10 copy 5 bytes from offset 12 and 10 from
		// offset 17, so the buffer must hold 27 bytes or arraycopy throws.
		sub_head = new byte[TransUtils.bytes2short(sub_len)];
		System.arraycopy(whole, HEAD_LEN, sub_head, 0, sub_head.length);
		data = new byte[TransUtils.Bytes2Dec(data_len)];
		System.arraycopy(whole, HEAD_LEN + sub_head.length, data, 0, data.length);
	}

	private void readHead(byte[] bytes, int offset) {
		// Byte 0 is not read, so a parsed message always writes VERSION again when sent.
		package_type = bytes[offset + 1];
		System.arraycopy(bytes, offset + 2, cmd_type, 0, 2);
		System.arraycopy(bytes, offset + 4, sub_len, 0, 2);
		System.arraycopy(bytes, offset + 6, data_len, 0, 4);
	}

	public byte getPackage_type() {
		return package_type;
	}

	public void setPackage_type(byte package_type) {
		this.package_type = package_type;
	}

	public byte[] getCmd_type() {
		return cmd_type;
	}

	/**
	 * The array is kept as given; it needs two bytes, since getHeadBytes copies exactly two.
	 */
	public void setCmd_type(byte[] cmd_type) {
		this.cmd_type = cmd_type;
	}

	public byte[] getSub_len() {
		return sub_len;
	}

	public byte[] getData_len() {
		return data_len;
	}

	/**
	 * Sets the data length alone, for data (file bytes) written after getHeadBytes().
	 */
	public void setData_len(byte[] data_len) {
		this.data_len = data_len;
	}

	/**
	 * Sets the sub head and its length.
	 */
	public void setSub_head_data(String sub_head_data) {
		sub_head = sub_head_data.getBytes(UTF8);
		// The length counts UTF-8 bytes, not characters, so a character taking three bytes adds 3.
		sub_len = TransUtils.short2bytes((short) sub_head.length);
	}

	public String getData() {
		return new String(data, UTF8);
	}

	/**
	 * Sets the data and its length.
	 */
	public void setData(String data) {
		this.data = data.getBytes(UTF8);
		// Example: data "{}" gives a data length of 2.
		data_len = TransUtils.int2bytes(this.data.length);
	}

	/**
	 * Head and sub head.
	 */
	public byte[] getHeadBytes() {
		// Lengths are taken from the fields as they stand, so the setters must run before this.
		byte[] bytes = new byte[HEAD_LEN + sub_head.length];
		bytes[0] = VERSION;
		bytes[1] = package_type;
		System.arraycopy(cmd_type, 0, bytes, 2, 2);
		System.arraycopy(sub_len, 0, bytes, 4, 2);
		System.arraycopy(data_len, 0, bytes, 6, 4);
		System.arraycopy(sub_head, 0, bytes, HEAD_LEN, sub_head.length);
		return bytes;
	}

	/**
	 * Head, sub head and data.
	 */
	public byte[] getBytes() {
		byte[] head = getHeadBytes();
		byte[] bytes = new byte[head.length + data.length];
		System.arraycopy(head, 0, bytes, 0, head.length);
		System.arraycopy(data, 0, bytes, head.length, data.length);
		return bytes;
	}
}
