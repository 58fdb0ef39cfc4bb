// Stand-in for zxing's CaptureActivity (the camera barcode scanner; there is no camera here): the
// scan text comes from the "SCAN_RESULT" extra or is typed into a field. "Scan" returns RESULT_OK
// with it in "SCAN_RESULT" and, as the app's scanner did, hands it to HTMLViewActivity (barCode,
// and lastURL from the "LastUrl" extra) when that page asked for the scan.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talreria.core.HTMLViewActivity;

public class CaptureActivity extends Activity {
	static final String SCAN_RESULT = "SCAN_RESULT";

	private EditText mResultText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResultText = new EditText(this);
		mResultText.setHint("Code");
		mResultText.setText(getIntent().getStringExtra(SCAN_RESULT));
		Button scan = new Button(this);
		scan.setText("Scan");
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deliver(mResultText.getText().toString());
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mResultText);
		layout.addView(scan);
		setContentView(layout);
	}

	private void deliver(String text) {
		if (text.isEmpty()) {
			return;
		}
		if (getIntent().hasExtra(HTMLViewActivity.LAST_URL)) {
			HTMLViewActivity.barCode = text;
			HTMLViewActivity.lastURL = getIntent().getStringExtra(HTMLViewActivity.LAST_URL);
		}
		setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, text));
		finish();
	}
}
