/*
 * Guide pages in a ViewFlipper, stepped one at a time by taps on the page or on the button. The
 * flipper's displayed child is the only state: onClick advances it or closes the screen, and
 * showButton reads it again after each step to pick the button text.
 */
package cn.com.brasarix.multiscreen.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import cn.com.brasarix.multiscreen.phone.R;

import com.umeng.analytics.MobclickAgent;

/**
 * The guide: pages what_new_a to what_new_d in a ViewFlipper. A tap on the page or on the button
 * shows the next page, and on the last page (where the button reads OK) closes the guide.
 */
public class GuideActivity extends BaseActivity {

	private ViewFlipper flipper;
	private Button btn_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		findViewById(R.id.button_back).setOnClickListener(this);
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		btn_next = (Button) findViewById(R.id.btn_next);
		flipper.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		// Called once at start, so the text is right even when the flipper holds a single page.
		showButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.flipper:
		case R.id.btn_next:
			// With 4 pages the last index is 3: taps on children 0 to 2 step forward, and a tap on
			// child 3 finishes the screen.
			if (flipper.getDisplayedChild() < flipper.getChildCount() - 1) {
				flipper.showNext();
				showButton();
			} else {
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The button says Next until the last page, then OK.
	 */
	private void showButton() {
		if (flipper.getDisplayedChild() < flipper.getChildCount() - 1) {
			btn_next.setText(R.string.action_redo);
		} else {
			btn_next.setText(R.string.confirm);
		}
	}
}
