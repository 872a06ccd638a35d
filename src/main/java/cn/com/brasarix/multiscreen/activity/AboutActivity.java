/*
 * Fills the About screen once in onCreate: the title shows the application label, and a second
 * line shows the version name read from the package manager, formatted with the about_version
 * string. The back button goes to BaseActivity's shared click handler, and the resume and pause
 * calls report the screen to Umeng analytics.
 */
package cn.com.brasarix.multiscreen.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import cn.com.brasarix.multiscreen.phone.R;

import com.umeng.analytics.MobclickAgent;

/**
 * About: the app's name and the version the package manager reports for this package.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.button_back).setOnClickListener(this);

		PackageManager pm = getPackageManager();
		TextView tv_name = (TextView) findViewById(R.id.textview_title);
		tv_name.setText(getApplicationInfo().loadLabel(pm));
		TextView tv_version = (TextView) findViewById(R.id.about_version_code);
		try {
			// Flags 0 asks for no extra package details, since only versionName is used.
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			tv_version.setText(getString(R.string.about_version, info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			// 本应用的包总能找到
			e.printStackTrace();
		}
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
}
