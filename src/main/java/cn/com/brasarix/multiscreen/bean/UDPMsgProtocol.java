/*
 * Encodes and decodes discovery datagrams. The no-argument constructor and setters build an
 * outgoing datagram, and the byte-array constructor reads one back. getBytes always recomputes the
 * length field from data, so the length sent always matches the payload.
 */
package cn.com.brasarix.multiscreen.bean;

import cn.com.brasarix.multiscreen.util.TransUtils;

import java.nio.charset.Charset;

/**
 * Datagram of the discovery protocol on UDP port 44187 (big-endian):
 * <pre>
 * byte 0      version (2)
 * byte 1      package type: 0 client (phone), 1 server (PC)
 * byte 2      msg type: 0 announce, 1 going down, 2 asks clients to announce
 * byte 3      reserved (0)
 * bytes 4-7   data length n
 * bytes 8..   n bytes of data, UTF-8 text (a UserBean's JSON)
 * </pre>
 * A received buffer may be longer than the datagram; only the n data bytes are read.
 */
public class UDPMsgProtocol {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int HEAD_LEN = 8;

	private byte version = MsgConstant.JL_PROTOCOL_VERSION;
	private byte packageType = MsgConstant.JL_PACKET_CLIENT;
	private byte msgType = MsgConstant.JL_SETUP_BROADCAST;
	private byte[] data = new byte[0];

	/**
	 * A client (phone) announce with no data yet.
	 */
	public UDPMsgProtocol() {
	}

	/**
	 * Reads a datagram from the start of packet.
	 */
	public UDPMsgProtocol(byte[] packet) {
		version = packet[0];
		packageType = packet[1];
		msgType = packet[2];
		byte[] len = new byte[4];
		System.arraycopy(packet, 4, len, 0, 4);
		// Example: a length read as 30 copies 30 data bytes from offset 8, so a buffer shorter
		// than 38 bytes makes arraycopy throw.
		data = new byte[TransUtils.Bytes2Dec(len)];
		System.arraycopy(packet, HEAD_LEN, data, 0, data.length);
	}

	public byte getVersion() {
		return version;
	}

	public byte getPackageType() {
		return packageType;
	}

	/**
	 * 1 for a datagram of a server (the PC's side of the protocol).
	 */
	public void setPackageType(byte packageType) {
		this.packageType = packageType;
	}

	public byte getMsgType() {
		return msgType;
	}

	public void setMsgType(byte msgType) {
		this.msgType = msgType;
	}

	public String getData() {
		return new String(data, UTF8);
	}

	public void setData(String data) {
		this.data = data.getBytes(UTF8);
	}

	/**
	 * The whole datagram: head and data.
	 */
	public byte[] getBytes() {
		byte[] bytes = new byte[HEAD_LEN + data.length];
		bytes[0] = version;
		bytes[1] = packageType;
		bytes[2] = msgType;
		// The reserved byte is always written as 0; the parsing constructor ignores it.
		bytes[3] = 0;
		System.arraycopy(TransUtils.int2bytes(data.length), 0, bytes, 4, 4);
		System.arraycopy(data, 0, bytes, HEAD_LEN, data.length);
		return bytes;
	}
}
