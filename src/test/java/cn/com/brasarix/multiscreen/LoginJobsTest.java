/*
 * Drives the login screen against the PcServer that Classroom starts and, in some tests, against a
 * bare ServerSocket or UDP socket that plays the PC by hand. Each test checks the list rows,
 * server events, toasts, dialogs or FAILURE broadcasts that follow.
 */
package cn.com.brasarix.multiscreen;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.brasarix.multiscreen.activity.AlertActivity;
import cn.com.brasarix.multiscreen.activity.LoginActivity;
import cn.com.brasarix.multiscreen.activity.MainActivity;
import cn.com.brasarix.multiscreen.bean.UDPMsgProtocol;
import cn.com.brasarix.multiscreen.bean.UserBean;
import cn.com.brasarix.multiscreen.phone.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 5: finding the PC, logging in by password and by QR code, losing and regaining it. */
public class LoginJobsTest extends Classroom {

	@Test
	public void refreshListsTheServerAndThreeBlankRows() {
		ListView list = (ListView) loginList().findViewById(R.id.list_server);
		// Four rows: the PC's row, then three blank ones.
		host.waitFor("four rows", 3000, () -> list.getCount() == 4);
		UserBean pcRow = (UserBean) list.getItemAtPosition(0);
		assertEquals("Room 101", pcRow.getName());
		// The PC broadcasts from this machine, so its row shows the loopback address and the TCP
		// port the PC listens on.
		assertEquals("127.0.0.1", pcRow.getIpAddress());
		assertEquals(pc.getTcpPort(), pcRow.getPort());
		assertEquals("", ((UserBean) list.getItemAtPosition(3)).getIpAddress());
	}

	@Test
	public void rightPasswordLogsInAndGoesHome() throws Exception {
		login();
		waitEvent("login ok Teacher Li (password)");
		assertTrue(app().isLogin());
		assertToast(R.string.login_succeed);
	}

	@Test
	public void scannedCodeLogsInWithTheToken() throws Exception {
		LoginActivity login = loginList();
		scan(login, R.id.btn_scan);
		host.waitFor("home after the token login", 5000, () -> host.last(MainActivity.class) != null);
		waitEvent("login ok Teacher Li (token)");
		assertTrue(app().isLogin());
	}

	/** A token refused with a code holding a 0 fails; so does a code whose address takes no connection. */
	@Test
	public void refusedOrUnreachableTokenLoginFails() throws Exception {
		LoginActivity login = host.open(LoginActivity.class, null);
		// Port 0 lets the system pick a free port, and the code names that port as ip:port:token.
		ServerSocket otherPc = new ServerSocket(0);
		String code = "127.0.0.1:" + otherPc.getLocalPort() + ":tok42";
		scan(login, R.id.btn_scan, code);
		Socket phone = accept(otherPc);
		// Reads the login request, up to 512 bytes, before answering.
		phone.getInputStream().read(new byte[512]);
		// A type-1, cmd-0 frame with ret_code 10 answers the login as refused, and the phone sends
		// its first FAILURE broadcast.
		phone.getOutputStream().write(message(1, 0, "{\"ret_code\":10}"));
		host.waitFor("the refusal", 5000, () -> failures() == 1);
		assertFalse(app().isLogin());
		phone.close();
		// With the listening socket closed, nothing accepts on that port, so the second scan's
		// connection fails and produces the second FAILURE.
		otherPc.close();
		scan(login, R.id.btn_scan, code);
		host.waitFor("the failed connection", 5000, () -> failures() == 2);
		assertNull(host.last(MainActivity.class));
	}

	/** A refused code, with the server listed and no row tapped, asks for no password. */
	@Test
	public void refusedCodeAsksNoPassword() throws Exception {
		scan(loginList(), R.id.btn_scan, pc.getQrText().replace("tok42", "old"));
		waitEvent("login refused Teacher Li (token)");
		// Gives a dialog one second to appear before checking that none asks for a password.
		host.pass(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_password));
	}

	/** After a QR login, the alert's reconnect scans again and logs in by token. */
	@Test
	public void afterQrLoginReconnectScansAgain() throws Exception {
		scan(loginList(), R.id.btn_scan);
		waitEvent("login ok Teacher Li (token)");
		// After pc.down() the phone opens AlertActivity, and here its reconnect button leads to
		// the scanner again.
		pc.down();
		host.waitFor("the alert", 5000, () -> host.last(AlertActivity.class) != null);
		AlertActivity alert = host.last(AlertActivity.class);
		scan(alert, R.id.btn_reconnect);
		waitEvent("login ok Teacher Li (token)");
		host.waitFor("the alert closing", 5000, alert::isFinishing);
	}

	/** Twice: after a reconnect the phone still hears the PC go down. */
	@Test
	public void serverDownOpensAlertAndReconnectLogsInAgain() throws Exception {
		login();
		waitEvent("login ok");
		for (int i = 0; i < 2; i++) {
			// On the first round this is null; on the second it is the first round's alert, so the
			// wait needs a new one.
			AlertActivity old = host.last(AlertActivity.class);
			pc.down();
			host.waitFor("the alert", 5000, () -> host.last(AlertActivity.class) != old);
			AlertActivity alert = host.last(AlertActivity.class);
			// After a password login, reconnect logs in directly, with no scan.
			alert.findViewById(R.id.btn_reconnect).performClick();
			host.pump();
			waitEvent("login ok");
			host.waitFor("the alert closing", 5000, alert::isFinishing);
			assertToast(R.string.alert_activity_reconnect_succeed);
		}
	}

	/** A refused password opens the dialog; an empty entry is refused; the right one logs in and is kept. */
	@Test
	public void refusedPasswordAsksAgainAndKeepsTheRightOne() throws Exception {
		LoginActivity login = loginList();
		// No password is stored yet, so the PC refuses this login and the app asks for one.
		tapServer(login);
		waitEvent("login refused");
		AlertDialog first = passwordDialog(null);
		EditText field = (EditText) first.findViewById(R.id.dialog_password);
		// An entry of only spaces counts as empty: the field is shaken once, a toast shows, and
		// nothing reaches the server.
		field.setText("  ");
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals(1, shadowOf(field).getAnimations().size());
		assertToast(R.string.login_toast_pwdempty);

		tapServer(login);
		waitEvent("login refused");
		// Passing the first dialog makes the wait look for a new dialog rather than the one
		// already shown.
		AlertDialog dialog = passwordDialog(first);
		((EditText) dialog.findViewById(R.id.dialog_password)).setText("secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor("home", 5000, () -> host.last(MainActivity.class) != null);
		// refused, refused, ok: the empty entry sent nothing
		assertEquals(3, pc.getEvents().stream().filter(e -> e.startsWith("login")).count());
		assertEquals("secret", login.getSharedPreferences("pwd.xml", 0).getString("pwd", null));
	}

	private AlertDialog passwordDialog(AlertDialog old) {
		// Both checks are needed: the dialog must be new, and it must hold the password field
		// rather than belong to some other alert.
		host.waitFor("the password dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != old
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_password) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void noAnswerIn3sShowsNotFound() {
		pc.stop();
		host.pass(300);
		LoginActivity login = host.open(LoginActivity.class, null);
		login.findViewById(R.id.btn_refresh).performClick();
		host.pass(2500);
		// After 2.5 s there is still no row and no toast: the not-found toast must not come early.
		assertEquals(0, ((ListView) login.findViewById(R.id.list_server)).getCount());
		assertNull(ShadowToast.getTextOfLatestToast());
		// The toast must come within the next 3 s, so between 2.5 s and 5.5 s after the refresh.
		host.waitFor("not found", 3000, () -> ShadowToast.getTextOfLatestToast() != null);
		assertToast(R.string.login_notfound);
	}

	/** Another phone's announce and a server datagram of another protocol version are not listed. */
	@Test
	public void onlyServerDatagramsOfVersion2AreListed() throws Exception {
		ListView list = (ListView) loginList().findViewById(R.id.list_server);
		DatagramSocket s = new DatagramSocket();
		// Version 2 with type 0 is another phone's announce, which is not listed.
		send(s, 2, 0, "Other phone");
		// Version 1 with type 1 is a server of another protocol version, which is not listed.
		send(s, 1, 1, "Old PC");
		send(s, 2, 1, "Room 102");
		s.close();
		// Five rows: Room 101, Room 102 and the three blank ones, so only the last datagram was
		// listed.
		host.waitFor("Room 102", 5000, () -> list.getCount() == 5);
		assertEquals("Room 101", ((UserBean) list.getItemAtPosition(0)).getName());
		assertEquals("Room 102", ((UserBean) list.getItemAtPosition(1)).getName());
	}

	private static void send(DatagramSocket s, int version, int packageType, String name) throws Exception {
		UDPMsgProtocol m = new UDPMsgProtocol();
		m.setPackageType((byte) packageType);
		m.setData("{\"user_name\":\"" + name + "\",\"host_name\":\"h\",\"port\":" + (9 + version) + "}");
		byte[] b = m.getBytes();
		// Overwrites byte 0 of the frame with the version under test.
		b[0] = (byte) version;
		// Sent to the loopback broadcast address on the port the phone's list listens on, as Room
		// 102's row shows.
		s.send(new DatagramPacket(b, b.length, InetAddress.getByName(BROADCAST), 44187));
	}
}
