/*
 * Lets the user pick a server to log in to, either from a list that MyService finds or by scanning
 * a code, and moves to MainActivity once login succeeds. The screen sends MyService intents:
 * REFRESH starts a search, and LOGIN carries either a list entry with a password or a scanned
 * token. REFRESH, SUCCEED and FAILURE broadcasts come back through ServiceReceiver, which turns
 * them into mHandler messages. The servers list is shared with the adapter, so the handler edits
 * it in place and then notifies. A 3 s timer posts NOTFOUND to end a search, and a failed list
 * login opens a password dialog that retries with the typed password.
 */
package cn.com.brasarix.multiscreen.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.brasarix.multiscreen.adapter.ServerListAdapter;
import cn.com.brasarix.multiscreen.bean.MsgConstant;
import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.bean.UDPMsgProtocol;
import cn.com.brasarix.multiscreen.bean.UserBean;
import cn.com.brasarix.multiscreen.control.MyService;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.ui.MarqueeText;
import cn.com.brasarix.multiscreen.util.ToastUtils;

import com.mining.app.zxing.scan.MipcaActivityCapture;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登录界面
 *
 */
public class LoginActivity extends BaseActivity {
	/**
	 * Request code for the scanner activity; onActivityResult starts a token login only for this
	 * code with RESULT_OK.
	 */
	private static final int SCANNIN_GREQUEST_CODE = 1;
	private final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Private preferences file holding the isFirstRun flag and the last password confirmed in the
	 * dialog.
	 */
	private final String PREFERENCE = "pwd.xml";

	/**
	 * what codes for mHandler: REFRESH, SUCCEED and FAILURE come from ServiceReceiver, and
	 * NOTFOUND comes from the refresh timer.
	 */
	private final int REFRESH = 1;
	private final int SUCCEED = 2;
	private final int FAILURE = -1;
	private final int NOTFOUND = 0;

	private int mPosition;// 选择连接的服务端位置

	/**
	 * Replaced by the stored value in setParams. While true, onResume starts no search.
	 */
	private boolean isFirstRun = true;
	/**
	 * Set only when onServiceConnected delivers the binder; onDestroy unbinds only when it is
	 * true.
	 */
	private boolean isBindService = false;

	private List<UserBean> servers = new ArrayList<UserBean>();
	private ListView server_listview;
	private AlertDialog alertDialog;
	private ServerListAdapter adapter;
	private Animation shakeAnimation;
	private ProgressDialog progressDialog;
	private Button btn_refresh, btn_scan, btn_main;
	private RelativeLayout titlebar;
	private MarqueeText tb_tv_login;
	private SharedPreferences sp;

	private ServiceReceiver mReceiver;

	/**
	 * Assigned asynchronously after bindService. Item clicks, the REFRESH handler and the password
	 * dialog call it directly, so they rely on the binding having completed.
	 */
	private MyService mService;
	private Timer mTimer;
	private TimerTask mTask;
	private UDPMsgProtocol udpMsgProtocol;
	private String loginName;
	private String hostName;

	private MyApp app;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast works only for a service in this process that returns
			// MyService.LocalBinder.
			MyService.LocalBinder binder = (MyService.LocalBinder) service;
			mService = binder.getService();
			isBindService = true;
		}

		public void onServiceDisconnected(ComponentName arg0) {
			isBindService = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Read from the default shared preferences, not from pwd.xml; it is sent with hostName in
		// every list login.
		loginName = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("nickname", "Raichu");
		hostName = Build.BRAND + " " + Build.MODEL;
		// findViews must run first because setParams uses the list, progress dialog and title
		// views it looks up. setParams also loads isFirstRun, which the check below reads.
		findViews();
		setParams();
		addListeners();

		// The tip dialog stays until it is tapped, and the tap stores false so later launches skip
		// it. onResume runs right after onCreate while the flag is still true, so on this launch
		// no search starts until the activity is resumed again.
		if (isFirstRun) {
			final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
			dialog.setContentView(R.layout.dialog_tips_layout);
			View view = dialog.findViewById(R.id.dialog_tips_layout);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					isFirstRun = false;
					sp.edit().putBoolean("isFirstRun", false).commit();
				}
			});
			dialog.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// isToken stops a search when the scanner returns, and an empty list means no REFRESH has
		// been handled yet.
		if (!isFirstRun && servers.size() == 0 && !isToken) {
			// 刷新当前服务器列表
			refresh();
		}
	}

	private void findViews() {
		btn_refresh = (Button) findViewById(R.id.btn_refresh);
		btn_scan = (Button) findViewById(R.id.btn_scan);
		btn_main = (Button) findViewById(R.id.btn_main);
		server_listview = (ListView) findViewById(R.id.list_server);
		progressDialog = new ProgressDialog(this);
		titlebar = (RelativeLayout) findViewById(R.id.titlebar_login);
		tb_tv_login = (MarqueeText) titlebar.findViewById(R.id.tv_title);
	}

	private void setParams() {
		mReceiver = new ServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.brasarix.multiscreen.REFRESH");
		filter.addAction("SUCCEED");
		filter.addAction("FAILURE");
		// Registered here and unregistered in onDestroy.
		registerReceiver(mReceiver, filter);

		Intent intent = new Intent(this, MyService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// The adapter holds the same list object, so the handler's clear and addAll appear after
		// notifyDataSetChanged.
		adapter = new ServerListAdapter(this, servers);
		server_listview.setAdapter(adapter);

		progressDialog.setMessage(getString(R.string.login_scanning));

		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

		tb_tv_login.setText(R.string.main_login);
		sp = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		app = (MyApp) getApplication();
		isFirstRun = sp.getBoolean("isFirstRun", true);
	}

	private void addListeners() {
		btn_refresh.setOnClickListener(this);
		btn_scan.setOnClickListener(this);
		btn_main.setOnClickListener(this);
		server_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				// Blank placeholder rows have an empty IP and are ignored, which also keeps
				// mPosition on a real server.
				if (!servers.get(position).getIpAddress().equals("")) {
					mPosition = position;
					UserBean user = new UserBean(loginName, hostName);
					// Uses the password last saved from the dialog, or a fixed default if none was
					// saved.
					String pwd = sp.getString("pwd", "123456");

					udpMsgProtocol = new UDPMsgProtocol();
					udpMsgProtocol.setData(user.getData());
					mService.setMsg(udpMsgProtocol);
					app.setUser(servers.get(mPosition));
					app.setPassword(pwd);
					Intent intent = new Intent(LoginActivity.this,
							MyService.class);
					intent.setAction("cn.com.brasarix.multiscreen.LOGIN");
					intent.putExtra("login", MsgConstant.LOGIN_PASSWORD);
					intent.putExtra("user", servers.get(position));
					intent.putExtra("password", pwd);
					startService(intent);
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_scan:
			// Keeps onResume from starting a list search when the scanner activity returns.
			isToken = true;
			Intent intent = new Intent();
			intent.setClass(this, MipcaActivityCapture.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
			break;
		case R.id.btn_refresh:
			// Clearing it lets later onResume calls search again while the list is empty.
			isToken = false;
			refresh();
			break;
		case R.id.btn_main:
			Intent intentMain = new Intent(this, MainActivity.class);
			// CLEAR_TOP plus finish removes the login screen from the back stack.
			intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentMain);
			finish();
			break;
		default:
			break;
		}
	}

	public class ServiceReceiver extends BroadcastReceiver {
		/**
		 * Forwards each known action to mHandler as the matching what code; other actions are
		 * ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cn.com.brasarix.multiscreen.REFRESH".equals(action)) {
				mHandler.sendEmptyMessage(REFRESH);
			} else if ("SUCCEED".equals(action)) {
				mHandler.sendEmptyMessage(SUCCEED);
			} else if ("FAILURE".equals(action)) {
				mHandler.sendEmptyMessage(FAILURE);
			}
		}
	}

	/**
	 * True when no timeout is pending. refresh schedules a new one only when true, and NOTFOUND
	 * sets it back.
	 */
	private boolean isTaskFinish = true;
	/**
	 * Stays true until a password is confirmed in the dialog; after that, every FAILURE also shows
	 * the wrong-password toast.
	 */
	private boolean isFirstLogin = true;
	private boolean isToken = false;
	/**
	 * Created on the main thread, so all four cases run there, including the timer's NOTFOUND,
	 * which is posted from the timer thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REFRESH:
				// The list is rebuilt from the service and three blank rows (one shared instance,
				// empty IP) are appended. For example, 2 servers found gives 5 rows. The size can
				// therefore never be 0 after a REFRESH, so the 3 s check's NOTFOUND shows the
				// toast only when no REFRESH arrived in time.
				servers.clear();
				servers.addAll(mService.getServer());
				// 在服务器列表末尾追加空白占位项
				UserBean blankRow = new UserBean("", "");
				blankRow.setIpAddress("");
				for (int i = 0; i < 3; i++) {
					servers.add(blankRow);
				}
				adapter.notifyDataSetChanged();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case SUCCEED:
				// The login screen is closed and MainActivity brought forward.
				app.setDialogShow(false);
				ToastUtils.showToast(LoginActivity.this,
						getString(R.string.login_succeed), Toast.LENGTH_SHORT);
				Intent i = new Intent(LoginActivity.this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				break;
			case FAILURE:
				// mPosition is the row tapped last; a password is asked for only after a login from
				// the list (type 1) when that row is a real server.
				if (app.getLoginType() == MsgConstant.LOGIN_PASSWORD && servers.size() > 0
						&& !servers.get(mPosition).getIpAddress().equals("")) {
					View layout = getLayoutInflater().inflate(R.layout.dialog_password,
							null);
					final EditText field_password = (EditText) layout
							.findViewById(R.id.dialog_password);
					alertDialog = new AlertDialog.Builder(LoginActivity.this)
							.setTitle(R.string.login_dialog_title)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setView(layout)
							.setPositiveButton(R.string.dialog_confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											String password = field_password
													.getText().toString()
													.trim();
											// An empty trimmed entry sends nothing; the field
											// shakes and a toast asks for a password.
											if (password != null
													&& !password.equals("")) {
												isFirstLogin = false;
												UserBean user = new UserBean(
														loginName, hostName);
												udpMsgProtocol = new UDPMsgProtocol();
												udpMsgProtocol.setData(user
														.getData());
												mService.setMsg(udpMsgProtocol);
												app.setUser(servers
														.get(mPosition));
												app.setPassword(password);
												Intent intent = new Intent(
														LoginActivity.this,
														MyService.class);
												intent.setAction("cn.com.brasarix.multiscreen.LOGIN");
												intent.putExtra("login", MsgConstant.LOGIN_PASSWORD);
												intent.putExtra("user",
														servers.get(mPosition));
												intent.putExtra("password",
														password);
												startService(intent);

												// Saving here makes the next list tap in onItemClick
												// use this password instead of the default.
												SharedPreferences.Editor editor = sp.edit();
												editor.putString("pwd", password);
												editor.commit();
											} else {
												field_password
														.startAnimation(shakeAnimation);
												ToastUtils
														.showToast(
																LoginActivity.this,
																getString(R.string.login_toast_pwdempty),
																Toast.LENGTH_SHORT,
																Gravity.CENTER,
																0, 0);
											}
										}
									})
							.setNegativeButton(R.string.dialog_cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
					alertDialog.setCanceledOnTouchOutside(false);
				}
				// For example, the first failure after a list tap shows only the dialog. If a
				// confirmed password fails again, the dialog reopens and the wrong-password toast
				// appears too.
				if (!isFirstLogin) {
					ToastUtils.showToast(LoginActivity.this,
							getString(R.string.login_toast_pwdwrong),
							Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
				}
				break;

			case NOTFOUND:
				isTaskFinish = true;
				try {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The toast is also suppressed while the app reports it is logged in.
				if (!app.isLogin() && servers.size() <= 0) {
					ToastUtils.showToast(LoginActivity.this,
							getString(R.string.login_notfound), Toast.LENGTH_LONG);
				}

				// A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped
				// here and refresh builds fresh ones.
				mTimer.cancel();
				mTimer = null;
				mTask.cancel();
				mTask = null;
				break;
			}

		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isBindService) {
			unbindService(mConnection);
			isBindService = false;
		}

		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the catch absorbs it.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNIN_GREQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// The scanned text from the "result" extra is sent as "uri" with LOGIN_TOKEN.
				// Unlike a list login, no user or password is stored in app and mPosition is left
				// alone.
				Bundle bundle = data.getExtras();
				Intent intent = new Intent(this, MyService.class);
				intent.setAction("cn.com.brasarix.multiscreen.LOGIN");
				intent.putExtra("login", MsgConstant.LOGIN_TOKEN);
				intent.putExtra("uri", bundle.getString("result"));
				startService(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Example: a call at t=0 sends REFRESH and schedules NOTFOUND for t=3000 ms. A second call at
	 * t=1000 finds isTaskFinish false, so it only resends REFRESH. At t=3000 NOTFOUND resets the
	 * flag for the next search.
	 */
	private void refresh() {
		// Closed by whichever comes first, a REFRESH message or NOTFOUND.
		progressDialog.show();
		Intent intent = new Intent(this, MyService.class);
		intent.setAction("cn.com.brasarix.multiscreen.REFRESH");
		startService(intent);

		// 延迟一段时间后判断是否寻找到可用服务器，没有的话提示连接不到服务器
		if (isTaskFinish) {
			if (mTask == null) {
				mTask = new TimerTask() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(NOTFOUND);
					}
				};
			}
			if (mTimer == null) {
				// daemon守护线程，不阻止进程退出
				mTimer = new Timer(true);
			}
			if (mTimer != null && mTask != null) {
				mTimer.schedule(mTask, 3000);
				isTaskFinish = false;
			}
		}
	}
}
