/*
 * Stand-in for the camera QR-code scanner (com.mining.app.zxing.scan.MipcaActivityCapture), a
 * device this machine lacks. It contacts nothing: a text field stands for what the camera reads.
 */
package com.mining.app.zxing.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.brasarix.multiscreen.phone.R;

/**
 * The scanner screen. OK returns RESULT_OK with the text read as extra "result"; Cancel (or Back)
 * returns RESULT_CANCELED. Like the camera, it returns nothing while nothing has been read.
 */
public class MipcaActivityCapture extends Activity implements View.OnClickListener {

	private EditText field_result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		field_result = (EditText) findViewById(R.id.contents_text_view);
		findViewById(R.id.return_scan_result).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_scan_result:
			String result = field_result.getText().toString().trim();
			if (result.length() == 0) {
				Toast.makeText(this, R.string.scan_failed, Toast.LENGTH_SHORT).show();
			} else {
				Intent data = new Intent();
				data.putExtra("result", result);
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		case R.id.btn_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}
}
