/*
 * Home screen that routes to the feature screens, sending four of them to an intro screen unless
 * the app-wide login flag is set. On creation it starts the update, analytics and feedback agents
 * and copies two image assets into the files directory once. It also stores the screen size in the
 * application object and, depending on the hotspot state, re-creates the access point with its
 * current SSID. onResume and onNewIntent each re-read the login flag and clear the temporary
 * directory. Two Back presses within 2 s end the process after an EXIT intent is sent to
 * MyService.
 */
package cn.com.brasarix.multiscreen.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.brasarix.multiscreen.bean.MsgConstant;
import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.control.MyService;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.util.FileUtils;
import cn.com.brasarix.multiscreen.util.ToastUtils;
import cn.com.brasarix.multiscreen.util.WifiAdmin;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends BaseActivity {
	private final String TAG = MainActivity.class.getSimpleName();

	private Animation shakeAnimation;
	private LinearLayout btn_resc, btn_ipctrl, btn_pcctrl, btn_pptctrl,
			btn_share, btn_login;
	private ImageView btn_setting;

	/**
	 * A snapshot of the app's login flag, read in onCreate, onNewIntent and onResume.
	 */
	private boolean isLogin = false;
	/**
	 * Time of the last Back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// UMENG
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		MobclickAgent.updateOnlineConfig(this);
		new FeedbackAgent(this).sync();

		findViews();
		setparams();
		addListeners();
		// Each asset is copied only when no file of that name exists, so an existing copy is never
		// overwritten.
		copyFile("loading.png");
		copyFile("up.png");
		// 获取屏幕参数
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		MyApp app = (MyApp) getApplication();
		app.setmHeight(displayMetrics.heightPixels);
		app.setmWidth(displayMetrics.widthPixels);
		WifiAdmin wifiAdmin = WifiAdmin.getInstance(this);
		// Only the current hotspot configuration is rebuilt here; a hotspot in any other state is
		// left untouched.
		if (wifiAdmin.getWifiApState() == 13) {
			// 热点已开启时重新配置热点
			wifiAdmin.createWiFiAP(wifiAdmin.createWifiInfo(
					wifiAdmin.getApSSID(), "81028066", 1, "ap"), false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(MainActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(MainActivity.this);
		// Re-read so a login completed in LoginActivity takes effect when this screen returns.
		isLogin = ((MyApp) getApplication()).isLogin();
		// The temporary directory is emptied every time this screen comes back to the front.
		FileUtils.delete(new File(MsgConstant.TEMPDIR));
	}

	private void findViews() {

		btn_resc = (LinearLayout) findViewById(R.id.btn_resc);
		btn_ipctrl = (LinearLayout) findViewById(R.id.btn_ipctrl);
		btn_login = (LinearLayout) findViewById(R.id.btn_login);
		btn_pcctrl = (LinearLayout) findViewById(R.id.btn_pcctrl);
		btn_pptctrl = (LinearLayout) findViewById(R.id.btn_pptctrl);
		btn_setting = (ImageView) findViewById(R.id.btn_setting);
		btn_share = (LinearLayout) findViewById(R.id.btn_share);

	}

	private void setparams() {
		isLogin = ((MyApp) getApplication()).isLogin();
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

	}

	private void addListeners() {
		btn_resc.setOnClickListener(this);
		btn_ipctrl.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		btn_pcctrl.setOnClickListener(this);
		btn_pptctrl.setOnClickListener(this);
		btn_setting.setOnClickListener(this);
		btn_share.setOnClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Repeats the onResume work for an intent delivered to a running instance; onResume still
		// follows.
		isLogin = ((MyApp) getApplication()).isLogin();
		FileUtils.delete(new File(MsgConstant.TEMPDIR));
	}

	@Override
	public void onClick(View v) {
		// BaseActivity.onClick is not called, so only the cases below act.
		switch (v.getId()) {
		case R.id.btn_login:
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
			break;
		case R.id.btn_pcctrl:
			// The four feature buttons share one rule: open the screen if logged in, otherwise
			// IntroActivity. Login, share and settings always open.
			if (isLogin) {
				startActivity(new Intent(MainActivity.this,
						ControlActivity.class));
			} else {
				startActivity(new Intent(MainActivity.this, IntroActivity.class));
			}
			break;
		case R.id.btn_pptctrl:
			if (isLogin) {
				startActivity(new Intent(MainActivity.this, PPTActivity.class));
			} else {
				startActivity(new Intent(MainActivity.this, IntroActivity.class));
			}
			break;
		case R.id.btn_ipctrl:
			if (isLogin) {
				startActivity(new Intent(MainActivity.this, BTXActivity.class));
			} else {
				startActivity(new Intent(MainActivity.this, IntroActivity.class));
			}
			break;
		case R.id.btn_resc:
			if (isLogin) {
				startActivity(new Intent(MainActivity.this,
						ResourcesActivity.class));
			} else {
				startActivity(new Intent(MainActivity.this, IntroActivity.class));
			}
			break;
		case R.id.btn_share:
			startActivity(new Intent(MainActivity.this, ShareTabActivity.class));
			break;
		case R.id.btn_setting:
			startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: the first press at time t shows the toast and sets exitTime to t. A press
			// at t+1500 exits, while a press at t+2500 shows the toast again and restarts the
			// window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				ToastUtils.showToast(MainActivity.this,
						getString(R.string.main_exit), Toast.LENGTH_SHORT);
				exitTime = System.currentTimeMillis();
			} else {
				((MyApp) getApplication()).clearCache();
				Intent intent = new Intent(this, MyService.class);
				intent.setAction("cn.com.brasarix.multiscreen.EXIT");
				startService(intent);
				android.os.Process.killProcess(android.os.Process.myPid()); // 结束当前进程
				System.exit(0);
			}
			// Returning true consumes Back, so the default handling never finishes the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies the named asset into the app's files directory in 4096-byte chunks, writing only the
	 * bytes each read returns. Any failure is printed and ignored.
	 */
	private void copyFile(String filename) {
		// filename是我们的文件全名，且保证放在assets文件夹中
		String dir = getFilesDir().getAbsolutePath(); // 获取应用data文件夹下的files目录
		File path = new File(dir + "/" + filename); // 文件完整路径
		boolean isFileExist = path.exists(); // 文件是否存在
		try {
			if (!isFileExist) { // 若文件不存在，则从assets文件夹拷贝到files目录
				AssetManager m = getResources().getAssets(); // 获得assets资源管理器
				InputStream in = m.open(filename);
				FileOutputStream out = new FileOutputStream(path);
				byte[] b = new byte[4096]; // 4K缓冲区
				while (true) {
					int read = in.read(b); // 读取数据到缓冲区
					if (read == -1) {
						break; // 数据读取完毕
					} else {
						out.write(b, 0, read);
					}
				}
				out.close();
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
