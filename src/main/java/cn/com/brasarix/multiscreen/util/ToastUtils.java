/*
 * Static helpers that build a toast with Toast.makeText and show it at once. Call them from a
 * thread with a Looper, normally the main thread.
 */
package cn.com.brasarix.multiscreen.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages as toasts.
 */
public class ToastUtils {

	/**
	 * Shows text for duration (Toast.LENGTH_SHORT or Toast.LENGTH_LONG) at the default place.
	 */
	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * Shows text for duration, placed by gravity (Gravity constants) and the x, y offsets.
	 */
	public static void showToast(Context context, String text, int duration,
			int gravity, int xOffset, int yOffset) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(gravity, xOffset, yOffset);
		toast.show();
	}
}
