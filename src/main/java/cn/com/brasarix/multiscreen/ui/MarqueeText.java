/*
 * TextView whose isFocused always returns true; nothing else is changed.
 */
package cn.com.brasarix.multiscreen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Title text that always reports focus, so a marquee (ellipsize="marquee", single line) keeps
 * scrolling even while another view holds the real focus.
 */
public class MarqueeText extends TextView {

	public MarqueeText(Context context) {
		super(context);
	}

	public MarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		// Answers true even when the view does not actually hold focus.
		return true;
	}
}
