/*
 * Hosts the whiteboard page fragment: onCreate sets the layout and adds a BTXViewFra into pic_fra
 * only on a first start, and the resume and pause hooks report each visit to MobclickAgent.
 */
package cn.com.brasarix.multiscreen.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.com.brasarix.multiscreen.phone.R;

import com.umeng.analytics.MobclickAgent;

/**
 * Hosts BTXViewFra, the full-screen whiteboard pages opened from BTXActivity's grid.
 */
public class ShowBtxActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that the container pic_fra exists when the fragment is added.
		setContentView(R.layout.btx_view_activity);
		// After a re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.pic_fra, new BTXViewFra()).commit();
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
