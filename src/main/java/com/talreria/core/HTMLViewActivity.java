/*
 * Shows a category's HTML content in a JavaScript-enabled WebView. On creation it either reloads
 * the static lastURL or fetches the category's content list, then loads the HTML of each header
 * with an HTML-like data type. Links containing "://qr" or "://barcode" open the CaptureActivity
 * scanner with the current page URL, and "dfmp" links go to the base helper's doAction. A non-null
 * static barCode seen in onResume is handed to the page's getBarCodeResult JavaScript function and
 * then cleared. Back steps through web history before asking to close.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.client.android.CaptureActivity;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import org.json.JSONObject;

/**
 * HTML View Activity will display contents in HTML Format.
 */
public class HTMLViewActivity extends MVLBaseAppActivity {
	private static final int SCAN_QR_CODE_REQUEST = 1;
	static public String BAR_CODE_RESULT = "BarCodeResult";
	/**
	 * Extra key under which scanQRCode sends the current page URL to the scanner.
	 */
	static public String LAST_URL = "LastUrl";
	/**
	 * When non-null at creation, this URL is loaded directly and the content-list request is
	 * skipped.
	 */
	static public String lastURL = null;
	private WebView htmlWebView = null;
	/**
	 * Static, so a value survives across activity instances; it is consumed once in onResume.
	 */
	public static String barCode = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_view);
		// The launching intent must carry extras with "category". The key is used both for the
		// content request and for dfmp actions.
		final String categoryKey = getIntent().getExtras().getString("category");

		final WebView htmlWebview = (WebView) findViewById(R.id.htmlWebview);
		htmlWebView = htmlWebview;
		String currentUserAgentString = htmlWebview.getSettings()
				.getUserAgentString();
		// Keeps the default agent and appends App.getUserAgent() after a ";".
		currentUserAgentString += ";" + App.getUserAgent();
		htmlWebview.getSettings().setUserAgentString(currentUserAgentString);
		htmlWebview.getSettings().setJavaScriptEnabled(true);
		htmlWebview.setWebChromeClient(new WebChromeClient() {
		});
		htmlWebview.getSettings().setAllowFileAccess(true);
		htmlWebview.getSettings().setLoadsImagesAutomatically(true);

		htmlWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Matching is case-insensitive, and returning true stops the WebView from loading
				// the link itself. The current page URL, not the clicked one, is sent to the
				// scanner.
				if (url.toLowerCase().contains("://qr")
						|| url.toLowerCase().contains("://barcode")) {
					scanQRCode(htmlWebview.getUrl());
					return true;
				} else if (url.toLowerCase().startsWith("dfmp")) {
					getBaseAppActivityHelper().doAction(null, categoryKey, url);
					return true;
				}

				// Every other URL gets the WebViewClient default handling.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		if (lastURL != null) {
			htmlWebview.loadUrl(lastURL);
		} else {
			try {
				BaseAppHelper.getResourceManager().getCategoryContentList(
						getApplicationConfiguration(),
						getSessionId(false),
						categoryKey,
						false,
						null,
						new XmlResourceLoadedCallback<CategoryContentList>() {

							public void xmlResourceLoaded(
									CategoryContentList categoryContentList) {
								// Each matching header in each category starts its own content
								// fetch, and each result replaces the WebView's page, so the last
								// response to arrive is what stays shown.
								for (CategoryContent cc : categoryContentList
										.getCategoryContent()) {
									for (ContentHeader h : cc.getHeaders()) {
										if (h.getContentDataType().equals(
												"HTML")
												|| h.getContentDataType()
														.equals(
																"HTMLPushTags")
												|| h.getContentDataType()
														.equals("ModalHTML")
												|| h.getContentDataType()
														.equals("HTMLUniqueID")
												|| h.getContentDataType()
														.equals(
																"SSIDRequired")) {
											String contentId = h.getCid();
											try {
												BaseAppHelper
														.getResourceManager()
														.getContentItem(
																getSessionId(false),
																contentId,
																new XmlResourceLoadedCallback<ContentItem>() {
																	@Override
																	public void xmlResourceLoaded(
																			final ContentItem contentItem) {
																		// WebView must be used on the UI thread, so the load
																		// is posted with runOnUiThread.
																		runOnUiThread(new Runnable() { public void run() {
																		// Loads the raw content detail as UTF-8 HTML with no
																		// base URL and no history URL.
																		htmlWebview
																				.loadDataWithBaseURL(
																						null,
																						contentItem
																								.getContentDetail(),
																						"text/html",
																						"UTF-8",
																						null);
																		}});
																	}
																});
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {

		// Clearing both statics delivers the result only once, and makes the next creation fetch
		// content instead of reloading lastURL.
		if (barCode != null) {
			// Quote the scanned value so it is passed as a JS string literal
			htmlWebView.loadUrl("javascript:getBarCodeResult(" + JSONObject.quote(barCode)
					+ ")");
			barCode = null;
			lastURL = null;
		}
		super.onResume();
	}

	private void scanQRCode(final String lastUrl) {
		Intent intent = new Intent(HTMLViewActivity.this, CaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("category", getIntent().getExtras().getString(
				"category"));
		intent.putExtra(LAST_URL, lastUrl);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Web history is walked first, and the dialog appears only when there is no page to go
		// back to.
		if (htmlWebView.canGoBack())
			htmlWebView.goBack();
		else{
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // Not cancelable, so only Yes (finish) or No (stay) closes the dialog.
		    builder.setMessage(getResources().getString(R.string.alertCloseWindow))
		           .setCancelable(false)
		           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   HTMLViewActivity.this.finish();
		               }
		           })
		           .setNegativeButton("No", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();		
		}
	}

	/**
	 * Nothing is built here; the view is set up entirely in onCreate.
	 */
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration)
			throws Exception {
	}
}
