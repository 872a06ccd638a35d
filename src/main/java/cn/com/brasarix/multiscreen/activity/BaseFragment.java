package cn.com.brasarix.multiscreen.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.brasarix.multiscreen.phone.R;

/**
 * Base class for fragments that can be cleared. It also holds the transfer bar that the share
 * tabs show in place of the tab bar while files are ticked; its cancel and multi_transfer clicks
 * go to onClick.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

	// 用于存放主界面tab_content的view
	private View tabView;
	/**
	 * True while the transfer bar replaces the last tab-bar child. The item listeners check it so
	 * showMultiMenu is not run twice in a row.
	 */
	protected boolean isMulShowed = false;
	private RelativeLayout multiLayout;
	private RelativeLayout.LayoutParams layoutParams;
	protected TextView multi_transfer;

	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void onClear() {
	}

	/**
	 * Does nothing here; the tabs with a transfer bar override it.
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * 展示文件传输按钮，并进入动画.
	 */
	protected void showMultiMenu() {
		Animation animationIn = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_bottom
		);
		if (multiLayout == null) {
			multiLayout = (RelativeLayout) ((LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.multi_bottom_layout, null, false);
			layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		View cancel = multiLayout.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		multi_transfer = (TextView) multiLayout.findViewById(R.id.multi_transfer);
		multi_transfer.setOnClickListener(this);

		final LinearLayout container = (LinearLayout) getActivity()
				.findViewById(R.id.main_tab_layout);
		// The last child of main_tab_layout is taken as the tab bar. It is kept in tabView so
		// hideMultiMenu can put it back. If this ran while the bar was already shown, tabView
		// would become multiLayout itself.
		tabView = container.getChildAt(container.getChildCount() - 1);
		container.removeView(tabView);
		// The shared layoutParams align the bar to the parent bottom and are reused when the tab
		// bar is restored.
		container.addView(multiLayout, layoutParams);
		multiLayout.startAnimation(animationIn);
		isMulShowed = true;
	}

	/**
	 * 隐藏文件传输按钮，并播放退出动画.
	 */
	protected void hideMultiMenu() {
		// If the bar was never inflated, only the flag is reset and the container is left
		// unchanged.
		if (multiLayout != null) {
			Animation animationOut = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_out_bottom
			);
			final LinearLayout container = (LinearLayout) getActivity()
					.findViewById(R.id.main_tab_layout);
			multiLayout.startAnimation(animationOut);
			container.removeView(multiLayout);
			// The tab bar is added back as the last child, the slot it was taken from.
			container.addView(tabView, layoutParams);
		}
		isMulShowed = false;
	}

}
