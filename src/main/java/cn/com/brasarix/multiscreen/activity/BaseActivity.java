/*
 * Every screen that extends this class adds itself to a static list in onCreate and leaves it in
 * onDestroy, so exit() can finish all of them at once. The shared onClick handles only the back
 * button; subclasses handle their own ids after calling super.
 */
package cn.com.brasarix.multiscreen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.com.brasarix.multiscreen.phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It keeps the list of its screens that are alive, so exit() can close
 * them all, and handles the clicks that several screens share.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	/**
	 * Every BaseActivity between onCreate and onDestroy, oldest first. Only touched on the main
	 * thread.
	 */
	private static final List<BaseActivity> activities = new ArrayList<BaseActivity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added after super.onCreate, so the screen is already listed when the subclass's own
		// onCreate body runs.
		activities.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activities.remove(this);
	}

	/**
	 * Shared clicks: the title bar's back button (R.id.button_back) closes this screen. Subclasses
	 * call super.onClick(v) and then handle their own ids.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Closes every open screen of the app that extends BaseActivity, this one included, newest
	 * first.
	 */
	public void exit() {
		// A copy, because each finish() leads to an onDestroy that removes from the list.
		List<BaseActivity> open = new ArrayList<BaseActivity>(activities);
		// Walks from the end, so the newest screen finishes first; e.g. with screens A, B and C
		// opened in that order, C goes, then B, then A.
		for (int i = open.size() - 1; i >= 0; i--) {
			open.get(i).finish();
		}
	}
}
