/*
 * Static screen with two actions: the shared back button, and btn_login, which opens LoginActivity
 * and closes this screen.
 */
package cn.com.brasarix.multiscreen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.com.brasarix.multiscreen.phone.R;

import com.umeng.analytics.MobclickAgent;

/**
 * Shown instead of a PC feature while not logged in: says to log in first and leads to
 * LoginActivity.
 */
public class IntroActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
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
		// The base class handles button_back; only btn_login belongs to this screen.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_login:
			// This screen is done once the user goes to log in; a successful login returns home.
			startActivity(new Intent(this, LoginActivity.class));
			// Removed from the back stack, so pressing back in LoginActivity does not lead back to
			// this prompt.
			finish();
			break;
		default:
			break;
		}
	}
}
