/*
 * Builds a scrolling vertical form in code: the postcard image loaded from the trimmed "imageURL"
 * extra, a message field of at least three lines, and a send button. A missing extra becomes the
 * text "null" through String.valueOf, so trim never meets null. Send passes Utils.sendEmail an
 * empty recipient, a subject of the sender name and the postcard title joined by a colon, and a
 * body of the message, a blank line and the image URL.
 */
package com.talreria.core;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talreria.core.model.ApplicationConfiguration;

/**
 * Virtual postcard: shows the template image picked in TemplateActivity (extra "imageURL") with a
 * message field, and sends both by e-mail.
 */
public class PostcardActivity extends BaseAppActivity {

	private static final String IMAGE_URL = "imageURL";
	/**
	 * Set by initUI; while it is still null, the sender falls back to the app name.
	 */
	private ApplicationConfiguration config;
	private LinearLayout content;
	private Button btnSend;

	@Override
	public void initUI(ApplicationConfiguration appConfig) {
		config = appConfig;
		content.setBackgroundColor(Utils.getColorValue(appConfig.getBackgroundColor()));
		btnSend.setBackgroundDrawable(getNavigationButtonsDrawable(appConfig));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The template list holds the URLs untrimmed.
		final String imageURL = String.valueOf(getIntent().getStringExtra(IMAGE_URL)).trim();
		// 8 dp in pixels, for example 16 at density 2.0.
		int padding = (int) (8 * getResources().getDisplayMetrics().density);

		content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);

		ImageView image = new ImageView(this);
		image.setAdjustViewBounds(true);
		content.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		Utils.setDrawableWithActivity(this, image, imageURL, 300, 300);

		final EditText message = new EditText(this);
		message.setHint(R.string.postcard_message_hint);
		message.setMinLines(3);
		content.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		btnSend = new Button(this);
		btnSend.setText(R.string.postcard_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time, so a configuration applied after onCreate is used.
				String sender = config != null ? config.getClientName() : getString(R.string.app_name);
				Utils.sendEmail(PostcardActivity.this, "", sender + ":" + getString(R.string.postcard_title),
						message.getText() + "\n\n" + imageURL, Utils.EMAIL_CONTENT_TYPE_PLAIN);
			}
		});
		content.addView(btnSend, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		ScrollView scroll = new ScrollView(this);
		scroll.addView(content);
		setContentView(scroll);

		// initUI needs content and btnSend to exist, so it runs only after the views are built,
		// and only if the configuration is already available.
		ApplicationConfiguration conf = getApplicationConfiguration();
		if (conf != null) {
			initUI(conf);
		}
	}
}
