/*
 * Shows a web page inside the app, using the URL passed in the launching intent. onCreate sets up
 * the page view, turns on JavaScript and sets zoom from an optional content header, and installs a
 * client that ends the loading state once a page finishes. onResume then loads the URL, sending
 * the app's user agent and the device language as request headers.
 */
package com.talreria.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentHeader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BrowseActivity extends BaseAppActivity {

	public static final String URL_PARAM = "url";
	private static final String CONTENT_HEADER = "CONTENT_HEADER";
	private static final String TAG = "BrowseActivity";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.browse);

		// Loading starts here and is only ended by finishLoading in onPageFinished below, so the
		// loading state lasts until the first page finishes.
		startLoading();
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if(applicationConfiguration!=null){
			initUI(applicationConfiguration);
		}

		WebView myWebView = (WebView) findViewById(R.id.contentWebView);

		myWebView.getSettings().setUserAgentString(App.getUserAgent());
		myWebView.getSettings().setJavaScriptEnabled(true);

		Intent intent = this.getIntent();
		ContentHeader contentHeader = (ContentHeader) intent
				.getSerializableExtra(CONTENT_HEADER);

		if (null != contentHeader) {

			// Zoom is set only when a content header was passed; without one, the view keeps its
			// default zoom settings.
			if (contentHeader.isForZoom()) {
				myWebView.getSettings().setSupportZoom(true);
				myWebView.getSettings().setBuiltInZoomControls(true);
			} else {
				myWebView.getSettings().setSupportZoom(false);
			}
		}

		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				finishLoading();
			}
		});
	}

	/**
	 * Any exception from the base styling is logged and ignored, so the page still loads when the
	 * configuration cannot be applied.
	 */
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			initBaseUI(applicationConfiguration);
		} catch (Exception e){
			Log.e(TAG, "init activity", e);
		}
	}


	protected void onResume() {
		super.onResume();

		// The load happens in onResume rather than onCreate, so the URL is requested again each
		// time the activity resumes.
		String url = getIntent().getStringExtra(URL_PARAM);

		WebView myWebView = (WebView) findViewById(R.id.contentWebView);
		myWebView.getSettings().setUserAgentString(App.getUserAgent());

		Map<String, String> map = new HashMap<String, String>();
		// Only the language code goes into Accept-Language, for example "en" for an English locale
		// with no region.
		map.put("Accept-Language", Locale.getDefault().getLanguage());
		map.put("x-bally-useragent", App.getUserAgent());

		myWebView.loadUrl(url, map);
	}
}
