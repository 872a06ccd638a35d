/*
 * Checks where each home button leads before and after login, the two images the home screen
 * writes into its files folder at start, and exit on a second Back. next() clicks a view and
 * compares the class name of the intent Robolectric recorded as started. Login is set directly on
 * MyApp. A temporary SecurityManager turns System.exit into an exception, so the test survives the
 * exit and can then check that MyService stopped itself.
 */
package cn.com.brasarix.multiscreen.activity;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import cn.com.brasarix.multiscreen.Host;
import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.control.MyService;
import cn.com.brasarix.multiscreen.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, home buttons, Back twice, and EXIT stopping MyService. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private final Host host = new Host();

	private MainActivity start() {
		return host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees only the activity
	 * its own click started.
	 */
	private static String next(Activity from, int button) {
		from.findViewById(button).performClick();
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void startsAndRoutesHomeButtonsWhenLoggedOut() {
		MainActivity main = start();
		// Both files must exist with length above 0 right after start.
		assertTrue(new File(main.getFilesDir(), "loading.png").length() > 0);
		assertTrue(new File(main.getFilesDir(), "up.png").length() > 0);
		// Logged out, all four remote buttons lead to IntroActivity, and the intro's login button
		// leads to LoginActivity.
		assertEquals(IntroActivity.class.getName(), next(main, R.id.btn_pptctrl));
		assertEquals(IntroActivity.class.getName(), next(main, R.id.btn_pcctrl));
		assertEquals(IntroActivity.class.getName(), next(main, R.id.btn_ipctrl));
		assertEquals(IntroActivity.class.getName(), next(main, R.id.btn_resc));
		IntroActivity intro = host.open(IntroActivity.class, new Intent());
		assertEquals(LoginActivity.class.getName(), next(intro, R.id.btn_login));
		assertEquals(LoginActivity.class.getName(), next(main, R.id.btn_login));
		assertEquals(ShareTabActivity.class.getName(), next(main, R.id.btn_share));
		assertEquals(SettingsActivity.class.getName(), next(main, R.id.btn_setting));
	}

	@Test
	public void loggedInHomeButtonsOpenTheirScreens() {
		((MyApp) host.app).setLogin(true);
		MainActivity main = start();
		assertEquals(PPTActivity.class.getName(), next(main, R.id.btn_pptctrl));
		assertEquals(ControlActivity.class.getName(), next(main, R.id.btn_pcctrl));
		assertEquals(BTXActivity.class.getName(), next(main, R.id.btn_ipctrl));
		assertEquals(ResourcesActivity.class.getName(), next(main, R.id.btn_resc));
	}

	/** Logged in while the home screen was hidden (the login screen left with Back): its buttons count it. */
	@Test
	public void aLoginWhileAwayOpensTheScreensOnReturn() {
		MainActivity main = start();
		((MyApp) host.app).setLogin(true);
		// Moves the first opened screen through pause, stop, restart, start and resume. The login
		// set while it was away must count after it resumes, so the ppt button opens PPTActivity,
		// not IntroActivity.
		host.screens.get(0).pause().stop().restart().start().resume();
		assertEquals(PPTActivity.class.getName(), next(main, R.id.btn_pptctrl));
	}

	@Test
	public void backTwiceWarnsThenSendsExitToMyService() {
		// Points broadcast_address at a loopback address before the service is created.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putString("broadcast_address", "127.255.255.255").commit();
		MyService service = host.service(MyService.class);
		MainActivity main = start();
		// The first Back only shows the main_exit toast.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.main_exit), ShadowToast.getTextOfLatestToast());
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything else, and checkExit throws with the status. The second
		// Back therefore ends in SecurityException "exit 0" instead of stopping the JVM. The
		// finally block puts the old manager back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Reached only when the second Back returned without calling System.exit.
			throw new AssertionError("the second Back did not exit");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// After the exit attempt, MyService must have stopped itself.
		host.pump();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
