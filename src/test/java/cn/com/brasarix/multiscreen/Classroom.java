/*
 * Base of the end-to-end tests. Before each test it starts the PcServer and prepares the phone
 * side, and after each test it stops both. Its helpers drive screens through Host, build the PC's
 * TCP frames, and wait on server events, toasts and text. Every helper that waits also pumps the
 * main looper, so the app's posted work runs while the PC's threads answer.
 */
package cn.com.brasarix.multiscreen;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.brasarix.multiscreen.activity.LoginActivity;
import cn.com.brasarix.multiscreen.activity.MainActivity;
import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.bean.TCPMsgProtocol;
import cn.com.brasarix.multiscreen.control.MyService;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.util.TransUtils;

import com.mining.app.zxing.scan.MipcaActivityCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import pcserver.PcServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The classroom setting: the PC stand-in runs in this JVM on temporary folders and broadcasts
 * to 127.255.255.255, the phone's "broadcast_address" points there, its sdcard is mounted, its
 * Wi-Fi is the namespace's wlan0 and MyService is created; login() takes the app's own way from the login list to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Classroom {
	/**
	 * The PC broadcasts to this loopback broadcast address and the phone's preference names it
	 * too, so discovery stays on this machine.
	 */
	static final String BROADCAST = "127.255.255.255";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A new Host for each test, so the app's statics are cleared before each setup.
	 */
	Host host;
	PcServer pc;
	File slides, board, uploads, push;

	@Before
	public void startPc() throws Exception {
		host = new Host();
		slides = tmp.newFolder("Lesson");
		board = tmp.newFolder("Board");
		uploads = tmp.newFolder("uploads");
		push = tmp.newFolder("push");
		// login() presents the password "secret" and scan() the token "tok42"; a test that changes
		// either one expects a refusal.
		pc = new PcServer("Room 101", "secret", "tok42", slides.getPath(), board.getPath(), uploads.getPath(),
				push.getPath(), BROADCAST);
		pc.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Written after the Host exists, since host.app is the context; the server's login and
		// name events report this nickname.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("broadcast_address", BROADCAST)
				.putString("nickname", "Teacher Li").commit();
		// on the Wi-Fi of the test namespace: wlan0 192.168.43.2/24
		DhcpInfo wifi = new DhcpInfo();
		wifi.ipAddress = 0x022ba8c0;
		wifi.netmask = 0x00ffffff;
		// Calling host.service here creates MyService before any screen opens and registers its
		// binder, so later binds reach this instance.
		shadowOf((WifiManager) host.service(MyService.class).getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(wifi);
	}

	@After
	public void stopPc() {
		host.stop();
		pc.stop();
	}

	MyApp app() {
		return (MyApp) host.app;
	}

	/** Opens the login screen, taps the first-run tip away and refreshes; the server's row is first. */
	LoginActivity loginList() {
		LoginActivity login = host.open(LoginActivity.class, null);
		// Once the screen is set up, the latest dialog is the first-run tip; clicking its layout
		// closes it before the refresh.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_layout).performClick();
		login.findViewById(R.id.btn_refresh).performClick();
		final ListView list = (ListView) login.findViewById(R.id.list_server);
		// Waits only for the first row; tests that need the blank rows wait again.
		host.waitFor("the server in the list", 5000, () -> list.getCount() > 0);
		return login;
	}

	/** Taps row 0 of the login list. */
	void tapServer(LoginActivity login) {
		shadowOf((ListView) login.findViewById(R.id.list_server)).performItemClick(0);
		host.pump();
	}

	/** Logs in with the password as the app's user does and returns the home screen it opens. */
	MainActivity login() {
		LoginActivity login = loginList();
		// Because the password is stored first, the tap logs in without the password dialog.
		login.getSharedPreferences("pwd.xml", 0).edit().putString("pwd", "secret").commit();
		tapServer(login);
		host.waitFor("home after login", 5000, () -> host.last(MainActivity.class) != null);
		return host.last(MainActivity.class);
	}

	/** Opens a home screen button's screen. */
	<T extends Activity> T open(MainActivity home, int button, Class<T> cls) {
		home.findViewById(button).performClick();
		host.pump();
		return host.last(cls);
	}

	/** Taps the button that opens the scanner, types the PC's code there and returns with OK. */
	void scan(Activity caller, int button) {
		// Uses the PC's own code, which holds its token, so the login succeeds; the overload below
		// takes any code, written as ip:port:token.
		scan(caller, button, pc.getQrText());
	}

	void scan(Activity caller, int button, String code) {
		caller.findViewById(button).performClick();
		// Runs the recorded startActivity, so the scanner exists before host.last looks for it.
		host.pump();
		MipcaActivityCapture scanner = host.last(MipcaActivityCapture.class);
		((EditText) scanner.findViewById(R.id.contents_text_view)).setText(code);
		scanner.findViewById(R.id.return_scan_result).performClick();
		// Hands the scanner's result to the caller's onActivityResult, as the system would; the
		// caller acts on the code from there.
		host.result(caller, scanner);
		host.pump();
	}

	/** A frame of the PC's TCP protocol, made with the app's own class. */
	static byte[] message(int packageType, int cmd, String json) {
		TCPMsgProtocol m = new TCPMsgProtocol();
		m.setPackage_type((byte) packageType);
		// cmd travels as two bytes from short2bytes; for example, message(1, 0,
		// "{\"ret_code\":0}") is the answer that accepts a token login.
		m.setCmd_type(TransUtils.short2bytes((short) cmd));
		m.setData(json);
		return m.getBytes();
	}

	/** Waits at most 5 s for the phone to connect; small writes to it go out at once. */
	static Socket accept(ServerSocket server) throws Exception {
		// If no connection comes within 5 s, accept throws SocketTimeoutException and the test
		// fails.
		server.setSoTimeout(5000);
		Socket s = server.accept();
		// With Nagle's delay off, each small write leaves as its own segment, which the 5-byte
		// splitting relies on.
		s.setTcpNoDelay(true);
		return s;
	}

	/** The "FAILURE" broadcasts that MyService sent for refused or failed logins. */
	long failures() {
		// Counts every broadcast recorded during the test, so the count only grows: one refusal
		// gives 1, and a second failure gives 2.
		return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "FAILURE".equals(i.getAction())).count();
	}

	void waitEvent(String prefix) throws InterruptedException {
		// Pumps between 20 ms waits so the app's main-thread work runs while the server records
		// its event; gives up after 5 s.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
			host.pump();
			if (pc.awaitEvent(prefix, 20) != null) {
				return;
			}
		}
		throw new AssertionError("no server event " + prefix + " in " + pc.getEvents());
	}

	void waitText(final View v, final String text) {
		// Compares the displayed text as a String, pumping until it matches or 5 s pass.
		host.waitFor(text, 5000, () -> text.equals(((TextView) v).getText().toString()));
	}

	void assertToast(int res) {
		// Only the latest toast is checked, so a later toast hides an earlier one.
		assertEquals(host.app.getString(res), ShadowToast.getTextOfLatestToast());
	}

	static File image(File dir, String name, int rgb) throws Exception {
		// An 8×6 image whose pixel (0,0) has the given colour; the other pixels stay black,
		// because TYPE_INT_RGB starts at zero.
		BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, rgb);
		File f = new File(dir, name);
		ImageIO.write(img, "png", f);
		return f;
	}

	static File text(File dir, String name, String text) throws Exception {
		return Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8")).toFile();
	}
}
