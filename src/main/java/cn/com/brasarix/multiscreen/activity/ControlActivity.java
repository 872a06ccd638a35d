/*
 * Turns touches on a pad view into mouse events for MyService. One ControlJson and one MouseJson
 * are reused for every event: each handler fills the MouseJson fields, then send() attaches it,
 * serializes the whole ControlJson with Gson and starts the service with the result. lastPoint is
 * the state shared between touch events: ACTION_DOWN sets it, and each ACTION_MOVE reports the
 * distance from it and then moves it.
 */
package cn.com.brasarix.multiscreen.activity;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import cn.com.brasarix.multiscreen.control.MyService;
import cn.com.brasarix.multiscreen.data.ControlJson;
import cn.com.brasarix.multiscreen.data.MouseJson;
import cn.com.brasarix.multiscreen.phone.R;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

/**
 * PC control: the phone as the PC's touch pad. A finger moving on the pad moves the PC's mouse by
 * the same distance; the left and right buttons click. Every event goes to MyService as a
 * ControlJson{type "mouse", data MouseJson} in the "json" extra of a CONTROL intent.
 */
public class ControlActivity extends BaseActivity {

	private Gson gson;
	private ControlJson controlJson;
	private MouseJson mouseJson;

	private View touchPadArea;
	private Button mouse_left;
	private Button mouse_right;
	private View button_back;

	// 上一次触摸点，用于计算偏移量
	private PointF lastPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control);
		findViews();
		setParams();
		addListeners();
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

	private void findViews() {
		touchPadArea = findViewById(R.id.touchPadArea);
		mouse_left = (Button) findViewById(R.id.mouse_left);
		mouse_right = (Button) findViewById(R.id.mouse_right);
		button_back = findViewById(R.id.button_back);
	}

	private void setParams() {
		// Created once here and overwritten field by field for every event; the type stays "mouse"
		// for the life of the screen.
		gson = new Gson();
		controlJson = new ControlJson();
		controlJson.setType("mouse");
		mouseJson = new MouseJson();
		lastPoint = new PointF();
	}

	private void addListeners() {
		mouse_left.setOnClickListener(this);
		mouse_right.setOnClickListener(this);
		button_back.setOnClickListener(this);
		touchPadArea.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX();
				float y = event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 只记录起点，按下本身不发送
					lastPoint.set(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					// Each move is sent relative to the previous event, so the pad can be stroked
					// again and again like a laptop's.
					mouseJson.setMouse_type("move");
					mouseJson.setKey_type("left");
					// E.g. a down at (100, 200) and then a move to (103, 195) sends x 3 and y -5,
					// and the next move is measured from (103, 195).
					mouseJson.setX(x - lastPoint.x);
					mouseJson.setY(y - lastPoint.y);
					mouseJson.setTimestamp(System.currentTimeMillis());
					lastPoint.set(x, y);
					send();
					break;
				default:
					break;
				}
				// Returning true claims the gesture, so the pad keeps receiving the MOVE events
				// that follow the DOWN.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The base class closes the screen for button_back; the ids below belong to this screen.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.mouse_left:
			click("left");
			break;
		case R.id.mouse_right:
			click("right");
			break;
		default:
			break;
		}
	}

	/**
	 * A click is a "down" followed by an "up" of the given key ("left" or "right").
	 */
	private void click(String key) {
		mouseJson.setMouse_type("down");
		mouseJson.setKey_type(key);
		// A click carries no movement, so the offsets are zeroed. The up event keeps them at zero
		// and keeps the same key, changing only the type and timestamp.
		mouseJson.setX(0);
		mouseJson.setY(0);
		mouseJson.setTimestamp(System.currentTimeMillis());
		send();
		mouseJson.setMouse_type("up");
		mouseJson.setTimestamp(System.currentTimeMillis());
		send();
	}

	/**
	 * Sends the current mouseJson. A new intent each time, so a "down" and the "up" right after it
	 * never share one extra.
	 */
	private void send() {
		controlJson.setData(mouseJson);
		Intent intent = new Intent(this, MyService.class);
		intent.setAction("cn.com.brasarix.multiscreen.CONTROL");
		// Serialized at this moment, so later changes to mouseJson do not alter an intent that has
		// already been sent.
		intent.putExtra("json", gson.toJson(controlJson));
		startService(intent);
	}
}
