/*
 * Shows a set of slide images in a gallery and turns the user's actions into JSON control messages
 * for a service. Every message is built by filling the shared ControlJson, BTXRequestJson and
 * MouseJson objects, turning them into a string with Gson, putting that string in the "json" extra
 * of one reused Intent and calling startService. Selecting a page sends a goto, stores the
 * position in the application object and frees cached bitmaps far from the visible range. While
 * marking is on, touches on the mark layout become mouse messages. Leaving through home or
 * onDestroy sends mark_off, arrow and stop in that order. A "jlrefresh" broadcast reloads the
 * image list from the application's items.
 */
package cn.com.brasarix.multiscreen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.brasarix.multiscreen.adapter.GalleryAdapter;
import cn.com.brasarix.multiscreen.adapter.GridAdapter;
import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.control.MyService;
import cn.com.brasarix.multiscreen.data.BTXRequestJson;
import cn.com.brasarix.multiscreen.data.ControlJson;
import cn.com.brasarix.multiscreen.data.MouseJson;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.ui.BTXGallery;
import cn.com.brasarix.multiscreen.ui.MyImageView;
import cn.com.brasarix.multiscreen.util.BTXLoader;
import cn.com.brasarix.multiscreen.util.ToastUtils;

import com.google.gson.Gson;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BTXViewFra extends Fragment implements LoaderManager.LoaderCallbacks<List<String>>,View.OnClickListener{
	/**
	 * 当标注打开时
	 */
	private boolean isMarkOn = false;
	/**
	 * 浏览图片的控件
	 */
	private BTXGallery gallery;
	/**
	 * 基本图片适配器
	 */
	private GalleryAdapter mAdapter;
	/**
	 * 下方按钮
	 */
	private LinearLayout layout_btn;
	/**
	 * 下方父容器
	 */
	private LinearLayout layout_mark_point;
	/**
	 * btx界面顶部栏
	 */
	private View titlebar_showbtx;
	/**
	 * 标注按钮
	 */
	private Button btn_mark;
	/**
	 * 刷新按钮
	 */
	private Button btn_refresh;
	/**
	 * 跳转按钮
	 */
	private Button btn_goto;
	/**
	 * 返回按钮
	 */
	private Button btn_home;
	
	/**
	 * One envelope shared by every sender; it holds whatever type and data were set last, so each
	 * sender sets both before it serializes.
	 */
	private ControlJson controlJson;
	private BTXRequestJson btxJson;
	private MouseJson mouseJson;
	private Gson gson;
	/**
	 * lastPoint is set on ACTION_DOWN and after every move, so each move sends only the distance
	 * since the previous event.
	 */
	private PointF lastPoint;
	private PointF currentPoint;
	/**
	 * Obtained on the first down or move, and recycled and set to null on up or cancel; a null
	 * check guards every use.
	 */
	private VelocityTracker vTracker = null;
	private float speed, dx, dy;
	/**
	 * Reused for every message; putExtra replaces the previous "json" value, and the action sends
	 * it to MyService.
	 */
	private Intent intent;
	/**
	 * Keeps the selected position and the item list outside this fragment, so a new instance can
	 * restore the page it was on.
	 */
	private MyApp app;
	/**
	 * 广播接收者
	 */
	private MyReceiver receiver;
	
	public BTXViewFra() {
		
	}
	
	public GalleryAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		controlJson = new ControlJson();
		btxJson = new BTXRequestJson();
		gson = new Gson();
		controlJson.setType("btx");
		mouseJson = new MouseJson();
		lastPoint = new PointF();
		currentPoint = new PointF();
		intent = new Intent(getActivity(), MyService.class);
		intent.setAction("cn.com.brasarix.multiscreen.CONTROL");
		app = (MyApp) getActivity().getApplication();
		receiver = new MyReceiver();
		getActivity().registerReceiver(receiver, new IntentFilter("jlrefresh"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.btx_view, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		gallery = (BTXGallery) view.findViewById(R.id.btx_gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		// The detector handles double taps, which zoom the image, and single taps, which toggle
		// the top and bottom bars.
		gallery.setDetector(new GestureDetector(getActivity(),new MySimpleGesture()));
		mAdapter = new GalleryAdapter(getActivity());
		gallery.setAdapter(mAdapter);
		gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 传json
				// goto方法
				controlJson.setType("btx");
				btxJson.setEvent("goto");
				// Gallery positions start at 0 and pages start at 1, so position 0 is sent as page
				// 1.
				btxJson.setPage_number(position + 1);
				controlJson.setData(btxJson);
				// toJson builds the string at once, so later changes to the shared objects do not
				// alter a message already sent.
				intent.putExtra("json",
						gson.toJson(controlJson));
				getActivity().startService(intent);
				// 记录position
				app.setPosition(position);
				//释放内存中的bitmap
				releaseBitmap();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		titlebar_showbtx = view.findViewById(R.id.titlebar_showbtx);
		layout_btn = (LinearLayout) view.findViewById(R.id.layout_btn);

		// Loader id 0, with this fragment as callbacks; onLoadFinished fills the adapter and
		// restores the saved selection.
		getLoaderManager().initLoader(0, null, this);
		// 按钮加监听
		btn_goto = (Button) view.findViewById(R.id.btn_goto);
		btn_home = (Button) view.findViewById(R.id.btn_home);
		btn_mark = (Button) view.findViewById(R.id.btn_mark);
		btn_refresh = (Button) view.findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(this);
		btn_goto.setOnClickListener(this);
		btn_mark.setOnClickListener(this);
		btn_home.setOnClickListener(this);
		//具有标注功能父布局
		layout_mark_point = (LinearLayout) view
				.findViewById(R.id.layout_mark_point);
		layout_mark_point.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// With marking off, the touch is not consumed and nothing is sent.
				boolean isSend= false;
				if(isMarkOn) {
					float x = event.getX();
					float y = event.getY();
					// The type stays "mouse" after this; onClick and onItemSelected set it back to
					// "btx" before their own messages.
					controlJson.setType("mouse");
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:// 点击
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
					case MotionEvent.ACTION_UP:// 抬起
						// UP falls through into CANCEL so the tracker is recycled in both cases;
						// only UP sets the mouse type, so on CANCEL the previous mouse fields are
						// sent again.
						mouseJson.setMouse_type("up");
						mouseJson.setKey_type("left");
					case MotionEvent.ACTION_CANCEL:// 取消
						if (vTracker != null) {
							vTracker.recycle();
							vTracker = null;
						}
						break;
					case MotionEvent.ACTION_MOVE:// 滑动
						if (vTracker == null) {
							vTracker = VelocityTracker.obtain();
						}
						vTracker.addMovement(event);
						// Units of 10 ms give speed in pixels per 10 ms as the length of the
						// velocity vector.
						vTracker.computeCurrentVelocity(10);
						speed = (float) Math
								.sqrt(vTracker.getXVelocity()
										* vTracker.getXVelocity()
										+ vTracker.getYVelocity()
										* vTracker.getYVelocity());
						currentPoint.set(x, y);
						long timestamp = System.currentTimeMillis();
						// The delta is scaled by speed, so fast strokes move further. Example:
						// speed 2 and x going from 100 to 103 gives dx = 2 × 3 = 6.
						dx = speed * (currentPoint.x - lastPoint.x);
						dy = speed * (currentPoint.y - lastPoint.y);
						lastPoint.set(currentPoint);
						mouseJson.setMouse_type("move");
						mouseJson.setKey_type("left");
						mouseJson.setX(dx);
						mouseJson.setY(dy);
						mouseJson.setTimestamp(timestamp);
						break;
					default:
						break;
					}
					// Runs for every action, including ones the switch ignores, which resend the
					// last mouse fields.
					controlJson.setData(mouseJson);
					intent.putExtra("json",gson.toJson(controlJson));
					getActivity().startService(intent);
					isSend = true;
				}
				return isSend;
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 结束presentation，停止标注
		// 停止
		controlJson.setType("ppt");
		btxJson.setEvent("mark_off");
		controlJson.setData(btxJson);
		intent.putExtra("json", gson.toJson(controlJson));
		getActivity().startService(intent);
		// 停止标注
		controlJson.setType("btx");
		btxJson.setEvent("arrow");
		controlJson.setData(btxJson);
		intent.putExtra("json", gson.toJson(controlJson));
		getActivity().startService(intent);
		// 结束btx
		btxJson.setEvent("stop");
		controlJson.setData(btxJson);
		intent.putExtra("json", gson.toJson(controlJson));
		getActivity().startService(intent);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onAttach.
		if (receiver != null)
			getActivity().unregisterReceiver(receiver);
	}

	// 元素初始化
	@Override
	public Loader<List<String>> onCreateLoader(int arg0,
			Bundle arg1) {
		// The id and bundle are ignored; this fragment only ever uses one loader.
		return new BTXLoader(getActivity());

	}

	@Override
	public void onLoadFinished(Loader<List<String>> arg0, List<String> images) {
		mAdapter.setData(images);
		gallery.setSelection(app.getPosition());

	}

	@Override
	public void onLoaderReset(Loader<List<String>> arg0) {
		mAdapter.setData(null);
	}

	@Override
	public void onClick(View v) {
		// Each case starts from type btx; home and mark change it where needed.
		controlJson.setType("btx");
		switch (v.getId()) {
			case R.id.btn_home: {
				// 停止
				controlJson.setType("ppt");
				btxJson.setEvent("mark_off");
				controlJson.setData(btxJson);
				intent.putExtra("json", gson.toJson(controlJson));
				getActivity().startService(intent);
				// 停止标注
				controlJson.setType("btx");
				btxJson.setEvent("arrow");
				controlJson.setData(btxJson);
				intent.putExtra("json", gson.toJson(controlJson));
				getActivity().startService(intent);
				// 结束btx
				btxJson.setEvent("stop");
				controlJson.setData(btxJson);
				intent.putExtra("json", gson.toJson(controlJson));
				getActivity().startService(intent);
				// finish
				getActivity().sendBroadcast(new Intent("jlfinish"));
				getActivity().finish();
				break;
			}
			case R.id.btn_refresh:
				btxJson.setEvent("sync");
				controlJson.setData(btxJson);
				intent.putExtra("json", gson.toJson(controlJson));
				getActivity().startService(intent);
				break;
			case R.id.btn_mark: {
				// Turning marking on sends mark_on with type ppt, and turning it off sends
				// mark_off with type btx. The button background shows the state.
				if (!isMarkOn) {
					// 标注
					controlJson.setType("ppt");
					btxJson.setEvent("mark_on");
					btn_mark.setBackgroundResource(R.drawable.mark_pressed);
					isMarkOn = true;
				} else {
					controlJson.setType("btx");
					btxJson.setEvent("mark_off");
					btn_mark.setBackgroundResource(R.drawable.mark_normal);
					isMarkOn = false;
				}
				controlJson.setData(btxJson);
				intent.putExtra("json", gson.toJson(controlJson));
				getActivity().startService(intent);
				break;
			}
			case R.id.btn_goto:
				// Asks for a page number in a dialog that takes digits only.
				View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null);
				final EditText field_number = (EditText) layout
						.findViewById(R.id.dialog_password);
				field_number.setInputType(InputType.TYPE_CLASS_NUMBER);
				final AlertDialog alertDialog = new AlertDialog.Builder(
						getActivity())
						.setTitle(R.string.pptctrl_dialog_title)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(layout)
						.setPositiveButton(R.string.dialog_confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String field_str = field_number.getText()
												.toString().trim();
										// trim never returns null, so only blank input takes the
										// else branch.
										if (field_str != null&& !field_str.equals("")) {
											// 通过反射让alertDialog可以关闭
											try {
												// The reflection reaches mShowing in the dialog's
												// superclass. Setting it back to true here lets the
												// button close the dialog, even when an earlier
												// blank entry set it to false to keep it open.
												Field field = dialog.getClass()
														.getSuperclass()
														.getDeclaredField(
																"mShowing");
												field.setAccessible(true);
												field.set(dialog, true); // 设置
												// mShowing
												// 值,
												// 欺骗
												// android系统
											} catch (Exception e) {
												e.printStackTrace();
											}
											// number stays 0 if parsing fails, for example on a
											// value too large for an int, and 0 then gets the
											// out-of-range toast.
											int number = 0;
											try {
												number = Integer
														.valueOf(field_str);
											} catch (Exception e) {
												e.printStackTrace();
											}
											// Pages 1 to getCount are valid. With 10 images,
											// entering 10 selects position 9 and sends page 10.
											if (number < 1|| number > gallery.getCount()) {
												ToastUtils.showToast(getActivity(),getString(R.string.pptctrl_toast_goto_oor),Toast.LENGTH_SHORT);
											} else {
												// 传送json
												gallery.setSelection(number- 1);
												btxJson.setEvent("goto");
												btxJson.setPage_number(number);
												controlJson.setData(btxJson);
												intent.putExtra("json",gson.toJson(controlJson));
												getActivity().startService(
																	intent);
											}
										} else {
											// 通过反射让alertDialog不消失
											try {
												Field field = dialog.getClass()
														.getSuperclass()
														.getDeclaredField(
																"mShowing");
												field.setAccessible(true);
												field.set(dialog, false);
											} catch (Exception e) {
												e.printStackTrace();
											}
											ToastUtils.showToast(getActivity(),getString(R.string.pptctrl_toast_goto_error),Toast.LENGTH_SHORT);
										}
									}
								})
						.setNegativeButton(R.string.dialog_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Cancel also sets mShowing back to true, so the dialog
										// closes even after a blank confirm kept it open.
										field_number.setInputType(
												InputType.TYPE_TEXT_FLAG_MULTI_LINE);
										// 通过反射让alertDialog可以关闭
										try {
											Field field = dialog.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).show();
				// A touch outside the dialog does not close it; only the two buttons act.
				alertDialog.setCanceledOnTouchOutside(false);
				break;
			default:
				break;
		}
	}

	/**
	 * 释放内存中bitmap， 保留前三个和后三个
	 */
	private void releaseBitmap() {
		// Keeps three items on each side of the visible ones. Example: with 10 to 12 visible,
		// first is 7 and last is 15, so indices 0 to 6 and 16 onward are freed. If first is 0 or
		// less, the loop below does not run.
		int first = gallery.getFirstVisiblePosition() - 3;
		int last = gallery.getLastVisiblePosition() + 3;
		// 释放前面的
		for (int i = 0; i < first; i++) {
			// Each cached entry found is removed from the cache and its bitmap recycled, if the
			// soft reference still holds it.
			SoftReference<Bitmap> ref = mAdapter.imageCache.get(i);
			if (ref != null) {
				//移除缓存
				mAdapter.imageCache.remove(Integer.valueOf(i));
				//对象回收
				Bitmap bitmap = ref.get();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		// 释放后面的
		freeBitmapFromIndex(last);
	}

	private void freeBitmapFromIndex(int start) {
		// Starts just past start and runs while i is below the cache's current size, which shrinks
		// as entries are removed.
		for (int i = start + 1; i < mAdapter.imageCache.size(); i++) {
			SoftReference<Bitmap> ref = mAdapter.imageCache.get(i);
			if (ref != null) {
				mAdapter.imageCache.remove(Integer.valueOf(i));
				//对象回收
				Bitmap bitmap = ref.get();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}
	/**
	 * 广播接收者
	 */
	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
				// Only "jlrefresh" is registered, so the check matches every intent that arrives.
				if (intent.getAction().equals("jlrefresh")) {
					// 获取路径
					 List<String> paths = new ArrayList<String>();
					try {
						// Items with id -1 are skipped. If the loop throws, for example on a null
						// list, the exception is caught and the paths gathered so far are kept.
						for (GridAdapter.Item item : app.getmItems()) {
							if(item.id!=-1){
								paths.add(item.path);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 刷新
					mAdapter.setData(paths);
				}
			
		}

	}
	
	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap on a MyImageView zooms out to minimum when it is above minimum, and
			// otherwise zooms in to maximum.
			View view = gallery.getSelectedView();
			if (view instanceof MyImageView) {
				MyImageView iv = (MyImageView) view;
				if (iv.getScale() > iv.getMiniZoom()) {
					iv.zoomTo(iv.getMiniZoom());
				} else {
					iv.zoomTo(iv.getMaxZoom());
				}
			}
			return true;
		}


		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A single tap shows or hides the title bar and the button bar together.
			if (titlebar_showbtx.isShown()) {
				titlebar_showbtx.setVisibility(View.GONE);
				layout_btn.setVisibility(View.GONE);
			} else {
				titlebar_showbtx.setVisibility(View.VISIBLE);
				layout_btn.setVisibility(View.VISIBLE);
			}
			return true;
		}
		
	}
}
