/*
 * Shows a screen that offers to reconnect or to exit. Reconnect either repeats a password login
 * through MyService, using the user and password kept in MyApp, or opens a QR scanner whose result
 * goes to MyService as a token login. A receiver registered in onCreate and unregistered in
 * onDestroy turns "SUCCEED" and "FAILURE" broadcasts into Handler messages, which show a toast
 * and, on success only, close the screen. MyApp's dialog-shown flag is set true on entry and on
 * exit, and false after a reconnect attempt.
 */
package cn.com.brasarix.multiscreen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.com.brasarix.multiscreen.bean.MsgConstant;
import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.control.MyService;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.util.ToastUtils;

import com.mining.app.zxing.scan.MipcaActivityCapture;

public class AlertActivity extends BaseActivity{
	private MyApp app;
	private Button btn_exit,btn_reconnect;
	private static final int SCANNIN_GREQUEST_CODE = 100;
	private ReconnectReceiver mReceiver;
	private final int SUCCEED=1;
	private final int FAILURE=-1;
	/**
	 * Bound to the looper of the thread that builds the activity, so the toasts and finish() below
	 * run on that thread even though the receiver only posts messages.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case SUCCEED:
				ToastUtils.showToast(AlertActivity.this, 
						AlertActivity.this.getString(R.string.alert_activity_reconnect_succeed), 
						Toast.LENGTH_SHORT);
				// Only success closes the screen; after a failure it stays open so the user can
				// press reconnect again.
				AlertActivity.this.finish();
				break;
			case FAILURE:
				ToastUtils.showToast(AlertActivity.this, 
						AlertActivity.this.getString(R.string.alert_activity_reconnect_failed), 
						Toast.LENGTH_SHORT);
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert);
		setTitle(R.string.alert_activity_title);
		
		findViews();
		setParams();
		addListeners();		
		mReceiver=new ReconnectReceiver();
		IntentFilter mFilter=new IntentFilter();
		mFilter.addAction("SUCCEED");
		mFilter.addAction("FAILURE");
		// Every registration here is matched by the unregisterReceiver call in onDestroy.
		registerReceiver(mReceiver,mFilter);
	}	
	
	private void findViews() {
		btn_exit=(Button) findViewById(R.id.btn_exit);
		btn_reconnect=(Button) findViewById(R.id.btn_reconnect);
	}

	private void setParams() {
		app=(MyApp)getApplication();
		app.setDialogShow(true);
	}

	private void addListeners() {
		// The activity itself is the listener, so both buttons are handled by the onClick override
		// below.
		btn_exit.setOnClickListener(this);
		btn_reconnect.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_reconnect:
			// If the login type matches neither constant, nothing is started, but the flag below
			// is still cleared.
			if(app.getLoginType()==MsgConstant.LOGIN_PASSWORD){
				Intent intent=new Intent(this,MyService.class);
				intent.setAction("cn.com.brasarix.multiscreen.LOGIN");
				intent.putExtra("login", MsgConstant.LOGIN_PASSWORD);
				intent.putExtra("user", app.getUserBean());
				intent.putExtra("password", app.getPassword());
				startService(intent);
			}else if(app.getLoginType()==MsgConstant.LOGIN_TOKEN){
				Intent intent = new Intent();
				intent.setClass(this, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The scan result comes back through onActivityResult under SCANNIN_GREQUEST_CODE.
				startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
			}
			// Cleared as soon as the request is sent, before the service reports success or
			// failure.
			app.setDialogShow(false);
			break;
		case R.id.btn_exit:
			app.setDialogShow(true);
			AlertActivity.this.finish();
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case SCANNIN_GREQUEST_CODE:
			// A cancelled scan does nothing. On success the scanner's "result" string is sent to
			// the service under the "uri" extra.
			if(resultCode == RESULT_OK){
				Bundle bundle=data.getExtras();
				Intent intent=new Intent(this,MyService.class);
				intent.setAction("cn.com.brasarix.multiscreen.LOGIN");
				intent.putExtra("login", MsgConstant.LOGIN_TOKEN);
				intent.putExtra("uri",bundle.getString("result"));
				this.startService(intent);
			}
			break;
		}
	}
	
	@Override
	public void exit() {
		super.exit();
	}
	
	public class ReconnectReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("SUCCEED".equals(action)){
				mHandler.sendEmptyMessage(SUCCEED);
			}else if("FAILURE".equals(action)){
				mHandler.sendEmptyMessage(FAILURE);
			}
		}
	}
}
