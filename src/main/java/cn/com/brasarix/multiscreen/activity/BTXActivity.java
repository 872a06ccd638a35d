/*
 * Shows a grid of page thumbnails for a document and keeps it in sync through MyService. onCreate
 * registers a receiver and sends a "btx" control JSON with event "sync". INFO broadcasts supply
 * the page count and a structure that reorders the grid items. BTX broadcasts then supply a file
 * path for each page. A progress dialog stays up until the pages arrive, and a 5-second timer
 * closes the screen if the grid is still empty. A tap hands the items and position to MyApp and
 * opens ShowBtxActivity; back sends "arrow" and then "stop" before finishing.
 */
package cn.com.brasarix.multiscreen.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.brasarix.multiscreen.util.ToastUtils;
import cn.com.brasarix.multiscreen.adapter.GridAdapter;
import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.control.MyService;
import cn.com.brasarix.multiscreen.data.BTXRequestJson;
import cn.com.brasarix.multiscreen.data.ControlJson;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.ui.MarqueeText;
import cn.com.brasarix.multiscreen.util.DensityUtil;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BTXActivity extends BaseActivity {
	private GridView mGridView;
	private GridAdapter mAdapter;
	private Intent intent;
	private Gson gson;
	private ControlJson controlJson;
	private BTXRequestJson btxJson;
	private ProgressDialog pd;
	private DensityUtil densityUtil;
	private BTXReceiver mReceiver;
	private MyApp app;
	private Timer mTimer;
	private TimerTask mTask;

	private boolean isTaskFinish = true;
	private final int NOTFOUND = 0;
	private int mPageCount;
	private int mPosition;
	private ImageButton btn_sync;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_btx);
        // Clears the window background drawable, so only the layout supplies what lies behind the
        // grid.
        getWindow().setBackgroundDrawable(null);
		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new GridAdapter(BTXActivity.this.getBaseContext());
		mGridView.setAdapter(mAdapter);

		// findViews only attaches a click handler here. setParams must run before the request
		// below because it creates controlJson, btxJson, gson and intent.
		findViews();
		setParams();
		addListeners();

		mReceiver = new BTXReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.brasarix.multiscreen.BTX");
		filter.addAction("cn.com.brasarix.multiscreen.PAGE");
		filter.addAction("cn.com.brasarix.multiscreen.INFO");
		filter.addAction("jlfinish");
		// Registered before the first sync request is sent, and unregistered in onDestroy.
		registerReceiver(mReceiver, filter);

		// One Intent object is reused for every request; each putExtra replaces the "json" extra
		// before the matching startService call.
		controlJson.setType("btx");
		btxJson.setEvent("sync");
		controlJson.setData(btxJson);
		intent.putExtra("json", gson.toJson(controlJson));
		startService(intent);

		MobclickAgent.onError(this);
	}

	private void findViews() {
		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titlebar_btxctrl);
		MarqueeText tv_title = (MarqueeText) titlebar.findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.main_ipctrl));
		titlebar.findViewById(R.id.layout_btn_title).setVisibility(View.VISIBLE);
		btn_sync = (ImageButton) titlebar.findViewById(R.id.btn_title_sync);
		btn_sync.setVisibility(View.VISIBLE);
		btn_sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends "stop" and then "sync", rebuilding the JSON before each startService. It
				// then empties the grid, so the next INFO rebuilds every item from scratch.
				pd.show();
				btxJson.setEvent("stop");
				controlJson.setData(btxJson);
				intent.putExtra("json", gson.toJson(controlJson));
				startService(intent);
				btxJson.setEvent("sync");
				controlJson.setData(btxJson);
				intent.putExtra("json", gson.toJson(controlJson));
				startService(intent);
				mAdapter.clear();
				mAdapter.resume();

			}
		});
	}

	private void setParams() {
		setTitle(getString(R.string.main_ipctrl));
		pd = new ProgressDialog(BTXActivity.this);
		pd.setTitle(R.string.progress_dialog_title);
		pd.setMessage(getString(R.string.progress_dialog_content));
		// Touching outside does not close the dialog; it is closed by the receiver or by the
		// timeout handler.
		pd.setCanceledOnTouchOutside(false);
		pd.show();

		DisplayMetrics disMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(disMetrics);
		controlJson = new ControlJson();
		btxJson = new BTXRequestJson();
		gson = new Gson();
		intent = new Intent(this, MyService.class);
		intent.setAction("cn.com.brasarix.multiscreen.CONTROL");
		densityUtil = new DensityUtil(BTXActivity.this);
		app = (MyApp) getApplication();
	}

	private void addListeners() {
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The items and index travel through MyApp rather than as Intent extras.
				app.setmItems(mAdapter.mItems);
				app.setPosition(position);
				BTXActivity.this.startActivity(new Intent(BTXActivity.this, ShowBtxActivity.class));

			}
		});

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Thumbnail work is paused during touch scroll and fling, and resumed only
					// once the grid is idle.
					mAdapter.resume();
					break;

				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mAdapter.pause();
					break;

				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					mAdapter.pause();
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// isTaskFinish keeps later resumes from scheduling the check again while one is pending.
		// It is set back to true only by the NOTFOUND handler. If the check finds items, the flag
		// stays false, so the check never runs again.
		if (isTaskFinish) {
			if (mTask == null) {
				mTask = new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer's own thread, so it only posts to mHandler and leaves
						// the dialog and finish() to the UI thread.
						System.out.println("count:" + mAdapter.getCount());
						if (mAdapter.getCount() <= 0) {
							mHandler.sendEmptyMessage(NOTFOUND);
						}
					}
				};
			}
			if (mTimer == null) {
				// The true argument makes the timer a daemon thread.
				mTimer = new Timer(true);
			}
			if (mTimer != null && mTask != null) {
				// A single run 5000 ms after the first resume; it does not repeat.
				mTimer.schedule(mTask, 5000);
				isTaskFinish = false;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// Cancels the timer so a pending check cannot fire after the activity is destroyed.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sends "arrow" before "stop", stops the adapter and finishes. Returning true consumes the
		// key, so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btxJson.setEvent("arrow");
			controlJson.setData(btxJson);
			intent.putExtra("json", gson.toJson(controlJson));
			startService(intent);

			btxJson.setEvent("stop");
			controlJson.setData(btxJson);
			intent.putExtra("json", gson.toJson(controlJson));
			startService(intent);

			mAdapter.stop();
			BTXActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case NOTFOUND:
				isTaskFinish = true;
				// The try block means a failure while dismissing still lets the toast and cleanup
				// run.
				try {
					// 如果有进度对话框，关闭它
					if (pd.isShowing()) {
						pd.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ToastUtils.showToast(BTXActivity.this, BTXActivity.this.getString(R.string.sync_error_timeout),
						Toast.LENGTH_SHORT);
				// Both are nulled because a cancelled java.util.Timer cannot schedule again. The
				// next onResume then builds a fresh timer and task.
				mTimer.cancel();
				mTimer = null;
				mTask.cancel();
				mTask = null;
				BTXActivity.this.finish();
				break;
			}
		};
	};

	/**
	 * Counts BTX arrivals and is reset to 0 once it reaches mPageCount.
	 */
	private int countPage = 0;

	class BTXReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals("cn.com.brasarix.multiscreen.BTX")) {
					// The file path goes to the item whose id equals page_num. If no item matches,
					// the path is dropped but the page is still counted.
					File file = new File(intent.getStringExtra("filePath"));
					int page_id = intent.getIntExtra("page_num", -1);
					for (GridAdapter.Item item : mAdapter.mItems) {
						if (item.id == page_id) {
							item.path = file.getPath();
							break;
						}
					}
					sendBroadcast(new Intent("jlrefresh"));
					mAdapter.notifyDataSetChanged();
					countPage++;
					// With mPageCount 3, the third BTX dismisses the dialog and resets the
					// counter. While mPageCount is still 0, the counter starts at 1 and never
					// equals it.
					if (countPage == mPageCount) {
						countPage = 0;
						pd.dismiss();
					}
				} else if (intent.getAction().equals("cn.com.brasarix.multiscreen.INFO")) {
					// Converts the 1-based page index to 0-based. A missing extra gives -2, and a
					// missing page_count gives 0.
					pd.dismiss();
					mPageCount = intent.getIntExtra("page_count", 0);
					mPosition = intent.getIntExtra("page_current_index", -1) - 1;
					resortItems(intent.getStringExtra("doc_struct"));
				} else if (intent.getAction().equals("cn.com.brasarix.multiscreen.PAGE")) {
					mPosition = intent.getIntExtra("page_current_index", -1) - 1;
					if (mPosition >= 0) {
						if (mPosition < mAdapter.mItems.size()) {
						}
					}
				} else if (intent.getAction().equals("jlfinish")) {
					BTXActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * jsonStr maps 1-based positions to page ids. For example, with items 3 and 7 in the adapter,
	 * {"1":7,"2":3,"3":9} gives [item 7, item 3, a new item with id 9]. A key outside 1..length
	 * throws before the final replace, so the adapter list is not rebuilt.
	 */
	private void resortItems(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			Iterator<String> keyIter = jsonObject.keys();
			List<GridAdapter.Item> images = new ArrayList<GridAdapter.Item>(jsonObject.length());
			// 初始化
			for(int i=0;i<jsonObject.length();i++){
				images.add(new GridAdapter.Item());
			}
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				int value = jsonObject.optInt(key);
				boolean isFound=false;
				for (GridAdapter.Item item : mAdapter.mItems) {
					if(item.id==value){
						isFound=true;
						// Shifts the 1-based key to a list index.
						images.set(Integer.valueOf(key)-1, item);
						// Removing the matched item means a repeated id takes a different item or
						// gets a new one. The break right after the remove leaves the for-each
						// loop before it can fail on the changed list.
						mAdapter.mItems.remove(item);
						break;
					}
				}
				if(!isFound){
					GridAdapter.Item item = new GridAdapter.Item();
					item.id = value;
					images.set(Integer.valueOf(key)-1, item);
				}
			}
			mAdapter.mItems.clear();
			mAdapter.mItems.addAll(images);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
