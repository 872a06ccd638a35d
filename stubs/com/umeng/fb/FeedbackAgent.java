/*
 * Stand-in for the Umeng feedback library (com.umeng.fb.FeedbackAgent), an outside feedback
 * service. It contacts nothing: the feedback dialog sends what is written nowhere.
 */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import cn.com.brasarix.multiscreen.phone.R;

/**
 * User feedback: a dialog to write a comment, and the sync of the developers' replies.
 */
public class FeedbackAgent {
	private static final String TAG = "FeedbackAgent";

	private Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	/** Fetches the replies to earlier feedback; the stand-in asks nobody and has none. */
	public void sync() {
		Log.i(TAG, "sync for " + context.getPackageName() + ": no replies (stand-in)");
	}

	/**
	 * Opens the feedback dialog on the context given to the constructor: a text field, Send and
	 * Cancel. Send closes the dialog; the text goes nowhere.
	 */
	public void startFeedbackActivity() {
		// Unlike the library, which starts its own feedback screen, this shows an AlertDialog on
		// context, which therefore has to be an Activity.
		final EditText field = new EditText(context);
		field.setHint(R.string.umeng_fb_reply_content_hint);
		new AlertDialog.Builder(context)
				.setTitle(R.string.umeng_fb_title)
				.setView(field)
				.setPositiveButton(R.string.umeng_fb_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "feedback of " + field.getText().length()
								+ " characters not sent (stand-in)");
					}
				})
				.setNegativeButton(R.string.umeng_common_action_cancel, null)
				.show();
	}
}
