/*
 * Gallery that lets a GestureDetector watch its touches without taking them over.
 */
package cn.com.brasarix.multiscreen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery of whiteboard pages. Every touch event is given to the detector set with setDetector
 * (double and single taps) and then handled by the gallery as usual (flinging between pages).
 */
public class BTXGallery extends Gallery {
	private GestureDetector mDetector;

	public BTXGallery(Context context) {
		super(context);
	}

	public BTXGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDetector(GestureDetector detector) {
		this.mDetector = detector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is ignored. The gallery's own handling decides whether the event
		// is consumed, so flings still work. With no detector set, it behaves as a plain Gallery.
		if (mDetector != null) {
			mDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
}
