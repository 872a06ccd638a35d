/*
 * Hosts five tab fragments for choosing content to share, plus a strip of connected-user views,
 * and tracks whether the device is idle, running its own hotspot, or joined to a peer's Wi-Fi.
 * That status changes on three events: the local "share" broadcast, Wi-Fi connect and disconnect
 * callbacks from WTBroadcast, and hotspot-disable callbacks. A static Handler runs every change to
 * the user strip and the parallel addrs list on the UI thread. Closing sharing, pressing back or
 * destroying the activity turns off the hotspot or Wi-Fi, whichever the status says is active.
 * sendFiles passes chosen paths to FlashService once connected, and otherwise opens hotspot
 * creation.
 */
package cn.com.brasarix.multiscreen.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.broadcast.WTBroadcast;
import cn.com.brasarix.multiscreen.broadcast.WTBroadcast.EventHandler;
import cn.com.brasarix.multiscreen.control.FlashService;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.thread.Server;
import cn.com.brasarix.multiscreen.util.DensityUtil;
import cn.com.brasarix.multiscreen.util.WifiAdmin;

import java.util.ArrayList;

@SuppressLint("InflateParams")
@SuppressWarnings("deprecation")
public class ShareTabActivity extends FragmentActivity implements
		OnClickListener, EventHandler {
	/**
	 * These codes are public so that code outside the activity can post them to the static
	 * handler.
	 */
	public static final int UPDATE_USER_INFO = 10;
	public static final int REMOVE_USER_INFO = 11;
	public static final int ADD_ADDR = 12;
	public static final int REMOVE_ADDR = 13;

	private FragmentTabHost mTabHost;
	private LayoutInflater layoutInflater;

	private Button btn_create;
	private ImageButton btn_flash_close;
	private LinearLayout layout_addview;

	private MyApp app;
	private Server server;
	private WifiAdmin wifiAdmin;
	private ArrayList<String> addrs = new ArrayList<String>();
	private DensityUtil densityUtil;
	private MyReceiver mReceiver;

	/**
	 * Static and reassigned in every onCreate, so posts always reach the most recently created
	 * instance.
	 */
	public static Handler handler;

	/**
	 * status drives the teardown in onDestroy and the offline handler, and decides whether back
	 * asks for confirmation.
	 */
	private final int STATUS_NO = 0;
	private final int STATUS_AP = 1;
	private final int STATUS_WIFI = 2;
	private int status = STATUS_NO;

	/**
	 * Both codes share one branch; the shown code only ever sends OFFLINE_SUCCEED.
	 */
	private final int OFFLINE_SUCCEED = 8;
	private final int OFFLINE_FAILED = 9;

	/**
	 * fragmentArray, mImageViewArray and mTextviewArray are parallel by tab position; initView
	 * loops over fragmentArray.length and indexes the other two, so all three must stay the same
	 * length.
	 */
	private Class fragmentArray[] = { FragmentPage1.class, FragmentPage2.class,
			FragmentPage3.class, FragmentPage4.class, FragmentPage5.class };

	private int mImageViewArray[] = { R.drawable.flash_image,
			R.drawable.flash_music_nor, R.drawable.flash_video_nor,
			R.drawable.flash_file_nor, R.drawable.flash_his_nor };

	private String mTextviewArray[] = { "照片", "音频", "视频", "文件", "历史" };

	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Of the registered actions, only "share" is acted on here; it marks this device as
			// the hotspot owner and swaps the create button for the close button.
			if (intent.getAction().equals("share")) {
				status = STATUS_AP;
				btn_create.setVisibility(View.GONE);
				btn_flash_close
						.setVisibility(View.VISIBLE);

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (null != mReceiver) {
			unregisterReceiver(mReceiver);
		}

		if (server != null && server.getStartStatus()) {
			server.quit();
		}

		// Deregisters from the shared callback list so Wi-Fi events stop reaching a destroyed
		// activity.
		WTBroadcast.ehList.remove(this);
		WifiAdmin wifiAdmin = WifiAdmin.getInstance(this);

		// As hotspot owner the AP is switched off by passing false to createWiFiAP; as a Wi-Fi
		// client the radio is closed instead; when idle nothing is touched.
		if (this.status == this.STATUS_AP) {
			wifiAdmin.createWiFiAP(
					wifiAdmin.createWifiInfo(wifiAdmin.getApSSID(), "81028066",
							1, "ap"), false);
		} else if (this.status == this.STATUS_WIFI) {
			wifiAdmin.closeWifi();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_tab_layout);
		app = (MyApp) getApplication();

		initView();

		// 注册监听事件
		WTBroadcast.ehList.add(this);

		wifiAdmin = WifiAdmin.getInstance(this);
		densityUtil = new DensityUtil(this);
		
		mReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		
		filter.addAction("cn.com.brasarix.multiscreen.filefinish");
		filter.addAction("cn.com.brasarix.multiscreen.fileprogress");
		filter.addAction("cn.com.brasarix.multiscreen.filesize");
		filter.addAction("cn.com.brasarix.multiscreen.fileok");
		filter.addAction("share");
		registerReceiver(mReceiver, filter);
		
		// Starts FlashService now, so that sendFiles can later deliver "sendfile" intents to an
		// already running service.
		startService(new Intent(ShareTabActivity.this, FlashService.class));

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				String userInfo = null;
				int index = -1;
				int i = -1;

				switch (msg.what) {
				case UPDATE_USER_INFO:
					userInfo = (String) msg.obj;

					// Each user is shown as a single-line label with a portrait icon above it,
					// capped at 5 ems.
					TextView userView = new TextView(ShareTabActivity.this);
					userView.setText(userInfo);
					userView.setTextColor(Color.WHITE);
					userView.setSingleLine(true);
					userView.setMaxEms(5);

					Drawable drawable = getResources().getDrawable(
							R.drawable.user_info_area_portrait_default);
					// setCompoundDrawables draws a drawable only at the bounds it already has, so
					// bounds are set to its intrinsic minimum size first.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					userView.setCompoundDrawables(null, drawable, null, null);
					userView.setCompoundDrawablePadding(densityUtil.dip2px(3));

					userView.setGravity(Gravity.CENTER);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.leftMargin = densityUtil.dip2px(10);
					layoutParams.topMargin = densityUtil.dip2px(5);
					// User views are appended after child 0 of layout_addview, which every removal
					// keeps, so user view n sits at child n + 1.
					layout_addview.addView(userView, layoutParams);
					break;
				case REMOVE_USER_INFO:
					// arg1 is a position in addrs; -1 means findAddrIndex found nothing, and then
					// neither the view nor the list changes.
					index = msg.arg1;
					if (index != -1) {
						if (layout_addview != null) {
							// Offset by one for the kept child 0. Example: index 1 removes child 2
							// and addrs entry 1.
							layout_addview.removeViewAt(index + 1);
						}
						if (addrs != null) {
							addrs.remove(index);
						}
					}
					break;
				case ADD_ADDR:
					addrs.add((String) msg.obj);
					break;
				case REMOVE_ADDR:
					// The address is turned into an index here and removed by a second
					// REMOVE_USER_INFO message. Example: addrs ["a","b"] with obj "b" gives i = 1.
					i = findAddrIndex((String) msg.obj);
					Message rmsg = handler.obtainMessage();
					rmsg.what = REMOVE_USER_INFO;
					rmsg.arg1 = i;
					handler.sendMessage(rmsg);
					break;
				case OFFLINE_FAILED:
				case OFFLINE_SUCCEED:

					// arg1: 1 = close the connection, 2 = quit the activity
					if (msg.arg1 == 1) {
						WifiAdmin wifiAdmin = WifiAdmin.getInstance(ShareTabActivity.this);
						if (status == STATUS_AP) {
							wifiAdmin.createWiFiAP(wifiAdmin.createWifiInfo(wifiAdmin.getApSSID(), "81028066", 1, "ap"), false);
						} else if (status == STATUS_WIFI) {
							wifiAdmin.closeWifi();
						}
						status = STATUS_NO;
						btn_create.setVisibility(View.VISIBLE);
						btn_flash_close.setVisibility(View.INVISIBLE);
                    
					} else if (msg.arg1 == 2) {
						finish();
					}
					
					break;
				}
			}
		};

	}

	private void initView() {
		layoutInflater = LayoutInflater.from(this);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		int count = fragmentArray.length;

		for (int i = 0; i < count; i++) {
			// The label is used only as the tab tag; the indicator view shows just the icon.
			TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i])
					.setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, fragmentArray[i], null);
			mTabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.selector_tab_background);
		}

		btn_create = (Button) findViewById(R.id.btn_create);
		btn_create.setOnClickListener(this);

		btn_flash_close = (ImageButton) findViewById(R.id.btn_flash_close);
		btn_flash_close.setOnClickListener(this);

		layout_addview = (LinearLayout) findViewById(R.id.layout_addview);

		TextView tv_nickname = (TextView) findViewById(R.id.tv_nickname);

		// The host name is used both when the preference is missing and when it is stored empty.
		String nickName = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("nickname", app.getHostName());

		if (nickName.equals("")) {
			nickName = app.getHostName();
		}

		tv_nickname.setText(nickName);

	}

	private View getTabItemView(int index) {
		View view = layoutInflater.inflate(R.layout.tab_item_view, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
		imageView.setImageResource(mImageViewArray[index]);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_flash_close:
			quitFlash(1);
			break;
		case R.id.btn_create:
			Intent intent = new Intent(this, CreateHotspotActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new intent to this activity jumps to the last tab, the history page.
		mTabHost.setCurrentTab(fragmentArray.length - 1);
	}

	@Override
	public void handleConnectChange(Intent intent) {
		Parcelable parcelableExtra = intent
				.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (null != parcelableExtra) {
			NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
			State state = networkInfo.getState();
			switch (state) {
			case CONNECTED:
				WifiAdmin wifiAdmin = WifiAdmin.getInstance(this);
				String ssid = wifiAdmin.getSSID();
				// Only networks whose SSID contains "JLMS-" count as a peer connection; any other
				// network leaves the status unchanged.
				if (ssid.contains("JLMS-")) {
					this.status = this.STATUS_WIFI;
					btn_create.setVisibility(View.GONE);
					btn_flash_close.setVisibility(View.VISIBLE);
				}
				break;
			case DISCONNECTED:
				if (status == STATUS_WIFI) {
					// Removes all user views after child 0 and reads addrs.size() before the list
					// is cleared. This only runs when the status was Wi-Fi client.
					layout_addview.removeViews(1, addrs.size());
					status = STATUS_NO;
					btn_create.setVisibility(View.VISIBLE);
					btn_flash_close.setVisibility(View.INVISIBLE);
					addrs.clear();
				}
				break;
			}

		}
	}

	@Override
	public void scanResultsAvailable() {
	}

	@Override
	public void wifiStatusNotification() {
	}

	@Override
	public void apStatusChange() {
		// 11 = AP disabled, 10 = AP disabling
		int ap_status = wifiAdmin.getWifiApState();
		if (ap_status == 11
				|| ap_status == 10) {
			// Any state other than these two leaves the strip and status as they are.
			layout_addview.removeViews(1, addrs.size());
			status = STATUS_NO;
			btn_create.setVisibility(View.VISIBLE);
			btn_flash_close.setVisibility(View.INVISIBLE);
			addrs.clear();
		}
	}

	/**
	 * type 1 closes sharing and type 2 quits the activity; it is passed through as arg1 to the
	 * handler's offline branch.
	 */
	private void quitFlash(final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert_activity_title);
		builder.setMessage((type == 1) ? getString(R.string.close_flash_or_not) : getString(R.string.quit_flash_or_not));
		builder.setNeutralButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Message msg = new Message();
						msg.arg1 = type;
						
						// The user strip and addrs are cleared here on confirm, before the handler
						// resets the radio and buttons.
						layout_addview.removeViews(1, addrs.size());
						addrs.clear();
						msg.what = OFFLINE_SUCCEED;

						handler.sendMessage(msg);
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Not cancelable, so the dialog closes only through the confirm or cancel button.
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back asks for confirmation while sharing is active and finishes at once when idle;
			// in both cases the key is consumed.
			if (status != STATUS_NO) {
				quitFlash(2);
			} else {

				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Linear search for the first equal entry; returns -1 when absent, which REMOVE_USER_INFO
	 * treats as a no-op.
	 */
	private int findAddrIndex(String addr) {
		for (int i = 0; i < addrs.size(); i++) {
			if (addr.equals(addrs.get(i))) {
				return i;
			}
		}
		return -1;
	}

	public void sendFiles(BaseFragment fragment, ArrayList<String> filePathList) {
		// With no connection the files are not queued; the user is sent to hotspot creation
		// instead, and the fragment's selection is cleared only after the paths are handed to the
		// service.
		if (this.status==STATUS_NO) {
			onClick(this.btn_create);
		} else {
			Intent intent = new Intent(ShareTabActivity.this, FlashService.class).putExtra("choose_path", filePathList);
			intent.setAction("sendfile");
			startService(intent);
			fragment.onClear();
		}
	}
}
