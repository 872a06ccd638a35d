/*
 * Runs sharing end to end through the app's activities under Robolectric. The test moves the radio
 * with Radio and plays the other phone with a Peer on the real UDP port and file port. It reads
 * results from views, notifications, toasts, the share folder and the process's open files. Most
 * tests first call join, which opens the share screen, connects to the share network and swaps
 * online announcements so Bob has a badge. Outgoing files are chosen through the tab lists and
 * pulled with Peer.fetch, incoming ones are pushed by receive, and waits on app threads go through
 * host.waitFor with a deadline.
 */
package cn.com.brasarix.multiscreen;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.brasarix.multiscreen.activity.CreateHotspotActivity;
import cn.com.brasarix.multiscreen.activity.MainActivity;
import cn.com.brasarix.multiscreen.activity.ShareTabActivity;
import cn.com.brasarix.multiscreen.control.FlashService;
import cn.com.brasarix.multiscreen.phone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone-to-phone sharing, from the app's own screens: this phone is Alice on the
 * share network JLMS-Qm9i ("Bob" in Base64), the test plays the radio (Radio) and the other phone,
 * Bob (Peer, on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private static final String NET = "JLMS-Qm9i";
	/**
	 * Index of the history tab among the TabWidget's indicators.
	 */
	private static final int HISTORY = 4;
	private Host host;
	private Radio radio;
	private Peer peer;
	private ShareTabActivity share;
	/**
	 * Files the app should write into the share folder, deleted after each test; receive also
	 * checks the newest one to know when a push has landed.
	 */
	private final List<File> received = new ArrayList<File>();

	@Before
	public void start() throws IOException {
		host = new Host();
		radio = new Radio(host.app);
		peer = new Peer();
		MediaHost.install();
		// The nickname the app announces, which is why the peer expects online:Alice.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("nickname", "Alice").commit();
	}

	/** The user opens the share screen from the home screen. */
	private void openShare() {
		host.open(MainActivity.class, new Intent(host.app, MainActivity.class)).findViewById(R.id.btn_share).performClick();
		host.pump();
		// The share screen is the last ShareTabActivity started by the click, once the looper has
		// been pumped.
		share = host.last(ShareTabActivity.class);
	}

	@After
	public void closeShare() {
		host.close();
		// Closing the peer frees UDP port 44189 for the next test's Peer.
		peer.close();
		for (File f : received) {
			f.delete();
		}
	}

	@Test
	public void chosenFilesGoToThePeerFromEachTab_orFirstToTheNetworkScreen() throws Exception {
		// Each file has a different size, and Peer.bytes is seeded by size, so each fetched file
		// can be told apart.
		byte[] photo = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/p.jpg", 3000);
		byte[] song = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/s.mp3", 4000);
		byte[] clip = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/v.mp4", 5000);
		byte[] doc = file("Documents/d.txt", 6000);
		openShare();
		tab(3);
		tap(R.id.file_listview, R.id.foldername, "Documents");
		tap(R.id.file_listview, R.id.musicname, "d.txt");
		// Sending before joining opens the network screen instead, and no sendfile is broadcast
		// within 300 ms.
		send();
		assertNotNull(host.last(CreateHotspotActivity.class));
		assertNull(peer.hear("sendfile", 300));
		share.findViewById(R.id.cancel).performClick();
		join();

		AbsListView grid = openPhotoFolder();
		// Item 1, because item 0 of the opened folder is the up entry.
		click(grid, 1);
		assertArrayEquals(photo, sendAndFetch("p.jpg"));
		tab(1);
		tap(R.id.local_music_list, R.id.foldername, "Music");
		tap(R.id.local_music_list, R.id.musicname, "s.mp3");
		assertArrayEquals(song, sendAndFetch("s.mp3"));
		tab(2);
		tap(R.id.jievideolistfile, R.id.musicname, "v.mp4");
		assertArrayEquals(clip, sendAndFetch("v.mp4"));
		// The list still shows the Documents folder from the first selection, so only the file row
		// is tapped.
		tab(3);
		tap(R.id.file_listview, R.id.musicname, "d.txt");
		assertArrayEquals(doc, sendAndFetch("d.txt"));
	}

	/** On the photo tab, opens its one folder; the grid then holds the "up" item and the photo. */
	private AbsListView openPhotoFolder() {
		tab(0);
		AbsListView grid = (AbsListView) share.findViewById(R.id.dirlist);
		// One child is the single photo folder; after the click, two children mean the up item and
		// the photo are laid out.
		host.waitFor("photo folder", 3000, () -> grid.getChildCount() == 1);
		click(grid, 0);
		host.waitFor("photos", 3000, () -> grid.getChildCount() == 2);
		return grid;
	}

	/** Opening the photo folders and a folder leaves no loader thread behind. */
	@Test
	public void photoFoldersLeaveNoThreadRunning() throws Exception {
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/p.jpg", 3000);
		openShare();
		openPhotoFolder();
		// Any live thread with a stack frame from a class whose name contains FragmentPage1 counts
		// as a leftover loader.
		host.waitFor("the loader threads to end", 3000, () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(t -> Arrays.stream(t).anyMatch(f -> f.getClassName().contains("FragmentPage1"))));
	}

	@Test
	public void searchListsOnlyShareNetworks_aRowJoins_andClosingResetsTheScreen() throws Exception {
		openShare();
		share.findViewById(R.id.btn_create).performClick();
		host.pump();
		CreateHotspotActivity search = host.last(CreateHotspotActivity.class);
		// Only the network with the share prefix is listed, under the name it carries, Bob.
		radio.scan("HomeNet", NET, "Office-5G");
		host.pump();
		ListView nets = (ListView) search.findViewById(R.id.wt_list_wt_main);
		assertEquals(Arrays.asList("Bob"), texts(nets, R.id.name_text_wtitem));
		nets.getChildAt(0).performClick();
		// The row click enables a network, whose saved configuration must hold the share SSID in
		// quotes and the share key.
		int netId = shadowOf(radio.wifi).getLastEnabledNetwork().first;
		assertEquals("\"" + NET + "\"", shadowOf(radio.wifi).getWifiConfiguration(netId).SSID);
		assertEquals("\"jlmspass\"", shadowOf(radio.wifi).getWifiConfiguration(netId).preSharedKey);

		radio.connect("\"" + NET + "\"", Radio.ip(192, 168, 43, 2), Radio.ip(192, 168, 43, 1));
		host.pump();
		assertTrue(search.isFinishing());
		assertEquals(View.GONE, share.findViewById(R.id.btn_create).getVisibility());
		assertEquals(View.VISIBLE, share.findViewById(R.id.btn_flash_close).getVisibility());
		// Joining makes the app announce itself and then ask others to announce; hear accepts the
		// two in either arrival order.
		assertEquals("online:Alice", peer.hear("online:", 3000));
		assertEquals("request_online", peer.hear("request_online", 3000));
		peer.say("online:Bob");
		host.waitFor("Bob's badge", 3000, () -> badges().equals(Arrays.asList("Bob")));

		share.findViewById(R.id.btn_flash_close).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.pump();
		assertEquals(Collections.emptyList(), badges());
		assertEquals(View.VISIBLE, share.findViewById(R.id.btn_create).getVisibility());
		assertEquals(View.INVISIBLE, share.findViewById(R.id.btn_flash_close).getVisibility());
		// Leaving also switches Wi-Fi off.
		assertFalse(radio.wifi.isWifiEnabled());
	}

	/** The host has no hidden setWifiApEnabled: the hotspot is configured, never comes up, and the screen says so after 30 s. */
	@Test
	public void creatingAHotspotWithoutTheHiddenCallReportsFailure() {
		openShare();
		share.findViewById(R.id.btn_create).performClick();
		host.pump();
		CreateHotspotActivity hot = host.last(CreateHotspotActivity.class);
		// The app first asks to switch Wi-Fi off, as the dialog text shows.
		hot.findViewById(R.id.create_btn_wt_main).performClick();
		assertEquals(hot.getString(R.string.close_wifi_prompt), text(hot.findViewById(R.id.content_text_wtdialog)));
		hot.findViewById(R.id.confirm_btn_wtdialog).performClick();
		TextView prompt = (TextView) hot.findViewById(R.id.prompt_ap_text_wt_main);
		assertEquals(hot.getString(R.string.creating_ap), text(prompt));
		// Wi-Fi is off and the access point configuration is stored, yet nothing reports the
		// access point as up.
		assertFalse(radio.wifi.isWifiEnabled());
		assertEquals("JLMS-QWxpY2U=", radio.wifi.getWifiApConfiguration().SSID);
		// 40 s leaves room past the point at which the screen gives up.
		host.waitFor("the creation result", 40000, () -> !text(prompt).equals(hot.getString(R.string.creating_ap)));
		assertEquals(hot.getString(R.string.create_ap_fail), text(prompt));
	}

	@Test
	public void badgesComeWithOnlineAndGoWithOffline_aStrangerChangesNothing() throws Exception {
		join();
		peer.say("online:Bob");
		// request_online makes the app answer with online:Alice; join already consumed the first
		// announcement, so the one heard next is the answer.
		peer.say("request_online");
		assertEquals("online:Alice", peer.hear("online:", 3000));
		host.pass(200);
		assertEquals(Arrays.asList("Bob"), badges());

		// A second loopback address stands for a phone that never announced itself; it broadcasts
		// and also listens on the file port to catch any fetch.
		DatagramSocket stranger = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
		ServerSocket strangerFiles = new ServerSocket(44190, 1, InetAddress.getByName("127.0.0.2"));
		// One second without a connection is taken to show that the stranger's sendfile started
		// nothing.
		strangerFiles.setSoTimeout(1000);
		for (String text : new String[] { "sendfile", "offline" }) {
			byte[] b = text.getBytes("UTF-8");
			// Sent to the share port as Peer.say does, but from 127.0.0.2.
			stranger.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.255.255.255"), 44189));
		}
		try {
			strangerFiles.accept();
			fail("the phone fetched files from a peer it never heard of");
		} catch (SocketTimeoutException e) {
			// nothing was fetched
		}
		stranger.close();
		strangerFiles.close();
		host.pump();
		// The stranger's offline left Bob's badge in place.
		assertEquals(Arrays.asList("Bob"), badges());

		peer.say("offline");
		host.waitFor("Bob's badge to go", 3000, () -> badges().isEmpty());
		peer.say("online:Bob");
		host.waitFor("Bob's badge again", 3000, () -> badges().equals(Arrays.asList("Bob")));
		host.stop(FlashService.class);
		// Stopping the service makes the app broadcast offline.
		assertEquals("offline", peer.hear("offline", 3000));
	}

	@Test
	public void aPeersFileArrivesWholeInTheShareFolder_withProgressNotification() throws Exception {
		join();
		// 6 << 20 = 6291456 bytes, so the pause after the first half, 3145728 bytes, falls past
		// the roughly 2 MB at which the notification appears.
		byte[] data = Peer.bytes(6 << 20);
		NotificationManager notes = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		receive("big.bin", data, () -> {
			awaitProgressNotification();
			// The notification's custom view is inflated so its text can be read.
			View body = shadowOf(notes).getAllNotifications().get(0).contentView.apply(host.app, null);
			assertEquals("Receiving big.bin", ((TextView) body.findViewById(R.id.textView2)).getText().toString());
		});
		assertArrayEquals(data, Files.readAllBytes(received.get(0).toPath()));
		host.waitFor("the end toast", 3000, () -> host.app.getString(R.string.file_recv_complete)
				.equals(ShadowToast.getTextOfLatestToast()));
		// The notification is removed once the file is complete.
		assertEquals(0, shadowOf(notes).getAllNotifications().size());
	}

	@Test
	public void historyTabListsBothDirectionsWithProgress() throws Exception {
		file("Documents/d.txt", 3000);
		openShare();
		join();
		receive("in.bin", Peer.bytes(6 << 20), () -> {
			awaitProgressNotification();
			tab(HISTORY);
			List<String> rows = history();
			assertEquals(1, rows.size());
			// The number after the last space is the progress bar's value.
			int progress = Integer.parseInt(rows.get(0).replaceAll(".* ", ""));
			assertTrue(rows.get(0), rows.get(0).startsWith("From Bob in.bin ") && progress > 0 && progress < 100);
		});
		tab(3);
		tap(R.id.file_listview, R.id.foldername, "Documents");
		tap(R.id.file_listview, R.id.musicname, "d.txt");
		sendAndFetch("d.txt");
		host.pass(200);
		tab(HISTORY);
		// Both rows read 100 once each transfer has ended, listed in the adapter's order.
		assertEquals(Arrays.asList("To Bob d.txt 100", "From Bob in.bin 100"), history());
	}

	/** The share screen is open and the radio joins the share network; Alice announces herself and Bob answers. */
	private void join() throws IOException {
		// Lets tests that opened the screen themselves call join without reopening it.
		if (share == null) {
			openShare();
		}
		radio.connect("\"" + NET + "\"", Radio.ip(192, 168, 43, 2), Radio.ip(192, 168, 43, 1));
		host.pump();
		assertEquals("online:Alice", peer.hear("online:", 3000));
		peer.say("online:Bob");
		host.waitFor("Bob's badge", 3000, () -> badges().equals(Arrays.asList("Bob")));
	}

	/** Bob pushes one file; the app connects to him after his "sendfile"; pause runs mid-file. */
	private void receive(String name, byte[] data, Runnable pause) throws IOException {
		receive(new String[] { name }, new byte[][] { data }, pause);
	}

	/** Bob pushes the files in one session; pause runs in the middle of each. */
	private void receive(String[] names, byte[][] data, Runnable pause) throws IOException {
		ServerSocket server = new ServerSocket();
		// Reuse lets port 44190 be bound again while an earlier test's sockets may still linger in
		// TIME_WAIT.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(Peer.IP, 44190));
		// The server is bound before sendfile is said, so the app's connection finds a listener.
		peer.say("sendfile");
		Socket s = Peer.accept(server);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		for (int i = 0; i < names.length; i++) {
			// Recorded before sending, so the file is deleted after the test even if the push
			// fails midway.
			received.add(new File("/mnt/sdcard/JLMS/" + names[i]));
			Peer.send(out, names[i], data[i], pause);
		}
		out.writeUTF("game over");
		out.flush();
		// The push counts as landed when the last file reaches its full length; 200 ms more lets
		// the app handle the session's end before the sockets close.
		int last = data[data.length - 1].length;
		host.waitFor(names[names.length - 1], 10000, () -> received.get(received.size() - 1).length() == last);
		host.pass(200);
		s.close();
		server.close();
	}

	/** Two files in one session arrive whole, and the app holds neither open once the session ends. */
	@Test
	public void eachFileOfASessionIsClosed() throws Exception {
		join();
		byte[][] data = { Peer.bytes(3000), Peer.bytes(4000) };
		// An empty pause, as only whole files and closing matter here.
		receive(new String[] { "a.bin", "b.bin" }, data, () -> {});
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(data[i], Files.readAllBytes(received.get(i).toPath()));
		}
		// Waits until the last file's path leaves the open list, then the first must be gone as
		// well.
		host.waitFor("the session's end", 3000, () -> !open().contains(received.get(1).getPath()));
		assertFalse(open().contains(received.get(0).getPath()));
	}

	/** The files this JVM holds open. */
	private static String open() {
		StringBuilder paths = new StringBuilder();
		// Each entry of /proc/self/fd is a link to what a descriptor refers to, so this works only
		// on Linux.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				paths.append(Files.readSymbolicLink(fd.toPath())).append('\n');
			} catch (IOException gone) {
				// closed while listed
			}
		}
		return paths.toString();
	}

	/** The notification shows from the second progress step (about 2 MB in). */
	private void awaitProgressNotification() {
		NotificationManager notes = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits up to 5 s, since the notification comes only once enough bytes have arrived.
		host.waitFor("a progress notification", 5000, () -> shadowOf(notes).getAllNotifications().size() == 1);
	}

	/** Taps Send on the selection bar; Bob hears "sendfile", fetches, and gets exactly this one file. */
	private byte[] sendAndFetch(String name) throws IOException {
		send();
		assertEquals("sendfile", peer.hear("sendfile", 3000));
		List<String> names = new ArrayList<String>();
		byte[] got = null;
		// names collects every file in the session, so an extra file makes the next check fail.
		for (java.util.Map.Entry<String, byte[]> e : Peer.fetch("127.0.0.1").entrySet()) {
			names.add(e.getKey());
			got = e.getValue();
		}
		assertEquals(Arrays.asList(name), names);
		return got;
	}

	private void send() {
		share.findViewById(R.id.multi_transfer).performClick();
		host.pump();
	}

	private void tab(int i) {
		((TabHost) share.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(i).performClick();
		host.pass(200);
	}

	/** Taps the row of list whose text view textId reads text. */
	private void tap(int list, int textId, String text) {
		AbsListView l = (AbsListView) share.findViewById(list);
		host.waitFor("row " + text, 3000, () -> texts(l, textId).contains(text));
		// Child index plus the first visible position gives the adapter position; with first
		// visible 3 and the row at child 2, position 5 is clicked.
		click(l, texts(l, textId).indexOf(text) + l.getFirstVisiblePosition());
	}

	private void click(AbsListView l, int pos) {
		// Turns the position back into a child index, so only rows that are laid out can be
		// clicked.
		l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
		host.pump();
	}

	private static List<String> texts(AbsListView l, int textId) {
		List<String> texts = new ArrayList<String>();
		// Reads only the laid-out children, not the whole adapter.
		for (int i = 0; i < l.getChildCount(); i++) {
			texts.add(text(l.getChildAt(i).findViewById(textId)));
		}
		return texts;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private List<String> badges() {
		ViewGroup g = (ViewGroup) share.findViewById(R.id.layout_addview);
		List<String> names = new ArrayList<String>();
		// Starts at 1: the layout's first child is not counted as a badge.
		for (int i = 1; i < g.getChildCount(); i++) {
			names.add(text(g.getChildAt(i)));
		}
		return names;
	}

	/** Each row of the history tab as "direction name progress". */
	private List<String> history() {
		ListView l = (ListView) share.findViewById(R.id.transform_listview);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Rows are built straight from the adapter, so rows that are off screen are counted
			// too.
			View r = l.getAdapter().getView(i, null, l);
			rows.add(text(r.findViewById(R.id.history_item_send_to_who_tv)) + " "
					+ text(r.findViewById(R.id.history_item_file_name_tv)) + " "
					+ ((ProgressBar) r.findViewById(R.id.history_progressbar_normal)).getProgress());
		}
		return rows;
	}

	/** A file of n bytes in external storage, also a media row of the given table. */
	private byte[] media(Uri table, String path, int n) throws IOException {
		byte[] data = file(path, n);
		File f = new File(Environment.getExternalStorageDirectory(), path);
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("_display_name", f.getName());
		// Every table gets the same bucket values, so all media fall into one folder.
		v.put("parent", 1);
		v.put("bucket_id", "1");
		v.put("bucket_display_name", "Camera");
		v.put("_size", n);
		host.app.getContentResolver().insert(table, v);
		return data;
	}

	private static byte[] file(String path, int n) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		// Parent folders are created so nested paths such as Documents/d.txt can be written.
		f.getParentFile().mkdirs();
		byte[] data = Peer.bytes(n);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return data;
	}
}
