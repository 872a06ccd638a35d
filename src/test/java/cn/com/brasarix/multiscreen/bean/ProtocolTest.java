/*
 * Round-trips values through TransUtils and the TCP and UDP message classes to pin the byte layout
 * both ends rely on. Numbers are big-endian. A 12-byte TCP head gives the lengths of a UTF-8 sub
 * head and a data part that follow it. A UDP datagram must read back the same from a longer
 * buffer. UserBean equality depends on the server's data and IP.
 */
package cn.com.brasarix.multiscreen.bean;

import cn.com.brasarix.multiscreen.util.TransUtils;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The wire formats MyService and the PC share: number bytes, TCP and UDP messages, UserBean data. */
public class ProtocolTest {

	@Test
	public void numbersAreBigEndianInversePairs() {
		// 0x8001 is negative as a short and must still round-trip. 70000 is above 16 bits, so all
		// four int bytes take part.
		assertArrayEquals(new byte[] { 0x12, 0x34 }, TransUtils.short2bytes((short) 0x1234));
		assertEquals((short) 0x8001, TransUtils.bytes2short(TransUtils.short2bytes((short) 0x8001)));
		assertArrayEquals(new byte[] { 0x01, 0x02, 0x03, (byte) 0xff }, TransUtils.int2bytes(0x010203ff));
		assertEquals(70000, TransUtils.Bytes2Dec(TransUtils.int2bytes(70000)));
	}

	@Test
	public void tcpMessageRoundTripsThroughTheTwelveByteHead() {
		TCPMsgProtocol sent = new TCPMsgProtocol();
		sent.setPackage_type((byte) 1);
		sent.setCmd_type(TransUtils.short2bytes((short) 2));
		sent.setSub_head_data("{\"file_name\":\"页1.png\"}");
		sent.setData("{\"ret_code\":0}");
		byte[] whole = sent.getBytes();
		// MyService.packet: 12 head bytes, then sub_len bytes, then data_len bytes
		TCPMsgProtocol head = new TCPMsgProtocol(Arrays.copyOf(whole, 12), 0);
		int subLen = TransUtils.bytes2short(head.getSub_len());
		assertEquals(whole.length, 12 + subLen + TransUtils.Bytes2Dec(head.getData_len()));
		// 页 takes three bytes in UTF-8, so this sub head is 22 characters but 24 bytes. sub_len
		// counts bytes.
		assertEquals("{\"file_name\":\"页1.png\"}", new String(whole, 12, subLen, java.nio.charset.StandardCharsets.UTF_8));
		TCPMsgProtocol read = new TCPMsgProtocol(whole);
		assertEquals(1, read.getPackage_type());
		assertEquals(2, TransUtils.bytes2short(read.getCmd_type()));
		assertEquals("{\"ret_code\":0}", read.getData());

		// a file: head and sub head, its length in data_len, the raw bytes after
		TCPMsgProtocol file = new TCPMsgProtocol();
		file.setSub_head_data("{\"file_name\":\"a.txt\"}");
		file.setData_len(TransUtils.int2bytes(5000));
		byte[] fileHead = file.getHeadBytes();
		assertEquals(12 + "{\"file_name\":\"a.txt\"}".length(), fileHead.length);
		assertEquals(5000, TransUtils.Bytes2Dec(new TCPMsgProtocol(fileHead, 0).getData_len()));
		// A message with nothing set is exactly the 12-byte head.
		assertEquals(12, new TCPMsgProtocol().getBytes().length);
	}

	@Test
	public void udpDatagramIsReadFromAReusedLongerBuffer() {
		UDPMsgProtocol sent = new UDPMsgProtocol();
		sent.setMsgType((byte) 2);
		sent.setData(new UserBean("Li", "Brand M1").getData());
		// The 512-byte buffer is filled with '}' past the datagram. The data read back equals the
		// sent JSON only if everything after the datagram's own length is ignored.
		byte[] buffer = new byte[512];
		Arrays.fill(buffer, (byte) '}');
		System.arraycopy(sent.getBytes(), 0, buffer, 0, sent.getBytes().length);
		UDPMsgProtocol read = new UDPMsgProtocol(buffer);
		assertEquals(2, read.getVersion());
		assertEquals(0, read.getPackageType());
		assertEquals(2, read.getMsgType());
		assertEquals(sent.getData(), read.getData());
	}

	@Test
	public void userBeanDataCarriesNameAndPortAndSameServerIsEqual() {
		// port 5100 comes from the JSON. Two beans are equal when their data and IP match, and a
		// different IP alone makes them unequal.
		UserBean pc = new UserBean("{\"user_name\":\"Room 3\",\"host_name\":\"pc3\",\"port\":5100}");
		pc.setIpAddress("192.168.1.9");
		assertEquals("Room 3", pc.getName());
		assertEquals(5100, pc.getPort());
		UserBean again = new UserBean(pc.getData());
		again.setIpAddress("192.168.1.9");
		assertEquals(pc, again);
		again.setIpAddress("192.168.1.10");
		assertFalse(pc.equals(again));
		// A bean built from a name and a device reads back port 0.
		assertEquals(0, new UserBean(new UserBean("Li", "Brand M1").getData()).getPort());
	}
}
