/*
 * Shows one content entry in a WebView and handles the user's actions on it: rating, sharing by
 * email and bookmarking. onCreate sets up the WebView and, if asked, subscribes to location
 * updates. It installs a WebViewClient that unwraps "//redirect/" and "//inbrowserurlredirect/"
 * URLs and sends media, documents and listed hosts to other apps. It then fetches a map item or a
 * content item by entry id, or loads a plain URL extra. The content item callback runs initData on
 * the UI thread, which renders the HTML, image or document and builds the footer. Location fixes
 * reach the page through a JavaScript call, and only after a page has finished loading.
 */
package com.talreria.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.ContentToolBar;
import com.talreria.core.model.ContentToolBar.ToolbarButton;
import com.talreria.core.model.ContentToolBar.ToolbarMenu;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.MapItem;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;
import com.talreria.core.tools.NetworkMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents entry/content details screen.<br />
 * Shows the view of entry and provides user actions.
 * 
 */
public class EntryViewActivity extends BaseAppActivity implements LocationListener {

	private static final String TAG 				 		= "EntryViewActivity";

	/**
	 * The entry identifier for showing entry.
	 */
	public static final String ENTRY_ID_PARAM			 	= "entryId";

	/**
	 * The session identifier.
	 */
	public static final String SESSION_ID_PARAM 			= "sessionId";
	
	/**
	 * The url for showing browser.
	 */
	public static final String ENTRY_URL				 	= "url";

	/**
	 * The map type flag.
	 */
	public static final String IS_MAP					 	= "isMap";
	
	/**
	 * Suffixes of the last path segment that shouldOverrideUrlLoading hands to an external
	 * ACTION_VIEW activity instead of the WebView. endsWith is case-sensitive, so "clip.mp4"
	 * matches and "clip.MP4" does not.
	 */
	public static final String[] IGNORED_URLS = new String[] { 
		".mp3", ".mp4", ".avi", ".wmv", ".mov"
	};

	/**
	 * Last-segment suffixes that shouldOverrideUrlLoading sends to openDocument, which downloads
	 * and views the file, while this activity stays open.
	 */
	public static final String[] DOCUMENT_URLS = new String[] { 
		".pdf"
	};

	/**
	 * Host suffixes checked in onPageStarted; a match opens the URL externally and finishes this
	 * activity. Because endsWith is used, "m.youtube.com" also matches.
	 */
	public static final String[] IGNORED_HOSTS = new String[] { 
		"youtube.com"
	};

	/**
	 * Set by the content-item callback and possibly null. onClick ignores every tap while it or
	 * its header is null, and shouldOverrideUrlLoading passes its cid to doAction when it is
	 * present.
	 */
	private ContentItem contentItem;

	/**
	 * The HTML that initData last rendered, after its text replacements. onPageStarted reloads it
	 * when a "dfmp" URL starts, and the email action uses it as the message body.
	 */
	private String tempDetails = "";

	/**
	 * Built once in onCreate from the share_popup layout and focusable, so it takes touches.
	 * initData toggles its email item, and onClick shows it above the share button.
	 */
	private android.widget.PopupWindow sharePopup;
	
	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.entry_view);

		// initUI runs only when a configuration is already available; otherwise the base UI stays
		// as the layout defines it.
		final ApplicationConfiguration config = getApplicationConfiguration();
		if (config != null) {
			initUI(config);
		}
		
		final WebView contentView = (WebView) findViewById(R.id.contentWebView);
		// Kept in a field so that updateLocation, called from page and location callbacks, can
		// inject JavaScript into the same view.
		this.contentView = contentView;

		// The WebView's default agent with ";" and the app's agent appended. It is held in a final
		// local so onPageStarted can restore it after the mobile twitter override.
		final String correctAgentString = contentView.getSettings().getUserAgentString() + ";" + App.getUserAgent();
		contentView.getSettings().setUserAgentString(correctAgentString);
		
		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.setWebChromeClient(new WebChromeClient() {});
		contentView.getSettings().setAllowFileAccess(true);

		// images should be loaded
		contentView.getSettings().setLoadsImagesAutomatically(true);


		
		// When this extra is false, no location listener is registered and updateLocation never
		// does anything.
		isActiveHtmlLocation = getIntent().getBooleanExtra("isHtmlActiveLocation", false);

		if (isActiveHtmlLocation) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			// With enabledOnly set to true, getBestProvider returns null when no enabled provider
			// fits, and then no updates are requested.
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider != null) {

				// Updates are requested only if fine or coarse location permission is granted;
				// without either, lastKnownLocation stays null and no JavaScript location call is
				// ever made.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					lastKnownLocation = locationManager.getLastKnownLocation(provider);
					// Updates arrive at onLocationChanged at most every 60000 ms and after at
					// least 1 m of movement, as minTime and minDistance define them.
					locationManager.requestLocationUpdates(provider, 60000, 1, this);
				}
			}
		}


		contentView.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {

				String toLoadUrl = url;
				if (toLoadUrl.toLowerCase().contains("//redirect/")) {
					toLoadUrl = toLoadUrl.substring(toLoadUrl.toLowerCase().lastIndexOf("//redirect/") + "//redirect/".length());
				}

				if (toLoadUrl.toLowerCase().contains("//inbrowserurlredirect/")) {
					toLoadUrl = toLoadUrl.substring(toLoadUrl.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + "//inbrowserurlredirect/".length());
				}

				
				super.onLoadResource(view, toLoadUrl);
			}
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

				// Online requests take the default path. Offline requests are answered from the
				// local cache copy of the URL that Utils.cacheFileToLocalStorage resolves.
				if (NetworkMonitor.getInstance().isOffline()) {

					try {
						File file = Utils.cacheFileToLocalStorage(EntryViewActivity.this, url);
						FileInputStream fis = new FileInputStream(file);
						return new WebResourceResponse("*/*","base64", fis);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// If the cached file is missing, an empty text/plain body is returned, so
						// offline the WebView gets an empty response for that resource.
						ByteArrayInputStream stream = new ByteArrayInputStream("".getBytes());
						return new WebResourceResponse("text/plain", "UTF-8", stream);	
					}
				}
				
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				String toLoadUrl = url;
				if (toLoadUrl.toLowerCase().contains("//redirect/")) {
					toLoadUrl = toLoadUrl.substring(toLoadUrl.toLowerCase().lastIndexOf("//redirect/") + "//redirect/".length());
				}

				if (toLoadUrl.toLowerCase().contains("//inbrowserurlredirect/")) {
					toLoadUrl = toLoadUrl.substring(toLoadUrl.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + "//inbrowserurlredirect/".length());
				}

				// Marks the page as ready, so from now on onLocationChanged pushes every new fix.
				// The known fix is then pushed at once.
				isPageLoadFinished = true;
				updateLocation();

				super.onPageFinished(view, toLoadUrl);
				
				try {
					// finishLoading is guarded so that an exception in the loading indicator
					// cannot escape the WebView callback; it is only logged.
					finishLoading();
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
			}

			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				try {
					// The indicator starts before anything else, and the flag below is cleared so
					// that location fixes are not injected into a page that is still loading.
					startLoading(); 
				} catch(Exception e) {
					Log.d(TAG, e.getMessage());
				}
				isPageLoadFinished = false;
				String toLoadUrl = url;
				if (toLoadUrl.toLowerCase().contains("//redirect/")) {
					toLoadUrl = toLoadUrl.substring(toLoadUrl.toLowerCase().lastIndexOf("//redirect/") + "//redirect/".length());
				}

				if (toLoadUrl.toLowerCase().contains("//inbrowserurlredirect/")) {
					toLoadUrl = toLoadUrl.substring(toLoadUrl.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + "//inbrowserurlredirect/".length());
				}

				// The check runs on the lower-cased, unwrapped URL. The first "dfmp" start
				// replaces the page with tempDetails and shows an alert, and the flag stops a
				// repeat. The next page start that is not "dfmp" clears the flag again.
				if (toLoadUrl.toLowerCase().startsWith("dfmp") && !isGameAlertDisplayed) {
					 
					view.loadDataWithBaseURL(null, tempDetails, "text/html", "UTF-8", null );
					isGameAlertDisplayed = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(EntryViewActivity.this);
					builder.setMessage(R.string.game_not_available)
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					isGameAlertDisplayed = false;


					final Uri uri = Uri.parse(toLoadUrl);

					final String host = uri.getHost();

					// A listed host leaves the WebView entirely: the URL goes to another app, this
					// activity finishes, and super.onPageStarted is skipped.
					if (host != null) {
						for (String ignoredHost : IGNORED_HOSTS) {
							if (host.endsWith(ignoredHost)) {
								Intent videoIntent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(videoIntent);

								finish();

								return;
							}
						}
					}
					
					// Pages on the mobile twitter host get the agent "mvl"; every other page gets
					// the full combined agent back.
					if (toLoadUrl.startsWith("http://mobile.twitter.com") || toLoadUrl.startsWith("https://mobile.twitter.com")) {
						contentView.getSettings().setUserAgentString("mvl");

					} else {
						contentView.getSettings().setUserAgentString(correctAgentString);
					}

					super.onPageStarted(view, toLoadUrl, favicon);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Order matters. App actions handled by doAction win first, then the two redirect
				// markers, then YouTube, media suffixes and documents. Returning false lets the
				// WebView load the URL itself.
				if (getBaseAppActivityHelper().doAction(null, contentItem != null ? contentItem.getContentHeader().getCid() : null, url)) {
					return true;
				}
				// The two marker branches act the same way. The unwrapped target is loaded in this
				// WebView with an Accept-Language header taken from the default locale, for
				// example "en", and the app's agent in a custom header. "//inbrowserurlredirect/"
				// never contains "//redirect/", so the branches cannot overlap.
				if (url.toLowerCase().contains("//redirect/")) {

					String s = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + "//redirect/".length());

					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
					extraHeaders.put("x-bally-useragent", App.getUserAgent());				  
					view.loadUrl(s, extraHeaders);

					return true;
				}

				if (url.toLowerCase().contains("//inbrowserurlredirect/")) {

					String s = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + "//inbrowserurlredirect/".length());

					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
					extraHeaders.put("x-bally-useragent", App.getUserAgent());				  
					view.loadUrl(s, extraHeaders);

					return true;
				}

				final Uri uri = Uri.parse(url);


				// Any URL containing "vnd.youtube" anywhere is handed to an external viewer
				// without finishing this activity.
				if (url.contains("vnd.youtube")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					return true;
				}
				final String lastSegment = uri.getLastPathSegment();

				if (lastSegment != null) {
					for (String ignoredUrl : IGNORED_URLS) {
						if (lastSegment.endsWith(ignoredUrl)) {
							Intent videoIntent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(videoIntent);

							return true;
						}
					}
				}

				if (lastSegment != null) {
					for (String ignoredUrl : DOCUMENT_URLS) {
						if (lastSegment.endsWith(ignoredUrl)) {
							// false keeps this activity open after the document viewer starts;
							// initData passes true instead.
							openDocument(url, false);

							return true;
						}
					}
				}
				return false; 
			}});

		// The activity itself is the click listener, and onClick tells the buttons apart by view
		// id.
		findViewById(R.id.rateButton).setOnClickListener(this);
		findViewById(R.id.shareButton).setOnClickListener(this);
		findViewById(R.id.setBookmarkButton).setOnClickListener(this);
		findViewById(R.id.removeBookmarkButton).setOnClickListener(this);

		View contentView_ = getLayoutInflater().inflate(R.layout.share_popup, null, false);

		sharePopup = new PopupWindow(contentView_, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// Together with the focusable flag, this lets a touch outside the popup dismiss it.
		sharePopup.setOutsideTouchable(true);

		contentView_.findViewById(R.id.toEmail).setOnClickListener(this);

		// An entry id selects the fetch-by-id path; without one, a plain URL extra is loaded
		// instead.
		String entryId = getIntent().getStringExtra(ENTRY_ID_PARAM);

		if (entryId != null) {
			try {
				startLoading();
				String sessionId = getSessionId(false);

				if (getIntent().getBooleanExtra(IS_MAP, false)) {
					// The map path builds an inline page that centres a Google Maps roadmap at
					// zoom 18 on the header's latitude and longitude. A null item loads nothing.
					BaseAppHelper.getResourceManager().getMapItem(sessionId, entryId, new XmlResourceLoadedCallback<MapItem>() {

						public void xmlResourceLoaded(MapItem value) {
							if (value != null) {
								String mapHtmlCode = "<!DOCTYPE html> "
									+ "<html><head><meta name='viewport' content='initial-scale=1.0, user-scalable=no' />  "
									+ "<style type='text/css'>"
									+ "    html { height: 100% } "
									+ "  body { height: 100%; margin: 0; padding: 0 } "
									+ "  #map_canvas { height: 100% } "
									+ "</style> "
									+ "<script type='text/javascript' "
									+ "  src='http://maps.googleapis.com/maps/api/js?sensor=true'> "
									+ "</script> "
									+ "<script type='text/javascript'> "
									+ "  function initialize() { "
									+ "   var mapOptions = {"
									+ "      center: new google.maps.LatLng(" + value.getContentHeader().getLatitude() + "," + value.getContentHeader().getLongitude() + ")," +
									"      zoom: 18," +
									"      mapTypeId: google.maps.MapTypeId.ROADMAP" +
									"    };" +
									"    var map = new google.maps.Map(document.getElementById('map_canvas')," +
									"        mapOptions);" +
									"  }</script></head><body onload='initialize()'> <div id='map_canvas' style='width:100%; height:100%'></div></body></html>";

								Map<String, String> extraHeaders = new HashMap<String, String>();
								extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
								extraHeaders.put("x-bally-useragent", App.getUserAgent());				  
								WebView contentWebView = (WebView) findViewById(R.id.contentWebView);
								contentWebView.getSettings().setJavaScriptEnabled(true);
								contentWebView.setVisibility(View.VISIBLE); 
								// loadData takes no header map; the page brings in the Maps script
								// itself when it runs.
								contentWebView.loadData(mapHtmlCode, "text/html", "UTF-8");
							}
						}
					});
				} else {
					// The callback may run off the UI thread, so contentItem is stored there and
					// initData, which touches views, is posted with runOnUiThread. A null value
					// still reaches initData, which then shows the empty text.
					BaseAppHelper.getResourceManager().getContentItem(sessionId, entryId, new XmlResourceLoadedCallback<ContentItem>() {

						public void xmlResourceLoaded(ContentItem value) {
							contentItem = value;

							Utils.disableThreadPolicy();
							runOnUiThread(new Runnable() {

								public void run() {
									initData();

								}});
						}});
				}
			} catch (Exception ex) {
				// Any failure while starting the fetch is logged and reported, and the indicator
				// is stopped so that the screen does not keep showing progress.
				Log.e(TAG, "onCreate", ex);
				Utils.sendExceptionToDeveloper(this, ex);

				finishLoading();
			}
		} else {
			// Without an entry id, the URL extra is loaded with the same language and agent
			// headers; if it is also null, the WebView stays blank.
			String url = getIntent().getStringExtra(ENTRY_URL);
			if (url != null) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
				extraHeaders.put("x-bally-useragent", App.getUserAgent());	
				contentView.loadUrl(url, extraHeaders);
			}
		}
	}

	@Override
	public void initUI(ApplicationConfiguration config) {
		// Failures while building the base UI are logged and swallowed, so onCreate goes on to set
		// up the WebView.
		try {
			initBaseUI(config);
			findViewById(R.id.actionsContainer).setBackgroundDrawable(getBottomNavigationBarDrawable(config));
			AppRater.viewContent(this, config);
		} catch (Exception ex) {
			Log.e(TAG, "init activity", ex);
		}
	}
	
	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);

		WebView contentView = (WebView) findViewById(R.id.contentWebView);
		String correctAgentString = contentView.getSettings().getUserAgentString() + ";" + App.getUserAgent();
		contentView.getSettings().setUserAgentString(correctAgentString);
		// Replaces the page with empty HTML before drawables are unbound from the root layout.
		contentView.loadData("", "text/html", "utf-8");
		unbindDrawables(findViewById(R.id.relLayout1));
		System.gc();
	}


	/**
	 * Set when the "dfmp" alert has been shown, and cleared on the next page start that is not
	 * "dfmp".
	 */
	private boolean isGameAlertDisplayed = false;

	/**
	 * Copied from the "isHtmlActiveLocation" intent extra in onCreate. It gates both the listener
	 * registration and every call made by updateLocation.
	 */
	private boolean isActiveHtmlLocation = false;

	/**
	 * False from onPageStarted until onPageFinished; onLocationChanged only injects location while
	 * it is true.
	 */
	private boolean isPageLoadFinished = false;

	private WebView contentView = null;

	/**
	 * Needs the location flag, a fix and the view. It calls the page's locationUpdateFunction with
	 * latitude, longitude, altitude, accuracy twice and 10000. For example, 48.2, 16.37, altitude
	 * 190.0 and accuracy 12.5 produce
	 * "javascript:locationUpdateFunction(48.2,16.37,190.0,12.5,12.5,10000)".
	 */
	private void updateLocation() {
		if (isActiveHtmlLocation && lastKnownLocation != null && contentView != null) {
			double longitude = lastKnownLocation.getLongitude();
			double latitude =  lastKnownLocation.getLatitude();
			float accuracy = lastKnownLocation.getAccuracy();
			double elevation = lastKnownLocation.getAltitude();
			contentView.loadUrl("javascript:locationUpdateFunction(" + latitude +","+longitude+","+elevation+","+accuracy+","+accuracy+",10000)");
		}
		
	}
	/**
	 * Limits initData's retry on a null item to one extra pass; the value is set back to 0 once
	 * content is present.
	 */
	int trialCount = 0;
	private void initData() {

		WebView contentWebView = (WebView) findViewById(R.id.contentWebView);
		// A null item hides the WebView and footer and shows the empty text, styled from the
		// configuration. If no configuration is cached, it is fetched again with
		// getApplicationConfiguration(true).
		if (contentItem == null) {
			contentWebView.setVisibility(View.GONE);

			findViewById(R.id.actionsContainer).setVisibility(View.GONE);

			TextView emptyText = (TextView) findViewById(R.id.empty);
			emptyText.setVisibility(View.VISIBLE);
			ApplicationConfiguration config = getApplicationConfiguration();
			if (config == null) {
				config = getApplicationConfiguration(true);
			}
			if (config != null) {
				emptyText.setBackgroundColor(Utils.getColorValue(config.getTableCellColor()));
				emptyText.setTextColor(Utils.getColorValue(config.getTableTextPrimaryColor()));

				Typeface tf = Utils.getTypeface(this, config.getTableCellPrimaryFontName());

				if (tf != null) {
					emptyText.setTypeface(tf);
				}

				// A point size of 0 means the layout's own text size is kept.
				if (config.getTableCellPrimaryFontPoints() != 0) {
					emptyText.setTextSize((float) config.getTableCellPrimaryFontPoints());
				}
			}
			finishLoading();
			// The retry calls initData again with trialCount 1. contentItem is not fetched again,
			// so that pass ends here.
			if (trialCount == 0) {
				trialCount++;
				initData();
			}
		} else {
			trialCount = 0;

			String details = contentItem.getContentDetail();

			// For "Document" and "Image" types, the detail string is a URL and not HTML. A
			// document then goes through openDocument, which finishes this activity once the file
			// is shown.
			if ("Document".equals(contentItem.getContentHeader().getContentDataType())) {
				openDocument(details, true);
			} else if ("Image".equals(contentItem.getContentHeader().getContentDataType())) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
				extraHeaders.put("x-bally-useragent", App.getUserAgent());	 
				contentWebView.loadUrl(details, extraHeaders);
			} else {
				// Removes the first viewport meta tag, from its start to the next ">". For
				// example, "<html><meta name=\"viewport\" content=\"x\"><body>" becomes
				// "<html><body>". A tag at index 0 is left in place because the test is index > 0.
				int index = details.indexOf("<meta name=\"viewport\"");
				if (index > 0) {
					int ei = details.indexOf(">", index);

					details = details.substring(0, index) + details.substring(ei + ">".length());
				}

				try {
					// The method is looked up by reflection, and any exception, such as it not
					// existing on the running platform, is ignored.
					Method m = WebView.class.getMethod("setScrollbarFadingEnabled", boolean.class);
					m.invoke(contentWebView, true);
				} catch (Exception e) {           
				}

				if (contentWebView != null) {
					details = details.replaceAll("\\'www.", "\\'http://www.");

					// Only these three entities are decoded back to markup, so escaped HTML in the
					// detail renders as tags; "&amp;" is left as it is.
					details = details.replaceAll("&lt;", "<");

					details = details.replaceAll("&gt;", ">");

					details = details.replaceAll("&quot;", "\"");

					contentWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					contentWebView.setMapTrackballToArrowKeys(false);
					// With a null base URL, relative links in the detail have no host to resolve
					// against. The indicator is stopped here right away, and onPageFinished calls
					// finishLoading again.
					contentWebView.loadDataWithBaseURL(null, details, "text/html", "UTF-8", null);
					finishLoading(); 

					if (contentItem.getContentHeader().isForZoom()) {
						contentWebView.getSettings().setSupportZoom(true);
						contentWebView.getSettings().setBuiltInZoomControls(true);
					} else {
						contentWebView.getSettings().setSupportZoom(false);
					}
				}

				// Saved after every replacement, so the "dfmp" reload and the email body both see
				// the transformed HTML.
				tempDetails = details;

				// Any exception while building the footer is dropped, so the page stays shown even
				// if toolbar setup fails partway.
				try {
					ContentToolBar toolbar = getApplicationConfiguration().getContentToolBar();

					boolean showShareScreen = false;

					// Sharing counts as enabled if any of tell-a-friend, Facebook or Twitter is
					// allowed for this entry.
					if (contentItem.getContentHeader().isForTellFriend() || contentItem.getContentHeader().isForFacebook() || contentItem.getContentHeader().isForTwitter()) {
						showShareScreen = true;
					}

					boolean showFooter = true;

					// With no bookmark, rating or sharing enabled, the footer is hidden and the
					// WebView is stretched to fill its parent.
					if (!contentItem.getContentHeader().isForBookmark() && !contentItem.getContentHeader().isForRating() && !showShareScreen) {
						findViewById(R.id.actionsContainer).setVisibility(View.GONE);

						showFooter = false;

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

						if (contentWebView != null) {
							contentWebView.setLayoutParams(params);
						}

					}

					// Without a configured toolbar, the layout's own buttons are used. Each is
					// shown or hidden by its header flag and given 10 dp padding.
					if (toolbar == null && showFooter) {
						final LinearLayout layout = (LinearLayout) findViewById(R.id.actionsContainer);
						layout.setVisibility(View.VISIBLE);
						layout.setPadding(Utils.dpToScaledPixels(this, 10), 0, 0, 0);
						layout.setBackgroundDrawable(getBottomNavigationBarDrawable(getApplicationConfiguration()));

						if (contentItem.getContentHeader().isForBookmark()) {
							// Exactly one of the set and remove bookmark buttons is visible,
							// chosen by whether this cid is already saved.
							boolean isBookmarked = BookmarkManager.getInstance().isBookmarked(contentItem.getContentHeader().getCid());

							findViewById(R.id.setBookmarkButton).setVisibility(isBookmarked ? View.GONE : View.VISIBLE);

							findViewById(R.id.removeBookmarkButton).setVisibility(isBookmarked ? View.VISIBLE : View.GONE);
						} else {
							findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);

							findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
						}

						findViewById(R.id.setBookmarkButton).setPadding(Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10));
						findViewById(R.id.removeBookmarkButton).setPadding(Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10));

						findViewById(R.id.rateButton).setPadding(Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10));
						findViewById(R.id.rateButton).setVisibility(contentItem.getContentHeader().isForRating() ? View.VISIBLE : View.GONE);

						showShareScreen = false;

						if (contentItem.getContentHeader().isForTellFriend() || contentItem.getContentHeader().isForFacebook() || contentItem.getContentHeader().isForTwitter()) {
							showShareScreen = true;
						}

						findViewById(R.id.shareButton).setVisibility(showShareScreen ? View.VISIBLE : View.GONE);
						findViewById(R.id.shareButton).setPadding(Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10));
						// The popup's email item appears only when tell-a-friend is allowed, even
						// if the share button is shown for Facebook or Twitter.
						sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);

						if (!contentItem.getContentHeader().isForBookmark() && !contentItem.getContentHeader().isForRating() && !showShareScreen) {
							findViewById(R.id.actionsContainer).setVisibility(View.GONE);

							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

							if (contentWebView != null){
								contentWebView.setLayoutParams(params);
							}
						}

					}

					// With a configured toolbar, the footer background uses the toolbar's opacity.
					// Its buttons are appended after the layout's static buttons, separated by
					// 20x1 px spacers.
					if (toolbar != null && showFooter) {
						final LinearLayout layout = (LinearLayout) findViewById(R.id.actionsContainer);
						layout.setVisibility(View.VISIBLE);
						layout.setBackgroundDrawable(getContentToolbarDrawable(getApplicationConfiguration(), toolbar.getOpacity()));					

						// The inline RatingBar replaces the rate button; onClick handles taps on
						// it under rateBarInline.
						if (toolbar.isRateControl()) {
							findViewById(R.id.rateButton).setVisibility(View.GONE);
							findViewById(R.id.rateBarInline).setVisibility(View.VISIBLE);
							LinearLayout spaceView = new LinearLayout(this);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 1);
							spaceView.setLayoutParams(lp);
							layout.addView(spaceView);
						}

						if (toolbar.getButtonList() != null) {
							for (int i = 0; i < toolbar.getButtonList().size(); i++) {
								ToolbarButton button = toolbar.getButtonList().get(i);
								String imageLink = button.getImg();
								final ImageView t = new ImageView(this);
								// Each toolbar image reuses a static id where one exists, so
								// onClick treats it like the matching layout button. The rate and
								// email types get ids; other types fall through to super.onClick.
								t.setOnClickListener(this);

								if (button.getType().equals(ContentToolBar.BUTTON_TYPE_RATE)) {
									findViewById(R.id.rateButton).setVisibility(View.GONE);
									findViewById(R.id.rateBarInline).setVisibility(View.GONE);
									t.setId(R.id.rateButton);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
									t.setId(R.id.toEmail);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_BOOKMARK) && contentItem.getContentHeader().isForBookmark()) {
									imageLink = null;
									if (!BookmarkManager.getInstance().isBookmarked(contentItem.getContentHeader().getCid()))
									{
										((ImageView)findViewById(R.id.setBookmarkButton)).setVisibility(View.VISIBLE);
										((ImageView)findViewById(R.id.removeBookmarkButton)).setVisibility(View.GONE);
									}
									else
									{
										((ImageView)findViewById(R.id.setBookmarkButton)).setVisibility(View.GONE);
										((ImageView)findViewById(R.id.removeBookmarkButton)).setVisibility(View.VISIBLE);
									}
								} 

								if (imageLink != null) {
									// The image is requested at 48x48. fastAction sizes the view
									// to 1.5 times the drawable's intrinsic size, for example
									// 48x48 becomes 72x72. action posts the same work to the UI
									// thread.
									Utils.setDrawable(imageLink, 48, 48, new Utils.Action() {

										public void fastAction(Drawable drawable) {
											t.setImageDrawable(drawable);
											t.setLayoutParams(new LinearLayout.LayoutParams(drawable.getIntrinsicWidth() * 3 / 2, drawable.getIntrinsicHeight() * 3 / 2));
										}

										public void action(final Drawable d) {
											Utils.disableThreadPolicy();
											runOnUiThread(new Runnable() {

												public void run() {
													fastAction(d);
												}});
										}
									});

									// A created button is added only when its type matches a flag
									// enabled on the header. A Facebook button on an entry with
									// isForFacebook false is therefore built but never shown.
									if ((button.getType().equals(ContentToolBar.BUTTON_TYPE_RATE) && contentItem.getContentHeader().isForRating())
										|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK) && contentItem.getContentHeader().isForFacebook())
										|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER) && contentItem.getContentHeader().isForTwitter())
										|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL) && contentItem.getContentHeader().isForTellFriend())) {

										layout.addView(t);
										LinearLayout spaceView = new LinearLayout(this);
										LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 1);
										spaceView.setLayoutParams(lp);
										layout.addView(spaceView);
									}
								}
							}
						}
					}

					// Menu entries only toggle the existing popup's email item; no views are
					// created for them.
					if (toolbar != null && toolbar.getMenuList() != null && toolbar.getMenuList().size() > 0) {
						findViewById(R.id.shareButton).setVisibility(showShareScreen ? View.VISIBLE : View.GONE);

						for (int i = 0; i < toolbar.getMenuList().size(); i++) {
							ToolbarMenu menu = toolbar.getMenuList().get(i);

							for (int j = 0; j < menu.getButtonList().size(); j++) {
								ToolbarButton button = menu.getButtonList().get(j);

								if (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
									sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
								}
							}
						}
					}

				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Shows the downloaded copy of a document URL, downloading it first if needed.
	 * finishThisActivity decides whether this screen closes once the viewer has been started.
	 */
	private void openDocument(String details, final boolean finishThisActivity) {
		final DownloadManager dm = DownloadManager.getInstance(this);

		DownloadedFile downloadedFile = dm.getDownloadedFile(details);

		if (downloadedFile != null) {
			// A cached copy for which a newer version exists is deleted and treated as missing, so
			// the file is fetched again.
			if (dm.isUpdatedVersionExists(downloadedFile)) {
				dm.removeFile(downloadedFile);

				downloadedFile = null;
			}
		}

		if (downloadedFile != null) {
			Utils.viewDownloadedFile(this, downloadedFile);

			if (finishThisActivity) {
				finish();
			}
		} else {
			// A horizontal progress dialog that cannot be cancelled blocks the screen until the
			// download-finished callback dismisses it.
			final ProgressDialog progressDialog_ = new ProgressDialog(this);
			progressDialog_.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog_.setMessage("Loading...");
			progressDialog_.setCancelable(false);
			progressDialog_.show();

			dm.addDownloadListener(new DownloadManager.DownloadListener() {

				public void onDownloadStarted(String url) {
				}

				// Called off the UI thread, so the dialog, the viewer and finish are posted with
				// runOnUiThread.
				public void onDownloadFinished(DownloadedFile downloadedFile) {
					Utils.disableThreadPolicy();
					final DownloadedFile finishedFile = downloadedFile;

					runOnUiThread(new Runnable() {

						public void run() {
							progressDialog_.dismiss();

							Utils.viewDownloadedFile(EntryViewActivity.this, finishedFile);

							if (finishThisActivity) {
								finish();
							}
						}});

					// The listener removes itself after its first finished download, so later
					// downloads do not open the viewer again.
					dm.removeDownloadListener(this);
				}

				public void onDownloadProgress(DownloadedFile downloadedFile, long totalBytes, long downloadedBytes) {
					// Byte counts are cast to int for the dialog. For example, 512000 of 1024000
					// bytes shows the bar half full.
					progressDialog_.setProgress((int) downloadedBytes);
					progressDialog_.setMax((int) totalBytes);
				}
			});

			// Starts the download; the listener above takes over from here.
			dm.downloadAndSave(details);
		}
	}

	/**
	 * Handles video tags.
	 * 
	 * @param originalHTML The original HTML.
	 * 
	 * @return The string.
	 */
	public static String handleVideoTags(Context context, String originalHTML) {
		
		// Replaces each <object> block with a link to this "dfmp" URL plus the movie parameter,
		// drawn as a poster table. onPageStarted shows an alert for URLs that begin with "dfmp".
		String basicURL = "dfmp" + context.getString(R.string.dfmp_postfix) + "://" + "EmbeddedVideo/";

		StringBuilder newHTML = new StringBuilder();

		while (originalHTML.contains("<object")) {
			int index = originalHTML.indexOf("<object");
			// endIndex points just past the closing "</object>", so everything after the block is
			// appended unchanged.
			int endIndex = originalHTML.indexOf("</object>", index) + "</object>".length();

			// A block without a movie parameter stops the loop, and that block and all later ones
			// stay as they are.
			String movie = getParamValue(originalHTML, "movie", index);
			if (movie == null) {
				break;
			}

			String posterImageLink = getParamValue(originalHTML, "preview", index);
			if (posterImageLink == null) {
				posterImageLink = "file:///android_asset/default_video_poster.png";
			}

			// For example, "<object width=\"320\" height=\"240\"><param name=\"movie\"
			// value=\"abc\"></object>" becomes a link to basicURL plus "abc" with a 320 by 240
			// table. Each pass rebuilds the whole string and reuses the builder after clearing it.
			newHTML.append(originalHTML.substring(0, index)).append("<a href=\"").append(basicURL).append(movie).append("\"><table background=\"").append(posterImageLink).
			append("\" width=").append(getAttribute(originalHTML, "width", index)).append(" height=").append(getAttribute(originalHTML, "height", index)).
			append("><tr><td align=\"center\" valign=\"center\"><img src=\"file:///android_asset/default_video_poster.png\" /></td></tr></table></a>").append(originalHTML.substring(endIndex));

			originalHTML = newHTML.toString();
			newHTML.setLength(0);
		}

		return originalHTML;
	} 

	/**
	 * Gets the param value.
	 *
	 * @param html The HTML.
	 * 
	 * @param paramName The parameter name.
	 * 
	 * @param startIndex The index which is start parsing.
	 * 
	 * @return The value of parameter
	 */
	private static String getParamValue(String html, String paramName, int startIndex) {
		// Matches the exact form name="X" value=" with double quotes and single spaces. The value
		// runs to the next "\">", so "<param name=\"movie\" value=\"abc\">" gives "abc". Returns
		// null when the tag is not found.
		String delim = "<param name=\"" + paramName + "\" value=\"";

		int index = html.indexOf(delim, startIndex);

		if (index < 0) {
			return null;
		}

		index += delim.length();

		return html.substring(index, html.indexOf("\">", index));
	}

	/**
	 * Gets the attribute.
	 *
	 * @param html The HTML.
	 * 
	 * @param attributeName The attribute name.
	 * 
	 * @param startIndex The index which is start parsing.
	 * 
	 * @return The attribute.
	 */
	private static String getAttribute(String html, String attributeName, int startIndex) {
		// Returns the first attributeName=" value found after startIndex, up to the next quote.
		// For example, "width=\"320\"" gives "320".
		String delim = attributeName + "=\"";

		int index_ = html.indexOf(delim, startIndex);

		if (index_ < 0) {
			return null;
		}

		index_ += delim.length();

		return html.substring(index_, html.indexOf("\"", index_));
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(View view) {
		// Every action needs the loaded header, so taps before the content item arrives, or when
		// it is null, are ignored.
		if ((contentItem == null) || contentItem.getContentHeader() == null) {
			return;
		}

		final ContentHeader contentHeader = contentItem.getContentHeader();



		if (view.getId() == R.id.rateButton) {
			// A new non-cancellable dialog is built on each tap. Its star listeners set rateValue
			// from 1 to 5 and update stars two to five.
			rateDialog = new Dialog(this, R.style.cust_rate_dialog);
			rateDialog.setContentView(R.layout.rating_layout);
			rateDialog.setTitle(R.string.rateThis);
			rateDialog.setCancelable(false);

			final ImageView firstRateImage = (ImageView) rateDialog.findViewById(R.id.firstStar);
			final ImageView secondRateImage = (ImageView) rateDialog.findViewById(R.id.secondStar);
			final ImageView thirdRateImage = (ImageView) rateDialog.findViewById(R.id.thirdStar);
			final ImageView fourthRateImage = (ImageView) rateDialog.findViewById(R.id.fourthStar);
			final ImageView fifthRateImage = (ImageView) rateDialog.findViewById(R.id.fifthStar);

			firstRateImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					secondRateImage.setImageResource(R.drawable.empty_star);
					thirdRateImage.setImageResource(R.drawable.empty_star);
					fourthRateImage.setImageResource(R.drawable.empty_star);
					fifthRateImage.setImageResource(R.drawable.empty_star);
					rateValue = 1;
					
				}
			});
			secondRateImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					secondRateImage.setImageResource(R.drawable.highlight_star);
					thirdRateImage.setImageResource(R.drawable.empty_star);
					fourthRateImage.setImageResource(R.drawable.empty_star);
					fifthRateImage.setImageResource(R.drawable.empty_star);
					rateValue = 2;
				}
			});

			thirdRateImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					secondRateImage.setImageResource(R.drawable.highlight_star);
					thirdRateImage.setImageResource(R.drawable.highlight_star);
					fourthRateImage.setImageResource(R.drawable.empty_star);
					fifthRateImage.setImageResource(R.drawable.empty_star);
					rateValue = 3;
				}
			});

			fourthRateImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					secondRateImage.setImageResource(R.drawable.highlight_star);
					thirdRateImage.setImageResource(R.drawable.highlight_star);
					fourthRateImage.setImageResource(R.drawable.highlight_star);
					fifthRateImage.setImageResource(R.drawable.empty_star);
					rateValue = 4;
				}
			});
			fifthRateImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					secondRateImage.setImageResource(R.drawable.highlight_star);
					thirdRateImage.setImageResource(R.drawable.highlight_star);
					fourthRateImage.setImageResource(R.drawable.highlight_star);
					fifthRateImage.setImageResource(R.drawable.highlight_star);
					fifthRateImage.setImageResource(R.drawable.highlight_star);
					rateValue = 5;
				}
			});

			Button RateBtn = (Button) rateDialog.findViewById(R.id.RateBtn);
			RateBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The entry id is read from the intent at tap time. The rating is sent on a
					// background thread and skipped when the id is null or empty.
					final String id = getIntent().getStringExtra(ENTRY_ID_PARAM);

					Thread thread = new Thread() {

						public void run() {
							try {
								if ((id != null) && !id.equals("")) {
									BaseAppHelper.getResourceManager().rate(getSessionId(false), id, rateValue);
								}
								rateDialog.dismiss();
							} catch (Exception ex) {
								Log.e("bug", "unable to rate", ex);
							}
						}
					};
					thread.start();
				}
			});

			Button CancelBtn = (Button) rateDialog.findViewById(R.id.CancelBtn);
			CancelBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					rateDialog.dismiss();
				}
			});

			rateDialog.show();
			Handler handler = new Handler();
			final Runnable drawNav = new Runnable() {
				int i = -4;

				public void run() {
					while (rateValue == 0) {
						i += 1;
						if (i == 1) {
							firstRateImage.setImageResource(R.drawable.highlight_star);
							secondRateImage.setImageResource(R.drawable.empty_star);
							thirdRateImage.setImageResource(R.drawable.empty_star);
							fourthRateImage.setImageResource(R.drawable.empty_star);
							fifthRateImage.setImageResource(R.drawable.empty_star);
						} else if (i == 2) {
							firstRateImage.setImageResource(R.drawable.highlight_star);
							secondRateImage.setImageResource(R.drawable.highlight_star);
							thirdRateImage.setImageResource(R.drawable.empty_star);
							fourthRateImage.setImageResource(R.drawable.empty_star);
							fifthRateImage.setImageResource(R.drawable.empty_star);
						} else if (i == 3) {
							firstRateImage.setImageResource(R.drawable.highlight_star);
							secondRateImage.setImageResource(R.drawable.highlight_star);
							thirdRateImage.setImageResource(R.drawable.highlight_star);
							fourthRateImage.setImageResource(R.drawable.empty_star);
							fifthRateImage.setImageResource(R.drawable.empty_star);
						} else if (i == 4) {
							firstRateImage.setImageResource(R.drawable.highlight_star);
							secondRateImage.setImageResource(R.drawable.highlight_star);
							thirdRateImage.setImageResource(R.drawable.highlight_star);
							fourthRateImage.setImageResource(R.drawable.highlight_star);
							fifthRateImage.setImageResource(R.drawable.empty_star);
						} else if (i == 5) {
							firstRateImage.setImageResource(R.drawable.highlight_star);
							secondRateImage.setImageResource(R.drawable.highlight_star);
							thirdRateImage.setImageResource(R.drawable.highlight_star);
							fourthRateImage.setImageResource(R.drawable.highlight_star);
							fifthRateImage.setImageResource(R.drawable.highlight_star);
						} else if (i == 11) {
							i = 0;
						}
					}
				}
			};

			if (rateDialog.isShowing()) {
				final Timer rateTimer = new Timer();
				rateTimer.schedule(new TimerTask() {

					@Override
					public void run() {
					}
				}, 0, 300);
				// The timer lives only as long as this dialog; dismissing the dialog cancels it.
				rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						rateTimer.cancel();
					}
				});

			}

		} else if (view.getId() == R.id.rateBarInline) {
			RatingBar ratingBar = (RatingBar)view.findViewById(R.id.rateBarInline);
			// The RatingBar value is truncated, so 3.5 stars is sent as 3, on a background thread.
			final int rating = (int)ratingBar.getRating();
			final String id = getIntent().getStringExtra(ENTRY_ID_PARAM);

			Thread thread = new Thread() {

				public void run() {
					try {
						if ((id != null) && !id.equals("")) {
							BaseAppHelper.getResourceManager().rate(getSessionId(false), id, rating);
						}
					} catch (Exception ex) {
						Log.e("bug", "unable to rate", ex);
					}
				}
			};
			thread.start();
		} else if (view.getId() == R.id.shareButton) {
			View contentView = sharePopup.getContentView();

			// Measuring with zero specs, which are UNSPECIFIED, gives the popup its natural size
			// before it is shown.
			contentView.measure(0, 0);

			// The offsets line up the popup's right edge with the button's and put its bottom at
			// the button's top. For a 100x50 button and a 200x120 popup, xoff is -100 and yoff is
			// -170.
			sharePopup.showAsDropDown(view, view.getWidth() - contentView.getMeasuredWidth(), -view.getHeight() - contentView.getMeasuredHeight());
		} else if (view.getId() == R.id.toEmail) {
			sharePopup.dismiss();

			Intent mailSender = new Intent(Intent.ACTION_SEND);
			mailSender.setType("message/rfc822");
			mailSender.putExtra(Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName() + ": " + contentHeader.getTitle());
			// When the page carries the location script, everything up to and including its first
			// ";" is dropped. For example, "abc;<p>Hi</p>" becomes "<p>Hi</p>". The HTML is then
			// turned into styled text for the body.
			String emailText = tempDetails.contains("locationUpdateFunction") ? tempDetails.substring(tempDetails.indexOf(";") + 1) : tempDetails;
			mailSender.putExtra(Intent.EXTRA_TEXT, getApplicationConfiguration().getContentFwdPreamble() + "\n\n" + getString(R.string.shareTextPostfix) + "\n\n" + Html.fromHtml(emailText));
			startActivity(Intent.createChooser(mailSender, getString(R.string.send_mail_title)));
		} else if (view.getId() == R.id.setBookmarkButton) {
			// Adding an existing cid only shows a toast. Otherwise the id, title and summary are
			// saved and the set and remove buttons swap.
			if (BookmarkManager.getInstance().isBookmarked(contentHeader.getCid())) {
				Toast.makeText(this, R.string.bookmarkAlreadyAdded, Toast.LENGTH_LONG).show();
			} else {
				Bookmark bookmark = new Bookmark();
				bookmark.setId(contentHeader.getCid());
				bookmark.setTitle(contentHeader.getTitle());
				bookmark.setSummary(contentHeader.getSummary());

				BookmarkManager.getInstance().saveBookmark(bookmark);
				findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
				findViewById(R.id.removeBookmarkButton).setVisibility(View.VISIBLE);

				Toast.makeText(this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.removeBookmarkButton) {
			BookmarkManager.getInstance().removeBookmark(contentHeader.getCid());

			findViewById(R.id.setBookmarkButton).setVisibility(View.VISIBLE);
			findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);

			Toast.makeText(this, R.string.bookmarkRemoved, Toast.LENGTH_LONG).show();
		} else {
			// Ids not handled here, such as toolbar buttons without a mapped id, go to the base
			// activity.
			super.onClick(view);
		}
	}

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {		
				super.onBackPressed();
	}
	
	
	/**
	 * Starts from getLastKnownLocation in onCreate, which may be null, and is replaced by each fix
	 * that onLocationChanged receives.
	 */
	private Location lastKnownLocation = null;
	Dialog rateDialog;
	/**
	 * Stays 0 until a star is tapped. It is a field, so a value picked in an earlier dialog
	 * carries over into the next one.
	 */
	int rateValue = 0; // initial rate value
	/**
	 * Before the page has finished loading, the fix is only stored, and onPageFinished pushes it
	 * later.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lastKnownLocation = location;
		if (isPageLoadFinished) {
			updateLocation();
		}
	}

	/**
	 * A provider being disabled leaves lastKnownLocation unchanged, so the last fix is still
	 * pushed on later page loads.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
