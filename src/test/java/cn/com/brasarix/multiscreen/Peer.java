/*
 * Plays the remote phone over loopback. One UDP socket on port 44189 both broadcasts text and
 * collects text from other senders. Static helpers act out the TCP side on port 44190: fetch reads
 * a session from the phone's file server, and send writes frames to a socket the phone connected
 * to. hear keeps datagrams that arrive out of order in heard, so callers may wait for messages in
 * any order. close frees the UDP port for the next Peer.
 */
package cn.com.brasarix.multiscreen;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The other phone's side of the share protocol, played by a test on loopback (127.0.0.1): UDP
 * 44189 datagrams (broadcast to 127.255.255.255, which reaches every local listener) and the TCP
 * 44190 file frames (UTF name, long length, the bytes; "game over" ends a session).
 */
public class Peer implements Closeable {
	public static final String IP = "127.0.0.1";
	private final DatagramSocket udp;
	/**
	 * Texts from other addresses that no hear call has returned yet, oldest first.
	 */
	private final List<String> heard = new ArrayList<String>();

	public Peer() throws IOException {
		// Created unbound so that address reuse can be set before bind, since the option only
		// takes effect on an unbound socket; the app's listener on port 44189 runs in the same
		// JVM.
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(44189));
		// Each receive waits at most 200 ms so hear can recheck its deadline; a call can therefore
		// run about 200 ms past ms.
		udp.setSoTimeout(200);
	}

	/** Broadcasts text on the share port. */
	public void say(String text) throws IOException {
		byte[] b = text.getBytes("UTF-8");
		udp.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.255.255.255"), 44189));
	}

	/**
	 * The first datagram not heard yet from another address that starts with prefix, or null after
	 * ms. Datagrams sent at once may come in any order: the others are kept for later.
	 */
	public String hear(String prefix, long ms) throws IOException {
		long end = System.currentTimeMillis() + ms;
		byte[] buf = new byte[512];
		while (true) {
			// Kept texts are checked before any new receive. So if request_online arrived while
			// hear("online:", ...) was waiting, a later hear("request_online", ...) returns it at
			// once.
			for (String text : heard) {
				if (text.startsWith(prefix)) {
					heard.remove(text);
					return text;
				}
			}
			if (System.currentTimeMillis() > end) {
				return null;
			}
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (SocketTimeoutException e) {
				continue;
			}
			// This peer listens on the port it broadcasts to, so its own say datagrams arrive here
			// too; the source check keeps them out of heard.
			if (!p.getAddress().getHostAddress().equals(IP)) {
				heard.add(new String(p.getData(), 0, p.getLength(), "UTF-8"));
			}
		}
	}

	/** Connects to the phone's file server at ip and reads the files of one session, by name. */
	public static Map<String, byte[]> fetch(String ip) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		Socket s = new Socket();
		// Binding first fixes the connection's source address at IP.
		s.bind(new InetSocketAddress(IP, 0));
		s.connect(new InetSocketAddress(ip, 44190), 3000);
		s.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		for (String name = in.readUTF(); !name.equals("game over"); name = in.readUTF()) {
			// readFully blocks until all length bytes arrive and throws EOFException if the stream
			// ends first; a sender that stalls for 10 s ends in SocketTimeoutException.
			byte[] b = new byte[(int) in.readLong()];
			in.readFully(b);
			// LinkedHashMap keeps arrival order; a name sent twice keeps only its last content.
			files.put(name, b);
		}
		s.close();
		return files;
	}

	/** Waits for the phone to connect to this peer's file server. */
	public static Socket accept(ServerSocket server) throws IOException {
		server.setSoTimeout(10000);
		return server.accept();
	}

	/** Writes one file frame; the bytes go in two halves, with pause run between them. */
	public static void send(DataOutputStream out, String name, byte[] data, Runnable pause) throws IOException {
		out.writeUTF(name);
		out.writeLong(data.length);
		// For 3001 bytes the halves are 1500 and 1501 bytes; flushing the first half before pause
		// lets the receiver be observed mid-file.
		out.write(data, 0, data.length / 2);
		out.flush();
		pause.run();
		out.write(data, data.length / 2, data.length - data.length / 2);
		out.flush();
	}

	/** Random bytes standing for a file's content. */
	public static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Seeded with n, so the same size always gives the same content, which lets tests rebuild
		// the expected bytes.
		new java.util.Random(n).nextBytes(b);
		return b;
	}

	@Override
	public void close() {
		udp.close();
	}
}
