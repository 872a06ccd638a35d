/*
 * Checks the share threads directly, without any screen: FlashUser's queue, a sender and a
 * receiver joined by a real loopback socket, Server refusing an unannounced address, and the
 * receiver refusing a path outside the share folder. Threads post to a Handler on the main looper
 * that only records copies. host.pump() runs those copies after the threads end. Each test gets a
 * fresh history database, and files written under SHARED are listed in made so they are deleted
 * afterwards.
 */
package cn.com.brasarix.multiscreen;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.brasarix.multiscreen.bean.FlashUser;
import cn.com.brasarix.multiscreen.db.DaoMaster;
import cn.com.brasarix.multiscreen.db.History;
import cn.com.brasarix.multiscreen.db.HistoryDao;
import cn.com.brasarix.multiscreen.thread.ClientInputThread;
import cn.com.brasarix.multiscreen.thread.OutputThread;
import cn.com.brasarix.multiscreen.thread.OutputThreadMap;
import cn.com.brasarix.multiscreen.thread.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The rules phone-to-phone sharing rests on: a peer's file queue and id, the framing of a session
 * between OutputThread and ClientInputThread (name, length, bytes, progress, "game over"), a peer
 * that was never announced, and a received name that leaves the share folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {
	private static final File SHARED = new File("/mnt/sdcard/JLMS");
	private final Host host = new Host();
	private final List<Message> messages = new ArrayList<Message>();
	/**
	 * Runs only when the main looper is pumped, so messages from worker threads wait in its queue
	 * until host.pump().
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A copy is kept because the looper recycles a message once handleMessage returns,
			// clearing what, obj and arg1.
			messages.add(Message.obtain(msg));
		}
	};
	private DaoMaster.DevOpenHelper db;
	private HistoryDao history;
	private final List<File> made = new ArrayList<File>();

	@Before
	public void openHistory() {
		db = new DaoMaster.DevOpenHelper(host.app, "history.db", null);
		history = new DaoMaster(db.getWritableDatabase()).newSession().getHistoryDao();
	}

	@After
	public void removeFiles() {
		db.close();
		for (File f : made) {
			f.delete();
		}
	}

	@Test
	public void queueIsFirstInFirstOutWithDuplicates_andIdIsTheAddressesLastNumber() {
		FlashUser user = new FlashUser();
		user.setIp("192.168.43.23");
		user.addToQueue(new ArrayList<String>(Arrays.asList("a", "b", "a")));
		user.addToQueue(new ArrayList<String>(Arrays.asList("c")));
		List<String> pulled = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			pulled.add(user.pullFirst());
		}
		// Duplicates stay, and order holds across both addToQueue calls; the fifth pull, on an
		// empty queue, gives an empty string rather than null.
		assertEquals(Arrays.asList("a", "b", "a", "c", ""), pulled);
		assertEquals(23, user.getId());
	}

	/**
	 * Sender and receiver as Server and Client join them: each file arrives whole, an empty one
	 * too, progress every 513 reads of 2048 bytes and at the end, "game over" ends both sides.
	 */
	@Test
	public void aSessionCarriesEachFileWhole_withProgress_untilGameOver() throws Exception {
		// 600 * 2048 + 1000 = 1229800 bytes, which is 601 reads of up to 2048 bytes, enough to
		// pass read 513 once.
		File big = local("big.bin", 600 * 2048 + 1000);
		File empty = local("empty.txt", 0);
		made.add(new File(SHARED, "big.bin"));
		made.add(new File(SHARED, "empty.txt"));
		FlashUser bob = user("127.0.0.1", "Bob", big.getPath(), empty.getPath());
		// Backlog of one, on loopback; alice connects first, and the accept at the next step hands
		// the server side to OutputThread.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		FlashUser alice = user("127.0.0.1", "Alice");
		alice.setReceiveSocket(new Socket("127.0.0.1", server.getLocalPort()));
		OutputThread out = new OutputThread(server.accept(), OutputThreadMap.getInstance(), bob, handler, history);
		ClientInputThread in = new ClientInputThread(alice, handler, history);
		out.start();
		in.start();
		// Bounded joins, so a stuck thread fails the assertions instead of hanging the test.
		out.join(10000);
		in.join(10000);
		server.close();
		// Handler messages are delivered only here, after both threads have finished.
		host.pump();

		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(SHARED, "big.bin").toPath()));
		assertEquals(0, new File(SHARED, "empty.txt").length());
		assertNull(alice.getReceiveSocket());
		// 85 is 513 * 2048 * 100 / 1229800 = 85.4, truncated; the string fixes both the kinds and
		// the order in which they were handled.
		assertEquals("[1002 big.bin, 1001, 1000 big.bin 85, 1000 big.bin 100, 1002 empty.txt, 1001, 1003]",
				messages(1000, 1001, 1002, 1003).toString());
		List<String> received = messages(1004, 1007);
		assertEquals("1004 big.bin 100", received.get(received.size() - 3));
		assertEquals(Arrays.asList("1007", "1007"), received.subList(received.size() - 2, received.size()));
		List<String> rows = new ArrayList<String>();
		for (History h : history.loadAll()) {
			rows.add(h.getDirection() + " " + h.getUserName() + " " + h.getFileName() + " " + h.getCurrentBytes() + "/" + h.getTotalBytes());
		}
		// Sorted because the two threads insert rows in no fixed order; direction 0 rows carry the
		// sender's user, Bob, and 1 rows the receiver's, Alice.
		Collections.sort(rows);
		assertEquals(Arrays.asList("0 Bob big.bin 1229800/1229800", "0 Bob empty.txt 0/0",
				"1 Alice big.bin 1229800/1229800", "1 Alice empty.txt 0/0"), rows);
	}

	/** The file server gives nothing to an address no "online" came from, and keeps the files queued. */
	@Test
	public void aPeerNeverAnnouncedGetsNothing() throws Exception {
		HashMap<String, FlashUser> users = new HashMap<String, FlashUser>();
		users.put("127.0.0.1", user("127.0.0.1", "Bob", local("a.txt", 100).getPath()));
		Server server = new Server(users, handler, history);
		server.start();
		Socket stranger = null;
		// Retries every 20 ms for up to 3 s, since the server thread may not be listening yet; the
		// last connect failure is rethrown once the deadline passes.
		for (long end = System.currentTimeMillis() + 3000; stranger == null; Thread.sleep(20)) {
			Socket s = new Socket();
			s.bind(new InetSocketAddress("127.0.0.2", 0));
			try {
				s.connect(new InetSocketAddress("127.0.0.1", 44190));
				stranger = s;
			} catch (IOException e) {
				s.close();
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
		stranger.setSoTimeout(3000);
		try {
			// EOFException means the server closed without writing a frame; holding the socket
			// open instead ends in SocketTimeoutException after 3 s, failing the test.
			new DataInputStream(stranger.getInputStream()).readUTF();
			fail("a stranger was sent a file");
		} catch (EOFException e) {
			// closed without a word
		}
		server.quit();
		// Still one entry: turning the stranger away must not pull from Bob's queue.
		assertEquals(1, users.get("127.0.0.1").getFileQueue().size());
	}

	/** A name that resolves outside /mnt/sdcard/JLMS ends the session before anything is written. */
	@Test
	public void aNameLeavingTheShareFolderIsRefused() throws Exception {
		// Where "../escape.txt" resolved against SHARED would land.
		File outside = new File(SHARED.getParentFile(), "escape.txt");
		made.add(outside);
		made.add(new File(SHARED, "next.txt"));
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		FlashUser alice = user("127.0.0.1", "Alice");
		alice.setReceiveSocket(new Socket("127.0.0.1", server.getLocalPort()));
		ClientInputThread in = new ClientInputThread(alice, handler, history);
		in.start();
		// one write, so the session is sent whole before the receiver drops it
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(server.accept().getOutputStream()));
		for (String name : new String[] { "../escape.txt", "next.txt" }) {
			out.writeUTF(name);
			out.writeLong(3);
			out.write(new byte[] { 1, 2, 3 });
		}
		out.flush();
		in.join(5000);
		server.close();
		assertFalse(outside.exists());
		// next.txt is absent too: the receiver stops at the first bad name instead of going on to
		// the next frame.
		assertFalse(new File(SHARED, "next.txt").exists());
		assertEquals(0, history.count());
		assertNull(alice.getReceiveSocket());
	}

	private static FlashUser user(String ip, String name, String... queue) {
		FlashUser user = new FlashUser();
		user.setIp(ip);
		user.setName(name);
		user.addToQueue(new ArrayList<String>(Arrays.asList(queue)));
		return user;
	}

	private File local(String name, int n) throws IOException {
		// Source files live in the app's files directory, outside SHARED, with Peer.bytes content,
		// so the size alone fixes them.
		File f = new File(host.app.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(Peer.bytes(n));
		out.close();
		return f;
	}

	/** The handled messages of these kinds: "what [name] [progress]". */
	private List<String> messages(int... whats) {
		List<String> list = new ArrayList<String>();
		for (Message m : messages) {
			for (int what : whats) {
				if (m.what == what) {
					// For example, what 1000 with obj "big.bin" and arg1 85 gives "1000 big.bin
					// 85"; arg1 is shown only for 1000 and 1004, and the list follows handling
					// order, not the order of whats.
					list.add((what + (m.obj instanceof String ? " " + m.obj : "")
							+ (what == 1000 || what == 1004 ? " " + m.arg1 : "")));
				}
			}
		}
		return list;
	}
}
