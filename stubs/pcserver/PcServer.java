/*
 * Stand-in for the classroom PC program that the phone app remotes (the real one is a Windows
 * program these machines lack). Written from the phone's side of the protocol (MyService and the
 * protocol classes), for local runs and tests.
 */
package pcserver;

import cn.com.brasarix.multiscreen.bean.TCPMsgProtocol;
import cn.com.brasarix.multiscreen.bean.UDPMsgProtocol;
import cn.com.brasarix.multiscreen.util.TransUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The PC end of the phone's remote: UDP discovery on 44187, TCP login, PPT and whiteboard control with
 * page transfer on a data port, mouse, uploads from the phone, pushes to the phone and the phone's
 * name. Every action is printed and kept in an event log that tests can wait on.
 */
public class PcServer {
	public static final int UDP_PORT = 44187;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int DATA_TIMEOUT = 30000;
	private static final String[] IMAGE_EXTS = { ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp" };

	private final String name;
	private final String password;
	private final String token;
	private final File slidesDir;
	private final File boardDir;
	private final File uploadDir;
	private final File pushDir;
	private final String broadcast;
	private final String hostName;

	private DatagramSocket udp;
	private ServerSocket tcp;
	private volatile boolean running;
	private String qrText;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final Set<Closeable> dataSockets = Collections.synchronizedSet(new HashSet<Closeable>());

	private final List<String> events = new ArrayList<String>();
	private final Set<Integer> consumed = new HashSet<Integer>();

	private boolean pptPlaying;
	private int pptPage;
	private int pptPageCount;
	private boolean btxOpen;
	private int btxPage;
	private int btxPageCount;
	private boolean markOn;
	private double pointerX;
	private double pointerY;

	/** One phone's TCP connection. */
	private class Session {
		final Socket socket;
		final String ip;
		final OutputStream out;
		volatile boolean loggedIn;
		volatile String user;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.ip = socket.getInetAddress().getHostAddress();
			this.out = socket.getOutputStream();
		}

		synchronized void send(byte[] bytes) throws IOException {
			out.write(bytes);
			out.flush();
		}
	}

	/** Settings in the command-line order. */
	public PcServer(String name, String password, String token, String slidesDir, String boardDir,
			String uploadDir, String pushDir, String broadcast) {
		this.name = name;
		this.password = password;
		this.token = token;
		this.slidesDir = new File(slidesDir);
		this.boardDir = new File(boardDir);
		this.uploadDir = new File(uploadDir);
		this.pushDir = new File(pushDir);
		this.broadcast = broadcast;
		this.hostName = localHostName();
	}

	/** Binds UDP 44187 (SO_REUSEADDR) and a free TCP port, starts the listeners and returns. */
	public void start() throws IOException {
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.setBroadcast(true);
		udp.bind(new InetSocketAddress(UDP_PORT));
		tcp = new ServerSocket(0);
		running = true;
		qrText = buildQrText();
		daemon(new Runnable() {
			public void run() {
				udpLoop();
			}
		});
		daemon(new Runnable() {
			public void run() {
				acceptLoop();
			}
		});
		log("tcp port " + tcp.getLocalPort());
		log("qr " + qrText);
	}

	/** Closes every socket (UDP 44187 included). */
	public void stop() {
		running = false;
		close(udp);
		close(tcp);
		for (Session s : sessions) {
			close(s.socket);
		}
		sessions.clear();
		List<Closeable> open;
		synchronized (dataSockets) {
			open = new ArrayList<Closeable>(dataSockets);
			dataSockets.clear();
		}
		for (Closeable c : open) {
			close(c);
		}
		log("stopped");
	}

	// ---------------------------------------------------------------- typed commands

	/** Tells the phones this PC is going down (UDP msg type 1). */
	public void down() throws IOException {
		sendUdp((byte) 1, "");
		log("down sent to " + broadcast);
	}

	/** Pushes every file of the push folder to each logged-in phone (cmd 5). */
	public void push() {
		final List<File> files = listFiles(pushDir, false);
		if (files.isEmpty()) {
			log("push: no files in " + pushDir);
			return;
		}
		for (Session s : sessions) {
			if (!s.loggedIn) {
				continue;
			}
			try {
				List<String> heads = new ArrayList<String>();
				for (File f : files) {
					JsonObject h = new JsonObject();
					h.addProperty("file_name", f.getName());
					heads.add(h.toString());
				}
				int port = serveFiles(files, heads, (byte) 0, (short) 5, "push to " + s.ip);
				JsonObject data = new JsonObject();
				data.addProperty("port", port);
				data.addProperty("file_count", files.size());
				JsonObject req = new JsonObject();
				req.addProperty("type", "file");
				req.add("data", data);
				s.send(message((byte) 0, (short) 5, req.toString()));
				log("push " + files.size() + " files to " + s.ip + " on port " + port);
			} catch (IOException e) {
				log("push to " + s.ip + " failed: " + e.getMessage());
			}
		}
	}

	/** Asks each logged-in phone its name (cmd 6); the answers are logged as "name: ...". */
	public void name() {
		for (Session s : sessions) {
			if (!s.loggedIn) {
				continue;
			}
			try {
				s.send(message((byte) 0, (short) 6, "{}"));
				log("name asked " + s.ip);
			} catch (IOException e) {
				log("name request to " + s.ip + " failed: " + e.getMessage());
			}
		}
	}

	// ---------------------------------------------------------------- observable state

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	/**
	 * What the phone's scanner reads: this machine's IPv4 addresses, then port and token. With a
	 * loopback broadcast address the phone runs on this machine: only loopback addresses, so the
	 * phone connects to the address its "down" datagrams come from.
	 */
	public String getQrText() {
		return qrText;
	}

	public String getHostName() {
		return hostName;
	}

	/** Current slide, 1-based (0 before any play). */
	public synchronized int getPptPage() {
		return pptPage;
	}

	public synchronized boolean isMarkOn() {
		return markOn;
	}

	/** A copy of every line printed so far. */
	public List<String> getEvents() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}

	/**
	 * Waits for the earliest logged line starting with prefix that no earlier call returned, marks it
	 * returned and gives it back; null when none came within timeoutMillis.
	 */
	public String awaitEvent(String prefix, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (events) {
			while (true) {
				for (int i = 0; i < events.size(); i++) {
					if (!consumed.contains(i) && events.get(i).startsWith(prefix)) {
						consumed.add(i);
						return events.get(i);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				events.wait(left);
			}
		}
	}

	// ---------------------------------------------------------------- UDP

	private void udpLoop() {
		byte[] buf = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		while (running) {
			try {
				packet.setLength(buf.length);
				udp.receive(packet);
				UDPMsgProtocol msg = new UDPMsgProtocol(Arrays.copyOf(buf, packet.getLength()));
				if (msg.getVersion() != 2 || msg.getPackageType() != 0) {
					continue;
				}
				if (msg.getMsgType() == 0 || msg.getMsgType() == 2) {
					sendUdp((byte) 0, announceData());
					log("announced to " + broadcast + " for " + packet.getAddress().getHostAddress());
				} else if (msg.getMsgType() == 1) {
					log("phone going down " + packet.getAddress().getHostAddress());
				}
			} catch (IOException e) {
				if (running) {
					log("udp error: " + e.getMessage());
				}
			} catch (RuntimeException e) {
				log("bad udp packet: " + e);
			}
		}
	}

	private String announceData() {
		JsonObject o = new JsonObject();
		o.addProperty("user_name", name);
		o.addProperty("host_name", hostName);
		o.addProperty("port", tcp.getLocalPort());
		return o.toString();
	}

	private void sendUdp(byte msgType, String data) throws IOException {
		UDPMsgProtocol msg = new UDPMsgProtocol();
		msg.setPackageType((byte) 1);
		msg.setMsgType(msgType);
		msg.setData(data);
		byte[] bytes = msg.getBytes();
		udp.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(broadcast), UDP_PORT));
	}

	// ---------------------------------------------------------------- TCP control connection

	private void acceptLoop() {
		while (running) {
			try {
				final Session s = new Session(tcp.accept());
				sessions.add(s);
				log("connected " + s.ip);
				daemon(new Runnable() {
					public void run() {
						readLoop(s);
					}
				});
			} catch (IOException e) {
				if (running) {
					log("accept error: " + e.getMessage());
				}
			}
		}
	}

	/** Reads frames as MyService writes them: 12-byte head, sub_len bytes, data_len bytes. */
	private void readLoop(Session s) {
		try {
			DataInputStream in = new DataInputStream(s.socket.getInputStream());
			while (true) {
				byte[] head = new byte[12];
				in.readFully(head);
				TCPMsgProtocol h = new TCPMsgProtocol(head, 0);
				int subLen = TransUtils.bytes2short(h.getSub_len()) & 0xffff;
				int dataLen = TransUtils.Bytes2Dec(h.getData_len());
				byte[] whole = Arrays.copyOf(head, 12 + subLen + dataLen);
				in.readFully(whole, 12, subLen + dataLen);
				try {
					handle(s, new TCPMsgProtocol(whole));
				} catch (RuntimeException e) {
					log("bad message from " + s.ip + ": " + e);
				}
			}
		} catch (IOException e) {
			// the phone or stop() closed the connection
		} finally {
			sessions.remove(s);
			close(s.socket);
			log("connection closed " + s.ip);
		}
	}

	private void handle(Session s, TCPMsgProtocol msg) throws IOException {
		int cmd = TransUtils.bytes2short(msg.getCmd_type());
		String data = msg.getData();
		if (msg.getPackage_type() == 1) {
			if (cmd == 6) {
				log("name: " + str(parse(data), "user_name"));
			} else {
				log("response cmd " + cmd + " from " + s.ip + ": " + data);
			}
			return;
		}
		if (cmd == 0) {
			login(s, parse(data));
		} else if (cmd == 1) {
			s.loggedIn = false;
			log("logout " + s.user + " from " + s.ip);
			close(s.socket);
		} else if (!s.loggedIn) {
			log("ignored cmd " + cmd + " from " + s.ip + ": not logged in");
		} else if (cmd == 2) {
			control(s, parse(data));
		} else if (cmd == 3) {
			upload(s, data);
		} else {
			log("unknown cmd " + cmd + " from " + s.ip + ": " + data);
		}
	}

	private void login(Session s, JsonObject o) throws IOException {
		String type = str(o, "login_type");
		boolean ok;
		if ("password".equals(type)) {
			ok = password.equals(str(o, "password"));
		} else {
			ok = "token".equals(type) && token.equals(str(o, "token"));
		}
		s.user = str(o, "user_name");
		s.loggedIn = ok;
		JsonObject r = new JsonObject();
		r.addProperty("ret_code", ok ? 0 : -1);
		s.send(message((byte) 1, (short) 0, r.toString()));
		log((ok ? "login ok " : "login refused ") + s.user + " (" + type + ") from " + s.ip);
	}

	private void control(Session s, JsonObject o) throws IOException {
		String type = str(o, "type");
		JsonObject d = o.getAsJsonObject("data");
		if ("ppt".equals(type)) {
			ppt(s, str(d, "event"), num(d, "page_number").intValue());
		} else if ("btx".equals(type)) {
			btx(s, str(d, "event"), num(d, "page_number").intValue());
		} else if ("mouse".equals(type)) {
			mouse(str(d, "mouse_type"), str(d, "key_type"), num(d, "x").doubleValue(),
					num(d, "y").doubleValue());
		} else {
			log("unknown control " + o);
		}
	}

	// ---------------------------------------------------------------- PPT

	private synchronized void ppt(Session s, String event, int pageNumber) throws IOException {
		if ("play".equals(event)) {
			List<File> slides = listFiles(slidesDir, true);
			if (slides.isEmpty()) {
				JsonObject r = new JsonObject();
				r.addProperty("ret_code", -1);
				s.send(message((byte) 1, (short) 2, r.toString()));
				log("ppt play refused: no slides in " + slidesDir);
				return;
			}
			List<String> heads = new ArrayList<String>();
			for (int i = 0; i < slides.size(); i++) {
				File f = slides.get(i);
				JsonObject h = new JsonObject();
				h.addProperty("file_name", f.getName());
				h.addProperty("page_num", i + 1);
				h.addProperty("ppt_mark", notes(f));
				heads.add(h.toString());
			}
			pptPlaying = true;
			pptPage = 1;
			pptPageCount = slides.size();
			String show = slidesDir.getCanonicalFile().getName();
			int port = serveFiles(slides, heads, (byte) 1, (short) 2, "ppt slides");
			JsonObject r = new JsonObject();
			r.addProperty("ret_code", 0);
			r.addProperty("ppt_name", show);
			r.addProperty("file_id", folderId(slidesDir));
			r.addProperty("page_count", pptPageCount);
			r.addProperty("page_current_index", pptPage);
			r.addProperty("port", port);
			s.send(message((byte) 1, (short) 2, r.toString()));
			log("ppt play " + show + " " + pptPageCount + " pages, data port " + port);
		} else if ("next".equals(event) || "prev".equals(event) || "goto".equals(event)) {
			if (!pptPlaying) {
				log("ppt " + event + " ignored: no show playing");
				return;
			}
			int k = "next".equals(event) ? pptPage + 1 : "prev".equals(event) ? pptPage - 1 : pageNumber;
			pptPage = Math.max(1, Math.min(pptPageCount, k));
			JsonObject req = new JsonObject();
			req.addProperty("req_code", 12);
			req.addProperty("page_current_index", pptPage);
			s.send(message((byte) 0, (short) 2, req.toString()));
			log("ppt " + event + " page " + pptPage + "/" + pptPageCount);
		} else if ("stop".equals(event)) {
			pptPlaying = false;
			log("ppt stop");
		} else {
			pointer("ppt", event);
		}
	}

	/** The slide's notes: text of the .txt file with the slide's base name, else "". */
	private String notes(File slide) throws IOException {
		File txt = new File(slide.getParentFile(), baseName(slide.getName()) + ".txt");
		return txt.isFile() ? new String(Files.readAllBytes(txt.toPath()), UTF8) : "";
	}

	// ---------------------------------------------------------------- whiteboard

	private synchronized void btx(Session s, String event, int pageNumber) throws IOException {
		if ("sync".equals(event)) {
			List<File> pages = listFiles(boardDir, true);
			if (pages.isEmpty()) {
				JsonObject r = new JsonObject();
				r.addProperty("ret_code", -1);
				s.send(message((byte) 1, (short) 2, r.toString()));
				log("btx sync refused: no pages in " + boardDir);
				return;
			}
			int[] ids = pageIds(pages);
			List<String> heads = new ArrayList<String>();
			JsonObject struct = new JsonObject();
			for (int i = 0; i < pages.size(); i++) {
				JsonObject h = new JsonObject();
				h.addProperty("file_name", pages.get(i).getName());
				h.addProperty("page_num", ids[i]);
				heads.add(h.toString());
				struct.addProperty(String.valueOf(i + 1), ids[i]);
			}
			btxOpen = true;
			btxPage = 1;
			btxPageCount = pages.size();
			String board = boardDir.getCanonicalFile().getName();
			int port = serveFiles(pages, heads, (byte) 1, (short) 2, "btx pages");
			JsonObject r = new JsonObject();
			r.addProperty("ret_code", 0);
			r.addProperty("btx_name", board);
			r.addProperty("file_id", folderId(boardDir));
			r.addProperty("page_count", btxPageCount);
			r.addProperty("page_current_index", btxPage);
			r.addProperty("port", port);
			r.add("doc_struct", struct);
			s.send(message((byte) 1, (short) 2, r.toString()));
			log("btx sync " + board + " " + btxPageCount + " pages " + struct + ", data port " + port);
		} else if ("goto".equals(event)) {
			if (!btxOpen) {
				log("btx goto ignored: no board synced");
				return;
			}
			btxPage = Math.max(1, Math.min(btxPageCount, pageNumber));
			log("btx goto page " + btxPage + "/" + btxPageCount);
		} else if ("stop".equals(event)) {
			btxOpen = false;
			log("btx stop");
		} else {
			pointer("btx", event);
		}
	}

	/**
	 * Page ids from the image names: the last run of digits in the base name; a name without one,
	 * or with an id already taken, gets the next id above all others.
	 */
	private static int[] pageIds(List<File> pages) {
		int[] ids = new int[pages.size()];
		Set<Integer> used = new HashSet<Integer>();
		int max = 0;
		for (int i = 0; i < ids.length; i++) {
			ids[i] = -1;
			String digits = baseName(pages.get(i).getName()).replaceAll("^.*?(\\d+)\\D*$", "$1");
			if (digits.matches("\\d{1,9}") && used.add(Integer.valueOf(digits))) {
				ids[i] = Integer.parseInt(digits);
				max = Math.max(max, ids[i]);
			}
		}
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == -1) {
				ids[i] = ++max;
			}
		}
		return ids;
	}

	/** mark_on, mark_off and arrow, for either kind of show. */
	private void pointer(String kind, String event) {
		if ("mark_on".equals(event)) {
			markOn = true;
		} else if ("mark_off".equals(event) || "arrow".equals(event)) {
			markOn = false;
		} else {
			log(kind + " unknown event " + event);
			return;
		}
		log(kind + " " + event);
	}

	// ---------------------------------------------------------------- mouse

	private synchronized void mouse(String type, String key, double x, double y) {
		if ("move".equals(type)) {
			pointerX += x;
			pointerY += y;
			log(String.format(Locale.ROOT, "mouse move %.1f %.1f -> %.1f %.1f", x, y, pointerX, pointerY));
		} else if ("down".equals(type) || "up".equals(type)) {
			log(String.format(Locale.ROOT, "mouse %s %s at %.1f %.1f", type, key, pointerX, pointerY));
		} else {
			log("mouse unknown type " + type);
		}
	}

	// ---------------------------------------------------------------- upload (phone -> PC)

	private void upload(Session s, String request) throws IOException {
		final ServerSocket ss = new ServerSocket(0);
		dataSockets.add(ss);
		ss.setSoTimeout(DATA_TIMEOUT);
		daemon(new Runnable() {
			public void run() {
				receiveUploads(ss);
			}
		});
		JsonObject data = new JsonObject();
		data.addProperty("port", ss.getLocalPort());
		JsonObject r = new JsonObject();
		r.add("data", data);
		s.send(message((byte) 1, (short) 3, r.toString()));
		log("upload from " + s.ip + " on port " + ss.getLocalPort() + ": " + request);
	}

	private void receiveUploads(ServerSocket ss) {
		Socket sock = null;
		try {
			sock = ss.accept();
			dataSockets.add(sock);
			DataInputStream in = new DataInputStream(sock.getInputStream());
			File dir = uploadDir.getCanonicalFile();
			String prefix = dir.getPath().endsWith(File.separator) ? dir.getPath() : dir.getPath() + File.separator;
			byte[] head = new byte[12];
			while (readHead(in, head)) {
				TCPMsgProtocol h = new TCPMsgProtocol(head, 0);
				byte[] sub = new byte[TransUtils.bytes2short(h.getSub_len()) & 0xffff];
				in.readFully(sub);
				int dataLen = TransUtils.Bytes2Dec(h.getData_len());
				String fileName = str(parse(new String(sub, UTF8)), "file_name");
				File target = new File(dir, fileName).getCanonicalFile();
				if (!target.getPath().startsWith(prefix)) {
					copy(in, null, dataLen);
					log("upload refused " + fileName);
					continue;
				}
				target.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(target);
				try {
					copy(in, out, dataLen);
				} finally {
					out.close();
				}
				log("saved " + target.getPath());
			}
			log("upload finished");
		} catch (IOException e) {
			if (running) {
				log("upload failed: " + e.getMessage());
			}
		} finally {
			close(sock);
			close(ss);
		}
	}

	/** Reads a 12-byte head; false when the stream ends before its first byte. */
	private static boolean readHead(DataInputStream in, byte[] head) throws IOException {
		int first = in.read();
		if (first == -1) {
			return false;
		}
		head[0] = (byte) first;
		in.readFully(head, 1, head.length - 1);
		return true;
	}

	/** Moves exactly len bytes from in to out (out null: drops them). */
	private static void copy(InputStream in, OutputStream out, int len) throws IOException {
		byte[] buf = new byte[8192];
		while (len > 0) {
			int n = in.read(buf, 0, Math.min(len, buf.length));
			if (n == -1) {
				throw new EOFException("stream ended " + len + " bytes early");
			}
			if (out != null) {
				out.write(buf, 0, n);
			}
			len -= n;
		}
	}

	// ---------------------------------------------------------------- files to the phone

	/**
	 * Opens a data port and, on a thread, sends each file to the first connection as head + sub head
	 * + bytes, then waits for the phone to close. Returns the port.
	 */
	private int serveFiles(final List<File> files, final List<String> heads, final byte packageType,
			final short cmd, final String what) throws IOException {
		final ServerSocket ss = new ServerSocket(0);
		dataSockets.add(ss);
		ss.setSoTimeout(DATA_TIMEOUT);
		daemon(new Runnable() {
			public void run() {
				Socket sock = null;
				try {
					sock = ss.accept();
					dataSockets.add(sock);
					OutputStream out = sock.getOutputStream();
					for (int i = 0; i < files.size(); i++) {
						out.write(fileFrame(packageType, cmd, heads.get(i),
								Files.readAllBytes(files.get(i).toPath())));
						out.flush();
					}
					sock.shutdownOutput();
					sock.setSoTimeout(DATA_TIMEOUT);
					InputStream in = sock.getInputStream();
					while (in.read() != -1) {
						// the phone sends nothing here; wait for it to close
					}
					log(what + " sent " + files.size());
				} catch (IOException e) {
					if (running) {
						log(what + " failed: " + e.getMessage());
					}
				} finally {
					close(sock);
					close(ss);
				}
			}
		});
		return ss.getLocalPort();
	}

	private static byte[] message(byte packageType, short cmd, String json) {
		TCPMsgProtocol p = new TCPMsgProtocol();
		p.setPackage_type(packageType);
		p.setCmd_type(TransUtils.short2bytes(cmd));
		p.setData(json);
		return p.getBytes();
	}

	/** Head and sub head from the project class, the raw bytes after them, in one buffer. */
	private static byte[] fileFrame(byte packageType, short cmd, String subHead, byte[] data) {
		TCPMsgProtocol p = new TCPMsgProtocol();
		p.setPackage_type(packageType);
		p.setCmd_type(TransUtils.short2bytes(cmd));
		p.setSub_head_data(subHead);
		p.setData_len(TransUtils.int2bytes(data.length));
		byte[] head = p.getHeadBytes();
		byte[] all = Arrays.copyOf(head, head.length + data.length);
		System.arraycopy(data, 0, all, head.length, data.length);
		return all;
	}

	// ---------------------------------------------------------------- helpers

	/** Regular files of dir (images only when asked), in natural name order (2 before 10). */
	private static List<File> listFiles(File dir, boolean imagesOnly) {
		List<File> list = new ArrayList<File>();
		File[] all = dir.listFiles();
		if (all == null) {
			return list;
		}
		for (File f : all) {
			if (f.isFile() && (!imagesOnly || isImage(f.getName()))) {
				list.add(f);
			}
		}
		Collections.sort(list, NATURAL);
		return list;
	}

	private static boolean isImage(String fileName) {
		String lower = fileName.toLowerCase(Locale.ROOT);
		for (String ext : IMAGE_EXTS) {
			if (lower.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	private static final Comparator<File> NATURAL = new Comparator<File>() {
		public int compare(File a, File b) {
			String x = a.getName();
			String y = b.getName();
			int i = 0;
			int j = 0;
			while (i < x.length() && j < y.length()) {
				if (Character.isDigit(x.charAt(i)) && Character.isDigit(y.charAt(j))) {
					int si = i;
					int sj = j;
					while (i < x.length() && Character.isDigit(x.charAt(i))) {
						i++;
					}
					while (j < y.length() && Character.isDigit(y.charAt(j))) {
						j++;
					}
					int r = new java.math.BigInteger(x.substring(si, i))
							.compareTo(new java.math.BigInteger(y.substring(sj, j)));
					if (r != 0) {
						return r;
					}
				} else {
					if (x.charAt(i) != y.charAt(j)) {
						return x.charAt(i) - y.charAt(j);
					}
					i++;
					j++;
				}
			}
			int r = (x.length() - i) - (y.length() - j);
			return r != 0 ? r : x.compareTo(y);
		}
	};

	private static String baseName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	/** A non-negative id of a show or board folder, the same for every run on that folder. */
	private static int folderId(File dir) throws IOException {
		return dir.getCanonicalPath().hashCode() & 0x7fffffff;
	}

	private String buildQrText() throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean local = InetAddress.getByName(broadcast).isLoopbackAddress();
		List<String> loopback = new ArrayList<String>();
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		while (nis != null && nis.hasMoreElements()) {
			NetworkInterface ni = nis.nextElement();
			if (!ni.isUp()) {
				continue;
			}
			Enumeration<InetAddress> addrs = ni.getInetAddresses();
			while (addrs.hasMoreElements()) {
				InetAddress a = addrs.nextElement();
				if (a instanceof Inet4Address) {
					if (a.isLoopbackAddress()) {
						loopback.add(a.getHostAddress());
					} else if (!local) {
						sb.append(a.getHostAddress()).append(':');
					}
				}
			}
		}
		if (!loopback.contains("127.0.0.1")) {
			loopback.add("127.0.0.1");
		}
		for (String a : loopback) {
			sb.append(a).append(':');
		}
		return sb.append(tcp.getLocalPort()).append(':').append(token).toString();
	}

	private static String localHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			String env = System.getenv("HOSTNAME");
			return env != null ? env : InetAddress.getLoopbackAddress().getHostName();
		}
	}

	private static JsonObject parse(String json) {
		return JsonParser.parseString(json).getAsJsonObject();
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static Number num(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? Integer.valueOf(0) : e.getAsNumber();
	}

	private void log(String line) {
		System.out.println(line);
		System.out.flush();
		synchronized (events) {
			events.add(line);
			events.notifyAll();
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "pcserver");
		t.setDaemon(true);
		t.start();
	}

	private static void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Usage: PcServer NAME PASSWORD TOKEN SLIDES_DIR WHITEBOARD_DIR UPLOAD_DIR PUSH_DIR BROADCAST;
	 * then stdin commands down, push, name, quit.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 8) {
			System.err.println("usage: java pcserver.PcServer NAME PASSWORD TOKEN SLIDES_DIR"
					+ " WHITEBOARD_DIR UPLOAD_DIR PUSH_DIR BROADCAST_ADDRESS");
			System.exit(2);
		}
		PcServer server = new PcServer(args[0], args[1], args[2], args[3], args[4], args[5], args[6],
				args[7]);
		server.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			line = line.trim();
			if (line.equals("down")) {
				server.down();
			} else if (line.equals("push")) {
				server.push();
			} else if (line.equals("name")) {
				server.name();
			} else if (line.equals("quit")) {
				server.stop();
				return;
			} else if (line.length() > 0) {
				System.out.println("commands: down, push, name, quit");
			}
		}
		// stdin closed (e.g. started in the background): keep serving until killed
		Thread.currentThread().join();
	}
}
