/*
 * Logs in through Classroom, then checks each PC job end to end. Touch-pad gestures and mouse
 * buttons show up as server events, an upload lands in the uploads folder, pushed files land in
 * MsgConstant.PUSHDIR, and the name query returns the nickname. One test plays the PC by hand and
 * splits every frame into 5-byte writes.
 */
package cn.com.brasarix.multiscreen;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.com.brasarix.multiscreen.activity.ControlActivity;
import cn.com.brasarix.multiscreen.activity.LoginActivity;
import cn.com.brasarix.multiscreen.activity.ResourcesActivity;
import cn.com.brasarix.multiscreen.bean.MsgConstant;
import cn.com.brasarix.multiscreen.bean.TCPMsgProtocol;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.util.TransUtils;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 to 11: the touch pad, uploads, pushes and the name query. */
public class PcJobsTest extends Classroom {

	@Test
	public void touchPadMovesAndClicksReachThePc() throws Exception {
		ControlActivity pad = open(login(), R.id.btn_pcctrl, ControlActivity.class);
		View area = pad.findViewById(R.id.touchPadArea);
		touch(area, MotionEvent.ACTION_DOWN, 10, 10);
		// Each move reports its change from the previous point and the PC's position after it:
		// 40-10 and 30-10 give 30 20 at 30 20; 35-40 and 50-30 give -5 20 at 25 40.
		touch(area, MotionEvent.ACTION_MOVE, 40, 30);
		touch(area, MotionEvent.ACTION_MOVE, 35, 50);
		touch(area, MotionEvent.ACTION_UP, 35, 50);
		host.pump();
		waitEvent("mouse move 30.0 20.0 -> 30.0 20.0");
		waitEvent("mouse move -5.0 20.0 -> 25.0 40.0");
		pad.findViewById(R.id.mouse_left).performClick();
		pad.findViewById(R.id.mouse_right).performClick();
		host.pump();
		// The left click lands where the moves left the pointer.
		waitEvent("mouse down left at 25.0 40.0");
		waitEvent("mouse up left");
		waitEvent("mouse down right");
		waitEvent("mouse up right");
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal, and no meta keys are pressed.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void uploadLandsInThePcFolderWithProgressAndFinish() throws Exception {
		byte[] bytes = new byte[5000];
		// Seed 9 makes the bytes the same on every run.
		new Random(9).nextBytes(bytes);
		Files.write(new File(Environment.getExternalStorageDirectory(), "notes.bin").toPath(), bytes);
		ResourcesActivity res = open(login(), R.id.btn_resc, ResourcesActivity.class);
		ListView files = (ListView) res.findViewById(R.id.file_listview);
		// One row: the file written above.
		assertEquals(1, files.getCount());
		shadowOf(files).performItemClick(0);
		res.findViewById(R.id.btn_upload_file).performClick();
		host.pump();
		waitEvent("saved ");
		waitText(res.findViewById(R.id.file_text), res.getString(R.string.upload_finish));
		assertArrayEquals(bytes, Files.readAllBytes(new File(uploads, "notes.bin").toPath()));
		ProgressBar bar = (ProgressBar) res.findViewById(R.id.progress);
		// The bar counts bytes, so its maximum and final value are both the file's 5000 bytes.
		assertEquals(5000, bar.getMax());
		assertEquals(5000, bar.getProgress());
		assertToast(R.string.upload_finish);
	}

	@Test
	public void pushedFilesLandInPushDir() throws Exception {
		File[] sent = { text(push, "sheet.txt", "Exercise 1: 2 + 2"), image(push, "map.png", 0x808080) };
		login();
		waitEvent("login ok");
		pc.push();
		// "sent 2" counts the text file and the image written into the push folder.
		waitEvent("push to 127.0.0.1 sent 2");
		for (File f : sent) {
			assertArrayEquals(Files.readAllBytes(f.toPath()),
					Files.readAllBytes(new File(MsgConstant.PUSHDIR, f.getName()).toPath()));
		}
	}

	/**
	 * A PC whose frames come in 5-byte TCP segments: the phone still reads the token login's answer,
	 * the push request and the pushed file whole.
	 */
	@Test
	public void framesSplitIntoSegmentsAreReadWhole() throws Exception {
		ServerSocket control = new ServerSocket(0);
		ServerSocket files = new ServerSocket(0);
		// The code names the hand-made control socket as ip:port:token.
		scan(host.open(LoginActivity.class, null), R.id.btn_scan, "127.0.0.1:" + control.getLocalPort() + ":tok42");
		Socket phone = accept(control);
		phone.getInputStream().read(new byte[512]);
		// Accepts the token login with ret_code 0, split into 5-byte writes.
		segments(phone, message(1, 0, "{\"ret_code\":0}"));
		host.waitFor("the login", 5000, app()::isLogin);
		// A frame of type 0 with cmd 5 asks the phone to fetch one file from the second socket's
		// port.
		segments(phone, message(0, 5, "{\"type\":\"file\",\"data\":{\"port\":" + files.getLocalPort() + ",\"file_count\":1}}"));
		byte[] sheet = "Exercise 2: 3 + 4".getBytes("UTF-8");
		TCPMsgProtocol head = new TCPMsgProtocol();
		head.setSub_head_data("{\"file_name\":\"sheet.txt\"}");
		// The head names the file and gives its length of 17 bytes.
		head.setData_len(TransUtils.int2bytes(sheet.length));
		Socket push = accept(files);
		segments(push, head.getHeadBytes());
		segments(push, sheet);
		File got = new File(MsgConstant.PUSHDIR, "sheet.txt");
		// The wait ends when the file on disk reaches those 17 bytes.
		host.waitFor("the pushed file", 5000, () -> got.length() == sheet.length);
		assertArrayEquals(sheet, Files.readAllBytes(got.toPath()));
		phone.close();
		control.close();
		files.close();
	}

	private static void segments(Socket to, byte[] b) throws Exception {
		for (int i = 0; i < b.length; i += 5) {
			// Writes at most 5 bytes at a time with 10 ms between writes, so 17 bytes go out as 5,
			// 5, 5 and 2.
			to.getOutputStream().write(b, i, Math.min(5, b.length - i));
			Thread.sleep(10);
		}
	}

	@Test
	public void nameQueryGetsTheNickname() throws Exception {
		login();
		waitEvent("login ok");
		pc.name();
		// The name answer carries the nickname that Classroom stored in preferences.
		waitEvent("name: Teacher Li");
	}
}
