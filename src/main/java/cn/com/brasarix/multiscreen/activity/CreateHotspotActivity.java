/*
 * Lets the user share by turning on the device's hotspot under an SSID made of a fixed prefix plus
 * an encoded nickname, or find other such hotspots by scanning for that prefix. onResume runs
 * init, which picks the starting view from the current Wi‑Fi and hotspot state and starts the scan
 * watcher. The create button either acts at once or shows an in-page dialog, whose confirm action
 * is chosen by wTOperateEnum. Two polling threads, WTSearchProcess and CreateAPProcess, and the
 * WTBroadcast callbacks all post codes to one Handler, which updates the list and views and may
 * finish the activity. The activity registers with WTBroadcast in initView and removes itself in
 * onDestroy.
 */
package cn.com.brasarix.multiscreen.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.brasarix.multiscreen.adapter.WTAdapter;
import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.broadcast.WTBroadcast;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.util.WifiAdmin;
import cn.com.brasarix.multiscreen.wifi.MobileDataSwitcher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CreateHotspotActivity extends Activity implements WTBroadcast.EventHandler {
	/**
	 * Handler message codes; m_nWTScanResult, m_nWTConnectResult and m_nCreateAPResult are also
	 * used as values of wTOperateEnum, so one number can name both a handler message and a dialog
	 * action.
	 */
	public final static int m_nWTSearchTimeOut = 0;
	public final static int m_nWTScanResult = 1;
	public final static int m_nWTConnectResult = 2;
	public static final int m_nCreateAPResult = 3;
	public static final int m_nUserResult = 4;
	public static final int m_nWTConnected = 5;
	public final static String FIRST_OPEN_KEY = "version";
	public final static String WIFI_AP_HEADER = "JLMS-";
	/**
	 * Passphrase passed with the prefixed SSID each time this screen builds its own hotspot
	 * configuration.
	 */
	public final static String WIFI_AP_PASSWORD = "jlmspass";

	private Button m_btnBack;
	private Button m_btnCreateWT;
	private Button m_btnConfirmDialog;
	private Button m_btnCancelDialog;
	private TextView m_textVPromptAP;
	private TextView m_textVContentDialog;
	private TextView m_textVWTPrompt;
	private LinearLayout m_LinearLDialog;
	private LinearLayout layout_create_hotspot;
	private LinearLayout m_linearLCreateAP;
	private ListView m_listVWT;
	private ProgressBar m_progBarCreatingAP;

	private MyApp app;
	private MobileDataSwitcher dataSwitcher;

	private WifiAdmin m_wiFiAdmin;
	/**
	 * Holds only scan results whose SSID starts with WIFI_AP_HEADER; the adapter is given this
	 * same list object, so it is cleared and refilled in place and the adapter is then notified.
	 */
	private ArrayList<ScanResult> m_listWifi = new ArrayList<>();;
	private WTAdapter m_wTAdapter;

	private WTSearchProcess m_wtSearchProcess;
	private CreateAPProcess m_createAPProcess;
	/**
	 * Action the dialog's confirm button runs; starts as m_nUserResult, which falls to the confirm
	 * switch's default branch and does nothing.
	 */
	private int wTOperateEnum = m_nUserResult;

	/**
	 * Looks up getWifiApState by name through reflection; states 3 and 13 count as on, and any
	 * failure to find or invoke the method yields false.
	 */
	public boolean isWifiApEnabled() {
		boolean isOn = false;

		try {
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			Method method = wifiManager.getClass().getMethod(
					"getWifiApState");
			int apState = (Integer) method.invoke(wifiManager);
			isOn = (3 == apState) || (13 == apState);
		} catch (Exception e) {

		}

		return isOn;
	}

	/**
	 * True only while the Wi‑Fi network reports connected, not merely while Wi‑Fi is switched on.
	 */
	public boolean isWifiConnect() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		return wifiNetwork.isConnected();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_create_hotspot);

		m_wtSearchProcess = new WTSearchProcess();
		m_createAPProcess = new CreateAPProcess();
		m_wiFiAdmin = WifiAdmin.getInstance(this);

		// Must run before onResume's init, which uses the views and adapter set up here; it also
		// registers this activity for WTBroadcast callbacks.
		this.initView();
		app = (MyApp) getApplication();
		dataSwitcher = new MobileDataSwitcher(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes a press that lands outside the window plus the touch slop, so it never reaches
		// the default Activity handling, which can close a dialog-style window on an outside
		// touch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isOutOfBounds(this, event)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Coordinates are relative to the window. With a slop of 24 and a decor view 600 wide, x = 630
	 * is outside (630 > 624), while x = -20 is still inside (-20 is not below -24).
	 */
	private boolean isOutOfBounds(Activity context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context)
				.getScaledWindowTouchSlop();
		final View decorView = context.getWindow().getDecorView();
		return (x < -slop) || (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-evaluates the screen on every resume; init returns early while either watcher thread
		// is running.
		this.init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in initView so broadcasts stop reaching this destroyed
		// activity.
		WTBroadcast.ehList.remove(this);
	}

	private void initView() {

		m_btnBack = (Button) this.findViewById(R.id.back_btn_wt_main);
		m_btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		layout_create_hotspot = (LinearLayout) this
				.findViewById(R.id.layout_create_hotspot);
		m_linearLCreateAP = (LinearLayout) this
				.findViewById(R.id.create_ap_llayout_wt_main);
		m_progBarCreatingAP = (ProgressBar) this
				.findViewById(R.id.creating_progressBar_wt_main);
		m_textVPromptAP = (TextView) this
				.findViewById(R.id.prompt_ap_text_wt_main);
		m_btnCreateWT = (Button) this.findViewById(R.id.create_btn_wt_main);
		m_btnCreateWT.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Branches are tested in order. Hotspot state 4 only shows a toast. Wi‑Fi on, or a
				// hotspot on under a foreign SSID, asks before creating. Our own prefixed hotspot
				// on asks to turn it off (m_nWTScanResult). Otherwise the hotspot is created at
				// once.
				if (m_wiFiAdmin.getWifiApState() == 4) {
					Toast.makeText(getApplicationContext(),
							R.string.not_create_ap, Toast.LENGTH_SHORT).show();
				} else if (m_wiFiAdmin.mWifiManager.isWifiEnabled()) {
					wTOperateEnum = m_nCreateAPResult;
					m_LinearLDialog.setVisibility(View.VISIBLE);
					m_textVContentDialog
							.setText(R.string.close_wifi_prompt);
				} else if ((m_wiFiAdmin.getWifiApState() == 3 || m_wiFiAdmin
						.getWifiApState() == 13)
						&& !m_wiFiAdmin.getApSSID().startsWith(WIFI_AP_HEADER)) {
					wTOperateEnum = m_nCreateAPResult;
					m_LinearLDialog.setVisibility(View.VISIBLE);
					m_textVContentDialog.setText(R.string.ap_used);
				} else if ((m_wiFiAdmin.getWifiApState() == 3 || m_wiFiAdmin
						.getWifiApState() == 13)
						&& m_wiFiAdmin.getApSSID().startsWith(WIFI_AP_HEADER)) {
					wTOperateEnum = m_nWTScanResult;
					m_LinearLDialog.setVisibility(View.VISIBLE);
					m_textVContentDialog.setText(R.string.close_ap_prompt);
				} else {
					// Stops the search watcher so its timeout cannot post while the hotspot is
					// starting.
					if (m_wtSearchProcess.running) {
						m_wtSearchProcess.stop();
					}
					//关闭移动网络
					dataSwitcher.setMobileDataStatus(false);
					//关闭wifi
					m_wiFiAdmin.closeWifi();
					//创建AP
					WifiConfiguration wifiConfig = m_wiFiAdmin.createWifiInfo(WIFI_AP_HEADER 
							+ getLocalHostName(),
							WIFI_AP_PASSWORD, 0,
							"ap");
					// The SSID is the prefix plus the Base64 nickname (nickname ab gives
					// JLMS-YWI=); the same configuration goes to setWifiApConfiguration and then
					// to setWifiApEnabled.
					m_wiFiAdmin.setWifiApConfiguration(wifiConfig);
					m_wiFiAdmin.setWifiApEnabled(wifiConfig, true);
					// CreateAPProcess polls the hotspot state and posts m_nCreateAPResult; until
					// that message is handled, the views below show the creating spinner.
					m_createAPProcess.start();
					// The peer list is emptied in place and the adapter refreshed, so no stale
					// entries show while creating.
					m_listWifi.clear();
					m_wTAdapter.setData(m_listWifi);
					m_wTAdapter.notifyDataSetChanged();
					layout_create_hotspot.setVisibility(View.GONE);
					m_linearLCreateAP.setVisibility(View.VISIBLE);
					m_progBarCreatingAP.setVisibility(View.VISIBLE);
					m_btnCreateWT.setVisibility(View.GONE);
					m_textVWTPrompt.setVisibility(View.GONE);
					m_textVPromptAP
							.setText(getString(R.string.creating_ap));
				}
			}
		});
		m_listVWT = (ListView) this.findViewById(R.id.wt_list_wt_main);
		m_wTAdapter = new WTAdapter(this, m_listWifi);
		m_listVWT.setAdapter(m_wTAdapter);
		m_textVWTPrompt = (TextView) this.findViewById(R.id.wt_prompt_wt_main);
		m_LinearLDialog = (LinearLayout) this
				.findViewById(R.id.dialog_layout_wt_main);
		m_textVContentDialog = (TextView) this
				.findViewById(R.id.content_text_wtdialog);
		m_btnConfirmDialog = (Button) this
				.findViewById(R.id.confirm_btn_wtdialog);
		m_btnCancelDialog = (Button) this
				.findViewById(R.id.cancel_btn_wtdialog);
		m_btnConfirmDialog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the dialog first, then runs the action the create button stored in
				// wTOperateEnum.
				m_LinearLDialog.setVisibility(View.GONE);
				switch (wTOperateEnum) {
				// Returns to search mode: stops the create watcher, applies the prefixed
				// configuration through setWifiApEnabled, then opens Wi‑Fi and restarts the search
				// watcher.
				case m_nWTConnectResult:
					m_textVWTPrompt.setVisibility(View.VISIBLE);
					m_textVWTPrompt.setText(R.string.wt_searching);
					m_linearLCreateAP.setVisibility(View.GONE);
					m_btnCreateWT.setVisibility(View.VISIBLE);
					m_btnCreateWT.setBackgroundResource(R.drawable.btn_red_nor);
					m_btnCreateWT.setText(getString(R.string.create_share));
					if (m_createAPProcess.running) {
						m_createAPProcess.stop();
					}
					WifiConfiguration wifiConfig = m_wiFiAdmin.createWifiInfo(WIFI_AP_HEADER
									+ getLocalHostName(),
									WIFI_AP_PASSWORD, 0,
									"ap");
					m_wiFiAdmin.setWifiApConfiguration(wifiConfig);
					m_wiFiAdmin.setWifiApEnabled(wifiConfig, true);
					m_wiFiAdmin.OpenWifi();
					m_wtSearchProcess.start();
					break;
				// Turns our own hotspot off by passing a configuration built from its current SSID
				// to createWiFiAP with false, then reopens Wi‑Fi, restarts the search timer and
				// requests a fresh scan, whose results come back through scanResultsAvailable.
				case m_nWTScanResult:
					m_textVWTPrompt.setVisibility(View.VISIBLE);
					m_textVWTPrompt.setText("");
					m_linearLCreateAP.setVisibility(View.GONE);
					m_btnCreateWT.setBackgroundResource(R.drawable.btn_red_nor);
					m_btnCreateWT.setText(getString(R.string.create_share));
					WifiConfiguration apOffConfig = m_wiFiAdmin.createWifiInfo(
							m_wiFiAdmin.getApSSID(), "81028066",
							1,
							"ap");
					m_wiFiAdmin.createWiFiAP(apOffConfig, false);
					m_wiFiAdmin.OpenWifi();
					m_wtSearchProcess.start();
					m_wiFiAdmin.startScan();
					m_textVWTPrompt.setVisibility(View.VISIBLE);
					m_textVWTPrompt.setText(R.string.wt_searching);
					m_linearLCreateAP.setVisibility(View.GONE);
					break;
				// Same steps as the direct create path in the create button's handler; keep the
				// two in step when changing either.
				case m_nCreateAPResult:
					if (m_wtSearchProcess.running) {
						m_wtSearchProcess.stop();
					}
					//关闭移动网络
					dataSwitcher.setMobileDataStatus(false);
					//关闭wifi
					m_wiFiAdmin.closeWifi();
					//创建AP
					WifiConfiguration newWifiConfig = m_wiFiAdmin.createWifiInfo(WIFI_AP_HEADER
									+ getLocalHostName(),
									WIFI_AP_PASSWORD, 0,
									"ap");
					m_wiFiAdmin.setWifiApConfiguration(newWifiConfig);
					m_wiFiAdmin.setWifiApEnabled(newWifiConfig, true);
					m_createAPProcess.start();
					m_listWifi.clear();
					m_wTAdapter.setData(m_listWifi);
					m_wTAdapter.notifyDataSetChanged();
					layout_create_hotspot.setVisibility(View.GONE);
					m_linearLCreateAP.setVisibility(View.VISIBLE);
					m_progBarCreatingAP.setVisibility(View.VISIBLE);
					m_btnCreateWT.setVisibility(View.GONE);
					m_textVWTPrompt.setVisibility(View.GONE);
					m_textVPromptAP
							.setText(getString(R.string.creating_ap));
					break;
				default:
					break;
				}
			}
		});
		m_btnCancelDialog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_LinearLDialog.setVisibility(View.GONE);				
			}
		});

		// Pairs with the removal in onDestroy.
		WTBroadcast.ehList.add(this);
	}

	/**
	 * Falls back to the application's host name when no nickname is stored or it is empty, then
	 * Base64-encodes the bytes; trim drops the line break that Base64.DEFAULT appends, so ab gives
	 * YWI=.
	 */
	public String getLocalHostName() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String nickName = preferences.getString("nickname", 
				((MyApp)getApplication()).getHostName());
		if (nickName.equals("")) {
			nickName = ((MyApp)getApplication()).getHostName();
		}
		return Base64.encodeToString(nickName.getBytes(),Base64.DEFAULT).trim();
	}
	
	private void init() {
		// Leaves the screen alone while a search or a hotspot start is in progress, so a resume
		// does not start a second watcher thread.
		if (m_wtSearchProcess.running || m_createAPProcess.running){
			return;
		}
		// The three checks are independent and run in order, so more than one block can apply;
		// with Wi‑Fi neither connected nor hosting, Wi‑Fi is switched on and a scan and the search
		// timer begin.
		if ((!isWifiConnect()) && (! isWifiApEnabled())) {
			m_wiFiAdmin.OpenWifi();
			m_wtSearchProcess.start();
			m_wiFiAdmin.startScan();
			m_textVWTPrompt.setVisibility(View.VISIBLE);
			m_textVWTPrompt.setText(R.string.wt_searching);
			m_linearLCreateAP.setVisibility(View.GONE);
			m_btnCreateWT.setBackgroundResource(R.drawable.btn_red_nor);
			m_btnCreateWT.setText(getString(R.string.create_share));
		}
		// When connected, the cached results of the last scan are filtered by prefix at once,
		// while a new scan and the search timer run.
		if (isWifiConnect()) {
			m_wiFiAdmin.startScan();
			m_wtSearchProcess.start();
			m_textVWTPrompt.setVisibility(View.VISIBLE);
			m_textVWTPrompt.setText(R.string.wt_searching);
			m_linearLCreateAP.setVisibility(View.GONE);
			m_btnCreateWT.setBackgroundResource(R.drawable.btn_red_nor);
			m_btnCreateWT.setText(getString(R.string.create_share));
			m_listWifi.clear();
			if (m_wiFiAdmin.mWifiManager.getScanResults() != null) {
				int result_size = m_wiFiAdmin.mWifiManager.getScanResults()
						.size();
				for (int i = 0; i < result_size; i++) {
					if (m_wiFiAdmin.mWifiManager.getScanResults().get(i).SSID
							.startsWith(WIFI_AP_HEADER)) {
						m_listWifi.add(m_wiFiAdmin.mWifiManager
								.getScanResults().get(i));
					}
				}
				// The log reports the unfiltered result count, not the number kept.
				Log.i("way", "wifi size:"
						+ m_wiFiAdmin.mWifiManager.getScanResults().size());
			}
			m_wTAdapter.setData(m_listWifi);
			m_wTAdapter.notifyDataSetChanged();
		}
		// Our own hotspot is already on, so the view shows the close-share button and the SSID in
		// the prompt instead of the search view.
		if (isWifiApEnabled() && m_wiFiAdmin.getApSSID().startsWith(WIFI_AP_HEADER)) {
			m_textVWTPrompt.setVisibility(View.GONE);
			m_linearLCreateAP.setVisibility(View.VISIBLE);
			m_progBarCreatingAP.setVisibility(View.GONE);
			m_btnCreateWT.setVisibility(View.VISIBLE);
			m_btnCreateWT.setBackgroundResource(R.drawable.x_ap_close);
			m_btnCreateWT.setText(getString(R.string.close_share));
			m_textVPromptAP.setText(new StringBuilder()
					.append(getString(R.string.pre_wt_connect_ok))
					.append(getString(R.string.middle_wt_connect_ok))
					.append(m_wiFiAdmin.getApSSID())
					.append(getString(R.string.suf_wt_connect_ok)).toString());
		}
	}

	/**
	 * Created as a field, so it binds to the looper of the thread constructing the activity, the
	 * main thread; watcher threads and broadcast callbacks post here so that view changes run on
	 * that thread.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case m_nWTSearchTimeOut:
				// After 30 s the search watcher posts this on every 10 ms wake until it is
				// stopped; stopping here ends that, and the empty-list prompt is shown.
				m_wtSearchProcess.stop();
				m_listWifi.clear();
				m_textVWTPrompt.setVisibility(View.VISIBLE);
				m_textVWTPrompt.setText(R.string.wt_list_empty);
				break;
			case m_nWTScanResult:
				// Keeps only prefixed SSIDs. The watcher is stopped and the adapter refreshed only
				// when at least one matches; otherwise the search and its timeout carry on.
				m_listWifi.clear();
				List<ScanResult> scanResults = m_wiFiAdmin.mWifiManager.getScanResults();
				int result_size = scanResults.size();
				if(result_size > 0) {
					for(int i = 0; i < result_size; i++) {
						ScanResult scanResult = scanResults.get(i);
						Log.i("way","SSID = " + scanResult.SSID);
						if (scanResult.SSID.startsWith(WIFI_AP_HEADER)) {
							m_listWifi.add(scanResult);
						}
					}
					
					if (m_listWifi.size() > 0) {
						m_wtSearchProcess.stop();
						m_textVWTPrompt.setVisibility(View.GONE);
						m_wTAdapter.setData(m_listWifi);
						m_wTAdapter.notifyDataSetChanged();
					}
				}
				break;
			case m_nWTConnectResult:
				m_wTAdapter.notifyDataSetChanged();
				System.out.println("m_nWTConnectResult:" + "1");

				// Any other connected network leaves the screen open.
				if (m_wiFiAdmin.getSSID().contains(WIFI_AP_HEADER)) {
					// 判断连上的ＷＩＦＩ是不是带我们的标识
					System.out.println("m_nWTConnectResult:" + "2");
					finish();
				}
				break;
			case m_nCreateAPResult:
				// The watcher posts as soon as the AP is on, or after 30 s. This stop ends the
				// posting, and the AP state checked here decides success; results it posted
				// before the stop are dropped.
				if (!m_createAPProcess.running) {
					break;
				}
				m_createAPProcess.stop();
				m_progBarCreatingAP.setVisibility(View.GONE);
				// Success needs both an on state (3 or 13) and our prefix; a hotspot that came up
				// under another SSID is shown as a failure.
				if (m_wiFiAdmin.getWifiApState() == 3
						|| m_wiFiAdmin.getWifiApState() == 13) {
					if (m_wiFiAdmin.getApSSID().startsWith(WIFI_AP_HEADER)) {
						m_textVWTPrompt.setVisibility(View.GONE);
						m_linearLCreateAP.setVisibility(View.VISIBLE);
						m_btnCreateWT.setVisibility(View.VISIBLE);
						m_btnCreateWT
								.setBackgroundResource(R.drawable.x_ap_close);
						m_textVPromptAP
								.setText(new StringBuilder()
										.append(getString(R.string.pre_wt_connect_ok))
										.append(getString(R.string.middle_wt_connect_ok))
										.append(m_wiFiAdmin.getApSSID())
										.append(getString(R.string.suf_wt_connect_ok))
										.toString());
						// Announces the ready hotspot with a "share" broadcast before closing the
						// screen.
						sendBroadcast(new Intent("share"));
						finish();
					} else {
						m_btnCreateWT.setVisibility(View.VISIBLE);
						m_btnCreateWT.setBackgroundResource(R.drawable.btn_red_nor);
						m_textVPromptAP
								.setText(R.string.create_ap_fail);
					}
				} else {
					m_btnCreateWT.setVisibility(View.VISIBLE);
					m_btnCreateWT.setBackgroundResource(R.drawable.btn_red_nor);
					m_textVPromptAP
							.setText(R.string.create_ap_fail);
				}
				break;
			}
		}
	};

	@Override
	public void apStatusChange() {

	}

	@Override
	public void handleConnectChange(Intent intent) {
		// Only a CONNECTED state is forwarded to the handler; other states, and intents without
		// network info, are ignored.
		Parcelable parcelableExtra = intent
				.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (null != parcelableExtra) {
			NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
			State state = networkInfo.getState();
			switch (state) {
			case CONNECTED:
				handler.sendMessage(handler.obtainMessage(m_nWTConnectResult));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void scanResultsAvailable() {
		// Hands off to the handler, which reads the fresh results and refreshes the list.
		handler.sendMessage(handler.obtainMessage(m_nWTScanResult));
	}

	@Override
	public void wifiStatusNotification() {
		m_wiFiAdmin.mWifiManager.getWifiState();
	}

	/**
	 * Search timeout watcher: once 30 s have passed since start, it posts m_nWTSearchTimeOut on
	 * each 10 ms wake until running is cleared. Started at time t, the first post comes at about
	 * t+30000 ms.
	 */
	class WTSearchProcess implements Runnable {
		/**
		 * volatile, so a stop from the main thread is seen by the loop at its next check.
		 */
		public volatile boolean running = false;

		private long startTime = 0;

		private Thread thread = null;

		public void run() {
			while (running) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - this.startTime >= 30000) {
					handler.sendMessage(handler.obtainMessage(m_nWTSearchTimeOut));
				}

				try {
					Thread.sleep(10);
				} catch (Exception e) {

				}
			}
		}

		/**
		 * running and startTime are set before Thread.start, which makes them visible to the new
		 * thread's first loop check.
		 */
		public void start() {
			this.thread = new Thread(this);
			this.running = true;
			this.startTime = System.currentTimeMillis();
			this.thread.start();
		}

		/**
		 * Only clears the flag; the thread ends after its current sleep, and messages it posted
		 * just before can still reach the handler.
		 */
		public void stop() {
			this.running = false;
			this.thread = null;
			this.startTime = 0L;
		}
	}

	/**
	 * Hotspot-start watcher: every 5 ms it posts m_nCreateAPResult once the state is 3 or 13, or
	 * after 30 s whatever the state, and repeats until stopped; the handler stops it on the first
	 * such message it handles.
	 */
	class CreateAPProcess implements Runnable {
		public volatile boolean running = false;

		private long startTime = 0L;

		private Thread thread = null;

		public void run() {
			while (this.running) {
				if (m_wiFiAdmin.getWifiApState() != 3
						&& m_wiFiAdmin.getWifiApState() != 13) {
					if (System.currentTimeMillis() - this.startTime >= 30000L) {
						handler.sendMessage(handler.obtainMessage(m_nCreateAPResult));
					}
				} else {
					handler.sendMessage(handler.obtainMessage(m_nCreateAPResult));
				}

				try {
					Thread.sleep(5L);
				} catch (Exception e) {

				}
			}

		}

		public void start() {
			this.thread = new Thread(this);
			this.running = true;
			this.startTime = System.currentTimeMillis();
			this.thread.start();
		}

		/**
		 * The handler checks running, so clearing it here makes the handler drop the extra results
		 * posted before the loop notices.
		 */
		public void stop() {
			this.running = false;
			this.thread = null;
			this.startTime = 0L;
		}
	}

}
