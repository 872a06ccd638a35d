/*
 * Remote control for a slideshow shown on another device. Each user action becomes a JSON command:
 * a ControlJson wrapping either a PPTRequestJson or a MouseJson. Gson serializes it into the
 * "json" extra of one reused Intent, which startService hands to MyService. Replies arrive as
 * broadcasts handled by PPTReceiver. INFO sizes the files and marks lists with placeholders, PPT
 * fills in one page's thumbnail and note, and PAGE moves the cover-flow selection. A one-shot
 * timer started in onResume shows a warning if no thumbnail has arrived within four seconds.
 */
package cn.com.brasarix.multiscreen.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.brasarix.multiscreen.adapter.CoverImageAdapter;
import cn.com.brasarix.multiscreen.control.MyService;
import cn.com.brasarix.multiscreen.data.ControlJson;
import cn.com.brasarix.multiscreen.data.MouseJson;
import cn.com.brasarix.multiscreen.data.PPTRequestJson;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.ui.CoverFlow;
import cn.com.brasarix.multiscreen.ui.MarqueeText;
import cn.com.brasarix.multiscreen.util.LogUtils;
import cn.com.brasarix.multiscreen.util.ToastUtils;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PPTActivity extends BaseActivity {

	private Gson gson;
	// 总帧数
	private int mPageCount;
	// 当前所在帧位置，默认为0
	private int mPosition;
	// json
	private PPTRequestJson pptJson;
	/**
	 * The JSON holders and the intent are created once in setParams and changed before every send,
	 * so each command overwrites the previous "json" extra; a page_number set by a goto stays in
	 * pptJson for later ppt events.
	 */
	private MouseJson mouseJson;
	private ControlJson controlJson;
	private final String TAG = "PPTActivity";
	private Intent intent;
	// 广播接收者
	private PPTReceiver mReceiver;
	// 抬头
	private RelativeLayout titlebar;
	private MarqueeText tv_title;
	// 按钮
	private Button btn_paly;
	private Button btn_stop;
	private Button btn_prev;
	private Button btn_next;
	private Button btn_goto;
	private Button btn_home;
	private Button btn_mark;
	// 显示时间
	private TextView tv_time;
	// 当前页码
	private TextView tv_current;
	// mark备注
	private TextView tv_mark;
	// ppt文件目录
	private List<File> files;
	/**
	 * Note text per page, kept index-aligned with files; both are filled to mPageCount entries on
	 * the INFO broadcast, and the code only reads marks by position when marks.size() equals
	 * mPageCount.
	 */
	private List<String> marks;
	// 自定义gallery，实现Coverflow效果
	private CoverFlow flow;
	private CoverImageAdapter imageAdapter;
	// 提示
	private LinearLayout layout_tips;
	private TextView tv_tips;
	// 超时未收到缩略图的消息标识
	private final int NOTFOUND = 0;
	// mark层
	private LinearLayout layout_mark_point;
	/**
	 * While true, touches on layout_mark_point are forwarded as mouse events; btn_mark toggles it
	 * together with the mark_on/mark_off command.
	 */
	private boolean isMarkOn = false;
	private VelocityTracker vTracker = null;
	/**
	 * Touch position from the previous event, so each MOVE can send the offset since the last one.
	 */
	private PointF lastPoint;
	private PointF currentPoint;
	/**
	 * Magnitude of the finger velocity in pixels per 10 ms, used as a multiplier on each movement
	 * delta.
	 */
	private float speed;
	private float dx;
	private float dy;
	// 定时器
	private Timer mTimer;
	// 定时器任务
	private TimerTask mTask;
	// 定时器任务标记
	private boolean isTaskFinish = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ppt);
		// Order matters: setParams needs the views found here, and the listeners and the play
		// request below need the JSON objects and intent that setParams creates.
		findViews();
		setParams();
		addListeners();
		// 注册广播接收器
		mReceiver = new PPTReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.brasarix.multiscreen.PPT");
		filter.addAction("cn.com.brasarix.multiscreen.PAGE");
		filter.addAction("cn.com.brasarix.multiscreen.INFO");
		// Registered before the play request is sent, so the INFO and PPT replies that the request
		// triggers have a receiver waiting.
		registerReceiver(mReceiver, filter);
		// 进入时发送播放请求，结果由广播接收者接收
		controlJson.setType("ppt");
		pptJson.setEvent("play");
		controlJson.setData(pptJson);
		intent.putExtra("json", gson.toJson(controlJson));
		startService(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 查找视图组件
	private void findViews() {
		btn_paly = (Button) findViewById(R.id.btn_paly);
		btn_stop = (Button) findViewById(R.id.btn_stop);
		btn_prev = (Button) findViewById(R.id.btn_prev);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_goto = (Button) findViewById(R.id.btn_goto);
		btn_home = (Button) findViewById(R.id.btn_home);
		btn_mark = (Button) findViewById(R.id.btn_mark);
		tv_mark = (TextView) findViewById(R.id.tv_mark);
		titlebar = (RelativeLayout) findViewById(R.id.titlebar_pptctrl);
		tv_title = (MarqueeText) titlebar.findViewById(R.id.tv_title);
		tv_time = (TextView) titlebar.findViewById(R.id.tv_left);
		tv_current = (TextView) titlebar.findViewById(R.id.tv_right);
		tv_tips = (TextView) findViewById(R.id.tv_ppt_tips);
		layout_tips = (LinearLayout) findViewById(R.id.layout_tips);
		layout_mark_point = (LinearLayout) findViewById(R.id.layout_mark_point);
		flow = (CoverFlow) findViewById(R.id.coverflow);
	}

	// 初始化参数
	private void setParams() {
		tv_title.setText(this.getString(R.string.main_pptctrl));
		controlJson = new ControlJson();
		pptJson = new PPTRequestJson();
		mouseJson = new MouseJson();
		gson = new Gson();
		lastPoint = new PointF();
		currentPoint = new PointF();
		marks = new ArrayList<String>();
		files = new ArrayList<File>();
		intent = new Intent(this, MyService.class);
		intent.setAction("cn.com.brasarix.multiscreen.CONTROL");
		// Receivers later edit files in place and call notifyDataSetChanged on this adapter rather
		// than building a new one.
		imageAdapter = new CoverImageAdapter(PPTActivity.this, files);
		flow.setAdapter(imageAdapter);
		flow.setSelection(0, true);
		flow.setBackgroundColor(Color.TRANSPARENT);
		flow.setAnimationDuration(1000);
		// 可滚动
		tv_mark.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv_mark.setScrollbarFadingEnabled(false);
	}

	// 添加事件监听
	private void addListeners() {
		btn_paly.setOnClickListener(this);
		btn_stop.setOnClickListener(this);
		btn_prev.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_goto.setOnClickListener(this);
		btn_mark.setOnClickListener(this);
		btn_home.setOnClickListener(this);

		layout_mark_point.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true only while marking consumes the gesture so later MOVE and UP
				// events keep arriving; when marking is off the touch is left to other views.
				boolean isSend = false;
				if (isMarkOn) {
					// 获取坐标的x轴和y轴,单位为像素:PX
					float x = event.getX();
					float y = event.getY();
					// Every action below falls through to the single send after the switch, so
					// CANCEL also sends the mouse JSON with the values the previous event left in
					// it.
					controlJson.setType("mouse");
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mouseJson.setMouse_type("down");
						mouseJson.setKey_type("left");
						if (vTracker == null) {
							vTracker = VelocityTracker.obtain();
						} else {
							vTracker.clear();
						}
						vTracker.addMovement(event);
						lastPoint.set(x, y);
						break;
					case MotionEvent.ACTION_UP:
						mouseJson.setMouse_type("up");
						mouseJson.setKey_type("left");
					// UP falls through into this case, so both UP and CANCEL recycle the tracker
					// and the next DOWN obtains a fresh one.
					case MotionEvent.ACTION_CANCEL:
						// 回收VelocityTracker对象
						if (vTracker != null) {
							vTracker.recycle();
							vTracker = null;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						long timestamp = 0l;
						vTracker.addMovement(event);
						// A unit of 10 gives velocity in pixels per 10 ms. Example: velocities of
						// 3 and 4 give speed 5, and a 2 px move in x then sends dx = 10, so a fast
						// swipe moves the remote pointer further than a slow one over the same
						// distance.
						vTracker.computeCurrentVelocity(10);
						speed = (float) Math.sqrt(vTracker.getXVelocity() * vTracker.getXVelocity() + vTracker.getYVelocity() * vTracker.getYVelocity());
						currentPoint.set(x, y);
						timestamp = System.currentTimeMillis();
						// 计算偏移量
						dx = speed * (currentPoint.x - lastPoint.x);
						dy = speed * (currentPoint.y - lastPoint.y);
						// Updating lastPoint makes each MOVE send only the change since the
						// previous MOVE, not since DOWN.
						lastPoint.set(currentPoint);
						mouseJson.setMouse_type("move");
						mouseJson.setKey_type("left");
						mouseJson.setX(dx);
						mouseJson.setY(dy);
						mouseJson.setTimestamp(timestamp);
						break;
					}
					controlJson.setData(mouseJson);
					intent.putExtra("json", gson.toJson(controlJson));
					startService(intent);
					isSend = true;
				}
				return isSend;
			}
		});

		flow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cover-flow index is 0-based while the remote page number is 1-based, so
				// position 0 is sent as page 1.
				mPosition = position;
				controlJson.setType("ppt");
				pptJson.setEvent("goto");
				pptJson.setPage_number(position + 1);
				controlJson.setData(pptJson);
				if (marks != null && marks.size() == mPageCount) {
					tv_mark.setText(marks.get(position));
				}
				intent.putExtra("json", gson.toJson(controlJson));
				startService(intent);
			}
		});

		flow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The task runs once after 4 s. If the adapter is still empty, it posts NOTFOUND to
		// mHandler so the warning text is set on the UI thread rather than the timer thread.
		if (isTaskFinish) {
			if (mTask == null) {
				mTask = new TimerTask() {

					@Override
					public void run() {
						if (imageAdapter.getCount() <= 0) {
							mHandler.sendEmptyMessage(NOTFOUND);
						}
					}
				};
			}
			if (mTimer == null) {
				// A daemon timer thread, so it does not keep the process alive on its own.
				mTimer = new Timer(true);
			}
			if (mTimer != null && mTask != null) {
				mTimer.schedule(mTask, 1000 * 4);
				isTaskFinish = false;
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Set before the switch so every button below sends a "ppt" command, replacing the "mouse"
		// type the touch listener may have left.
		controlJson.setType("ppt");
		switch (v.getId()) {
		case R.id.btn_home:
			exitPPT();
			break;
		case R.id.btn_paly:
			// Play restarts from the first slide, so the local position is reset to 0.
			mPosition = 0;
			pptJson.setEvent("play");
			controlJson.setData(pptJson);
			intent.putExtra("json", gson.toJson(controlJson));
			startService(intent);
			break;
		case R.id.btn_stop:
			pptJson.setEvent("stop");
			controlJson.setData(pptJson);
			intent.putExtra("json", gson.toJson(controlJson));
			startService(intent);
			break;
		case R.id.btn_prev:
			pptJson.setEvent("prev");
			controlJson.setData(pptJson);
			intent.putExtra("json", gson.toJson(controlJson));
			startService(intent);
			break;
		case R.id.btn_next:
			pptJson.setEvent("next");
			controlJson.setData(pptJson);
			intent.putExtra("json", gson.toJson(controlJson));
			startService(intent);
			break;
		case R.id.btn_mark:
			// The flag, the button image and the command flip together, so the local mark state
			// matches the last mark_on/mark_off sent.
			if (!isMarkOn) {
				pptJson.setEvent("mark_on");
				btn_mark.setBackgroundResource(R.drawable.mark_pressed);
				isMarkOn = true;
			} else {
				pptJson.setEvent("mark_off");
				btn_mark.setBackgroundResource(R.drawable.mark_normal);
				isMarkOn = false;
			}
			controlJson.setData(pptJson);
			intent.putExtra("json", gson.toJson(controlJson));
			startService(intent);
			break;
		case R.id.btn_goto:
			final View layout = getLayoutInflater().inflate(R.layout.dialog_password, null);
			final EditText field_number = (EditText) layout.findViewById(R.id.dialog_password);
			field_number.setInputType(InputType.TYPE_CLASS_NUMBER);
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.pptctrl_dialog_title).setIcon(android.R.drawable.ic_dialog_info)
					.setView(layout).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// trim never yields null, so only the empty-string test decides which
							// branch runs.
							String num = field_number.getText().toString().trim();
							if (num != null && !num.equals("")) {
								try {
									// Setting the dialog's private mShowing flag to true lets this
									// click close the dialog normally, undoing a false left by an
									// earlier empty submission.
									Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, true);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								// A non-numeric or overflowing entry leaves jumpNum at 0, which
								// the range check below rejects with the out-of-range toast.
								int jumpNum = 0;
								try {
									jumpNum = Integer.valueOf(num);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The range is checked against files.size(), which equals the page
								// count once INFO has arrived. Example: with 10 pages, "12" shows
								// the toast, while "3" selects index 2 and sends goto page 3.
								if (jumpNum < 1 || jumpNum > files.size()) {
									ToastUtils.showToast(PPTActivity.this, getString(R.string.pptctrl_toast_goto_oor), Toast.LENGTH_SHORT);
								} else {
									mPosition = jumpNum - 1;
									flow.setSelection(mPosition);
									if (marks != null && marks.size() == mPageCount) {
										tv_mark.setText(marks.get(mPosition));
									}
									pptJson.setEvent("goto");
									pptJson.setPage_number(jumpNum);
									controlJson.setData(pptJson);
									intent.putExtra("json", gson.toJson(controlJson));
									startService(intent);
								}
							} else {
								// 输入为空时保持对话框不关闭
								try {
									// Clearing mShowing makes the dismiss that follows this click
									// skip closing the dialog, so the user can retype.
									Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, false);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								ToastUtils.showToast(PPTActivity.this, getString(R.string.pptctrl_toast_goto_error), Toast.LENGTH_SHORT);
							}

						}
					}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							field_number.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
							try {
								// Restores mShowing to true so Cancel closes the dialog even after
								// an empty submission left it false.
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).show();
			alertDialog.setCanceledOnTouchOutside(false);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// exitPPT may have unregistered the receiver already.
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		}
		// Cancelling stops a still-pending timeout task from running after the activity is
		// destroyed.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	// 超时仍未收到缩略图时显示提示
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NOTFOUND:
				// Marks the task done so the next onResume can build a fresh task and timer; both
				// are nulled because a cancelled Timer cannot schedule again.
				isTaskFinish = true;
				tv_tips.setText(getString(R.string.ppt_ctrl_warning));
				mTimer.cancel();
				mTimer = null;
				mTask.cancel();
				mTask = null;
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// exitPPT already calls finish; super then handles the back key as usual.
			exitPPT();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exitPPT() {
		// Wrapped because onDestroy also unregisters, and unregistering a receiver twice throws
		// IllegalArgumentException.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 关闭mark
		controlJson.setType("ppt");
		pptJson.setEvent("mark_off");
		controlJson.setData(pptJson);
		intent.putExtra("json", gson.toJson(controlJson));
		startService(intent);
		// 结束ppt播放
		pptJson.setEvent("stop");
		controlJson.setData(pptJson);
		intent.putExtra("json", gson.toJson(controlJson));
		startService(intent);
		finish();
	}

	// 广播接收者
	class PPTReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// All branches share one try, so a malformed broadcast, such as a missing extra or
				// a bad index, is printed instead of propagating out of onReceive.
				if (intent.getAction().equals("cn.com.brasarix.multiscreen.PPT")) {
					File file = new File(intent.getStringExtra("filePath"));
					// page_num is 1-based and -1 means the extra was absent. Example: page_num 5
					// replaces files[4] and marks[4], and it refreshes tv_mark only if mPosition
					// is 4.
					int page_num = intent.getIntExtra("page_num", -1);// 取广播的值
					LogUtils.i(TAG, "page_num --> " + page_num);
					if ((page_num != -1) && (page_num <= files.size())) {
						// 在自定义gallery只更新相应文件的缩略图位图显示到当前页（page_num）
						files.set(page_num - 1, file);
						// 更新对应mark备注
						marks.set(page_num - 1, intent.getStringExtra("ppt_mark"));
						// 收到的是当前页时更新mark的内容
						if (page_num == mPosition + 1) {
							tv_mark.setText(marks.get(mPosition));
						}
						imageAdapter.notifyDataSetChanged();
					}
				} else if (intent.getAction().equals("cn.com.brasarix.multiscreen.INFO")) {
					tv_title.setText(intent.getStringExtra("file_name"));
					// 隐藏提示
					layout_tips.setVisibility(View.GONE);
					// 获取总页码
					mPageCount = intent.getIntExtra("page_count", 0);
					// The sender's index is 1-based. Example: page_current_index 3 with page_count
					// 10 gives mPosition 2 and the label "3 / 10".
					mPosition = intent.getIntExtra("page_current_index", -1) - 1;
					tv_current.setText((mPosition + 1) + " / " + mPageCount);
					// 根据实际帧数进行添加空数据到数据源，浅加载
					files.clear();
					marks.clear();
					// Placeholders sized to the page count let later PPT broadcasts replace single
					// entries by index, since files.set and marks.set need the slot to exist.
					for (int i = 0; i < mPageCount; i++) {
						files.add(new File(getFilesDir().getAbsolutePath() + "/loading.png"));
						marks.add("");
					}
					// 跳转到当前页
					flow.setSelection(mPosition);
					// 更新对应mark内容
					tv_mark.setText(marks.get(mPosition));
					imageAdapter.notifyDataSetChanged();
				} else if (intent.getAction().equals("cn.com.brasarix.multiscreen.PAGE")) {
					mPosition = intent.getIntExtra("page_current_index", -1) - 1;
					// PAGE broadcasts for positions outside the current list are ignored,
					// including any that arrive before INFO has sized it.
					if (mPosition >= 0 && mPosition < files.size()) {
						flow.setSelection(mPosition);
						// 更新对应mark文字
						if (marks != null && marks.size() == mPageCount) {
							tv_mark.setText(marks.get(mPosition));
						}
						tv_current.setText((mPosition + 1) + " / " + mPageCount);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
