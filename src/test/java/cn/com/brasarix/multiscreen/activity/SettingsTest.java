/*
 * Opens SettingsActivity and taps preferences by list row. It checks how the nickname editor
 * filters and cuts input and shows it as summary, and that About, Guide and Feedback each open.
 */
package cn.com.brasarix.multiscreen.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.com.brasarix.multiscreen.Host;
import cn.com.brasarix.multiscreen.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Settings: nickname (filtered, 10 characters at most, shown as summary), About, Guide, Feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Host host = new Host();

	/**
	 * The preference's order is used as its row in the list. That holds only while rows follow the
	 * order values with nothing before them.
	 */
	private static void tap(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		list.performItemClick(null, settings.getPreferenceScreen().findPreference(key).getOrder(), 0);
	}

	@Test
	public void nicknameIsFilteredCutAndShownAsSummary() {
		SettingsActivity settings = host.open(SettingsActivity.class, new Intent());
		tap(settings, "nickname");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText field = ((EditTextPreference) settings.findPreference("nickname")).getEditText();
		// Each of / \ : * ? < > | " and the tab is dropped, leaving abcdefghijk (11 letters). The
		// 10-character cap cuts that to abcdefghij.
		field.setText("a/b\\c:d*e?f<g>h|i\"j\tk");
		assertEquals("abcdefghij", field.getText().toString());
		// Spaces are kept, so the first 10 characters are "Teacher Li", with the space as the 8th.
		field.setText("Teacher Li 2nd room");
		assertEquals("Teacher Li", field.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals("Teacher Li", settings.findPreference("nickname").getSummary().toString());
	}

	@Test
	public void aboutGuideAndFeedbackOpen() {
		SettingsActivity settings = host.open(SettingsActivity.class, new Intent());
		tap(settings, "about");
		host.pump();
		TextView version = (TextView) host.last(AboutActivity.class).findViewById(R.id.about_version_code);
		assertTrue(version.getText().toString().contains("1.0"));
		tap(settings, "intro");
		host.pump();
		GuideActivity guide = host.last(GuideActivity.class);
		ViewFlipper pages = (ViewFlipper) guide.findViewById(R.id.flipper);
		// Each Next advances the flipper one child, starting from child 0. One Next past the last
		// child finishes the guide.
		for (int page = 1; page < pages.getChildCount(); page++) {
			guide.findViewById(R.id.btn_next).performClick();
			assertEquals(page, pages.getDisplayedChild());
		}
		guide.findViewById(R.id.btn_next).performClick();
		assertTrue(guide.isFinishing());
		tap(settings, "feedback");
		// FeedbackAgent.startFeedbackActivity shows an AlertDialog, and the test only checks that
		// it is showing.
		Dialog feedback = ShadowDialog.getLatestDialog();
		assertNotNull(feedback);
		assertTrue(feedback.isShowing());
	}
}
