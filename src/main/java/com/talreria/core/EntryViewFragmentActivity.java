/*
 * Shows one content entry inside a WebView and wires the native actions around it. onCreate
 * configures the WebView, a JavaScript bridge and optional location updates. It then either
 * fetches a ContentItem by entry id through the resource manager, whose callback stores it and
 * runs initData on the UI thread, or loads a plain URL from the intent. initData renders the item
 * by data type and builds the bookmark, rate and share controls. The WebViewClient routes special
 * URLs to the dialer, mail, bookmarks, external viewers or header-carrying reloads. Fields such as
 * contentItem, tempDetails, rateValue and the location flags are shared between these callbacks.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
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
import com.talreria.core.model.Passkey;
import com.talreria.core.model.PasskeyMetaTags;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;
import com.talreria.core.tools.NetworkMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements LocationListener so onCreate can register this activity for location updates and
 * onDestroy can remove it; the navigation listener method only returns false.
 */
public class EntryViewFragmentActivity extends MVLBaseAppActivity implements ActionBar.OnNavigationListener, LocationListener {

    private static final String TAG = "EntryViewFragActivity";
    /**
     * Intent extra keys: ENTRY_ID_PARAM selects a stored entry, and ENTRY_URL is read only when no
     * entry id is given.
     */
    public static final String SESSION_ID_PARAM = "sessionId";
    public static final String ENTRY_ID_PARAM = "entryId";
    public static final String ENTRY_URL = "url";
    /**
     * Set by the resource-manager callback in onCreate and null until then; most handlers return
     * early, or initData shows the empty view, while it is null.
     */
    private ContentItem contentItem;

    /**
     * Extensions matched with endsWith against the last path segment in shouldOverrideUrlLoading;
     * a match goes to an external ACTION_VIEW activity instead of loading in the WebView. The
     * match is case-sensitive, so clip.mp4 matches but CLIP.MP4 does not.
     */
    public static final String[] IGNORED_URLS = {".mp3", ".mp4", ".avi", ".wmv", ".mov"};
    /**
     * Extensions sent to openDocument from shouldOverrideUrlLoading, using the same last-segment
     * endsWith test as IGNORED_URLS.
     */
    public static final String[] DOCUMENT_URLS = {".pdf"};
    /**
     * Host suffixes checked in onPageStarted; a host ending in one of these, such as
     * m.youtube.com, is opened externally and the activity finishes.
     */
    public static final String[] IGNORED_HOSTS = {"youtube.com"};

    /**
     * Last HTML string rendered by initData after its rewrites; onPageStarted reloads it when a
     * dfmp page is blocked, and both mail actions use it as the message body.
     */
    private String tempDetails = "";

    /**
     * Keeps the unavailable-game alert from opening twice in a row; set when the alert shows and
     * cleared by the next page start that is not a dfmp URL.
     */
    private boolean isGameAlertDisplayed = false;
    /**
     * Read from the isHtmlActiveLocation intent extra; gates both the location request in onCreate
     * and every push in updateLocation.
     */
    private boolean isActiveHtmlLocation = false;
    /**
     * False from each page start until onPageFinished, so onLocationChanged only calls into the
     * page once the page has finished loading.
     */
    private boolean isPageLoadFinished = false;

    protected LocationManager locationManager;
    /**
     * Newest fix, seeded from getLastKnownLocation in onCreate and replaced in onLocationChanged;
     * updateLocation does nothing while it is null.
     */
    private Location lastKnownLocation = null;

    private WebView contentView = null;
    /**
     * Entry id currently loaded; compared with the intent's id so a repeat request for the same
     * entry can be skipped when the entry disables refresh.
     */
    private String currentEntryId = "";

    ContentHeader contentItemHeader;
    private PopupWindow sharePopup;
    private MenuItem subMenu2Item;
    Dialog rateDialog;
    private LinearLayout customHeaderView;

    /**
     * Star count chosen in either rating dialog, 1 to 5; it stays 0 until a star is tapped and is
     * sent as-is by the Rate button.
     */
    int rateValue = 0;
    /**
     * Drives the star animation of the onClick rating dialog: star taps and onDestroy set it
     * false, which stops the next timer tick from posting and cancels the timer.
     */
    boolean isAnimationRunning = true;

    /**
     * True only when the optional partner_useDarkAssets string resource parses as true; selects
     * gray icons and header text instead of the light ones.
     */
    boolean useDarkAssets = false;

    /**
     * Mirror of whether the current entry is bookmarked, refreshed when the options menu is built
     * and flipped after each toggle from the bookmark menu item.
     */
    private boolean isBookmarkAdded = false;


    /**
     * Sets up the WebView, its clients and the HTMLOUT bridge before any load is issued, so page
     * callbacks and injected scripts find them; the entry load itself completes later through the
     * resource-manager callback.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry_view_fragment);

        // Phones are locked to portrait; on tablets the requested orientation is left unchanged.
        if(!App.getDeviceFeatures().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // The configuration may be null; then initUI is skipped here, and so is the action bar
        // background at the end of this method.
        ApplicationConfiguration appConfiguration = getApplicationConfiguration();
        if (appConfiguration != null) {
            initUI(appConfiguration);
        }

        contentView = (WebView) findViewById(R.id.contentWebView);
        // Builds the combined agent string as the platform default, a semicolon, then
        // App.getUserAgent(); it is final because onPageStarted captures it.
        String existingUA = contentView.getSettings().getUserAgentString();
        final String UA = existingUA + ";" + App.getUserAgent();
        contentView.getSettings().setUserAgentString(UA);

        // getIdentifier returns 0 when the resource is absent, which leaves the flag at its false
        // default.
        int alternateIconsResId = getResources().getIdentifier("partner_useDarkAssets", "string", getPackageName());
        String useDarkAssetsString = "false";

        if (alternateIconsResId != 0) {
            useDarkAssetsString = getResources().getString(alternateIconsResId);
        }

        useDarkAssets = Boolean.parseBoolean(useDarkAssetsString);


        isActiveHtmlLocation = getIntent().getBooleanExtra("isHtmlActiveLocation", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            contentView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            contentView.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        contentView.getSettings().setJavaScriptEnabled(true);

        // Lets page script open windows without a user gesture.
        contentView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Replaces the combined agent set a few lines above with a fixed string; onPageStarted
        // restores the combined value for every page except those on the mobile host it checks.
        contentView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4; en-gb; ManylandWebView) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

        // Installed only briefly: the logging client set after the bridge registration replaces
        // it.
        contentView.setWebChromeClient(new WebChromeClient() {});

        contentView.getSettings().setLoadsImagesAutomatically(true);

        contentView.getSettings().setDomStorageEnabled(true);

        // Passing true also removes cached disk files, so the entry is fetched fresh.
        contentView.clearCache(true);

        // Location is requested only for entries flagged as active HTML location, only from an
        // enabled provider chosen for fine accuracy and low power, and only when fine-location
        // permission is already granted; nothing prompts for the permission here.
        if(isActiveHtmlLocation){
            LocationManager locationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

            Criteria locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationCriteria.setAltitudeRequired(false);
            locationCriteria.setBearingRequired(false);
            locationCriteria.setCostAllowed(true);
            locationCriteria.setPowerRequirement(Criteria.POWER_LOW);

            String bestAvailableProvider = locationMgr.getBestProvider(locationCriteria, true);

            if(bestAvailableProvider != null){
                if(ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED){
                    // getLastKnownLocation can return null, in which case updateLocation waits for
                    // the first update.
                    lastKnownLocation = locationMgr.getLastKnownLocation(bestAvailableProvider);
                    // Asks for updates at most every 60000 ms and after at least 1 metre of
                    // movement, delivered to onLocationChanged; onDestroy removes them.
                    locationMgr.requestLocationUpdates(bestAvailableProvider, 60000, 1, this);
                }
            }
        }

        // Local class exposed to page script as HTMLOUT; its methods run on the WebView's bridge
        // thread rather than the UI thread and are called by the scripts injected in
        // onPageFinished.
        class JsObject
        {
            private Activity activity;

            public JsObject(Activity activity)
            {
                this.activity = activity;
            }

            /**
             * Ignores null, empty and the literal undefined; only a case-insensitive true installs
             * a touch listener that consumes every ACTION_MOVE, so finger drags no longer scroll
             * the WebView while other touch events still reach it. Nothing here removes the
             * listener again.
             */
            @JavascriptInterface
            public void processDisableNativeScrolling(String disableNativeScrolling){
                if(disableNativeScrolling != null && disableNativeScrolling.length() >0 && !disableNativeScrolling.equalsIgnoreCase("undefined")){
                    if(disableNativeScrolling.equalsIgnoreCase("true")) {
                        contentView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return (event.getAction() == MotionEvent.ACTION_MOVE);
                            }
                        });
                    }
                }
            }

            /**
             * Receives the call made at the end of the version script injected in onPageFinished;
             * the page element is filled by that script itself, not here.
             */
            @JavascriptInterface
            public void addAppVersion(){

            }

            /**
             * Receives every meta tag name joined with ~ and saves a passkey for each configured
             * PasskeyMetaTags entry whose tag list contains one of the names. For the input
             * description~promo~ the tokenizer yields description and promo, since it skips empty
             * tokens, and each is checked against every entry; a passkey already held is not saved
             * again.
             */
            @JavascriptInterface
            public void processPasskeyMetaTags(String metaTags){
                if(metaTags != null && metaTags.length() >=1 && !metaTags.equalsIgnoreCase("undefined")){
                    StringTokenizer st = new StringTokenizer(metaTags, "~");
                    // Passkey rules come from the application configuration; with none configured
                    // the tokens are ignored.
                    ArrayList<PasskeyMetaTags> passkeys = getApplicationConfiguration().getPasskeyMetaTags();

                    if(passkeys != null){
                        while(st.hasMoreTokens()) {
                            String metaName = st.nextToken();
                            for(PasskeyMetaTags item : passkeys){
                                if(item.getMetaTags().contains(metaName)){
                                    Passkey passkey = new Passkey();
                                    passkey.setKey(item.getPasskey());
                                    if(!PasskeysManager.getInstance().havePasskey(item.getPasskey())){
                                        PasskeysManager.getInstance().savePasskey(passkey);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        contentView.addJavascriptInterface(new JsObject(this), "HTMLOUT");

        // Replaces the empty client above; console output from page script goes to the log, and
        // returning true marks each message as handled.
        contentView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                Log.i("WebChromeClient", consoleMessage.message());
                return true;
            }
        });

        // All navigation rules live in this client; the redirect prefixes //redirect/ and
        // //inbrowserurlredirect/ are stripped in several callbacks with the same substring
        // arithmetic.
        contentView.setWebViewClient(new WebViewClient() {


        @Override
        public void onLoadResource(WebView view, String url) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            if(url.toLowerCase().contains("//redirect/")){
                url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
            }
            if(url.toLowerCase().contains("//inbrowserurlredirect/")){
                url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
            }
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            // While offline, every request is served from the file returned by
            // Utils.cacheFileToLocalStorage with a wildcard MIME type; any failure, including a
            // missing file, answers with an empty text/plain body instead of going to the network.
            // Online requests take the default path.
            if (NetworkMonitor.getInstance().isOffline()) {
                try {
                    File mediaFile = Utils.cacheFileToLocalStorage(EntryViewFragmentActivity.this, url);

                    FileInputStream fileInputStream = new FileInputStream(mediaFile);
                    WebResourceResponse webResourceResponse = new WebResourceResponse("*/*", "base64", fileInputStream);

                    return webResourceResponse;
                } catch (Exception e) {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream("".getBytes());
                    WebResourceResponse mediaWebResourceResponse = new WebResourceResponse("text/plain", "UTF-8", byteArrayInputStream);

                    return mediaWebResourceResponse;
                }
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        // Runs the page hooks in order: strip the redirect prefix, inject the three bridge
        // scripts, mark the page finished, push the latest location, then end the loading
        // indicator.
        @Override
        public void onPageFinished(WebView view, String url) {
            if(url.toLowerCase().contains("//redirect/")){
                url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
            }
            if(url.toLowerCase().contains("//inbrowserurlredirect/")){
                url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
            }

            // Looks for a meta tag named DisableNativeScrolling and passes its content, or
            // undefined when there is none, to processDisableNativeScrolling.
            view.loadUrl("javascript:HTMLOUT.processDisableNativeScrolling((function getDisableNativeScrolling(){for(var i = 0; i < document.getElementsByTagName(\"meta\").length; i++) { if(document.getElementsByTagName(\"meta\")[i].name == \"DisableNativeScrolling\"){ return document.getElementsByTagName(\"meta\")[i].content }}})());");
            // Joins the name of every meta tag with a trailing ~, so a page with description and
            // keywords tags sends description~keywords~ to processPasskeyMetaTags.
            view.loadUrl("javascript:HTMLOUT.processPasskeyMetaTags((function getMetaTags(){var metaTags = ''; for(var i = 0; i < document.getElementsByTagName(\"meta\").length; i++) { metaTags = metaTags + document.getElementsByTagName(\"meta\")[i].name + '~';} return metaTags;})());");

            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Writes versionName into the element with id MVLAppVersionNumber and then calls
            // addAppVersion with the script's result.
            view.loadUrl("javascript:HTMLOUT.addAppVersion((function fillAppVersion(){ document.getElementById(\"MVLAppVersionNumber\").innerHTML='" + pInfo.versionName + "'; })());");
            // Set before updateLocation so fixes arriving from now on are pushed straight into the
            // page by onLocationChanged.
            isPageLoadFinished = true;
            updateLocation();
            super.onPageFinished(view, url);
            // finishLoading failures are only logged, so they cannot stop the rest of the page
            // handling.
            try {
                finishLoading();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }

        // Both error callbacks only log and keep the default handling.
        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            Log.i(TAG, "HTTPERROR TOMANY " + cancelMsg.toString());
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i(TAG, "HTTPERROR ERROR " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        // Starts the loading indicator, clears isPageLoadFinished, strips any redirect prefix,
        // then either blocks a dfmp page or lets the load go on after the host checks.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                startLoading();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
            isPageLoadFinished = false;
            if(url.toLowerCase().contains("//redirect/")){
                url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
            }
            if(url.toLowerCase().contains("//inbrowserurlredirect/")){
                url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
            }
            if ((url.toLowerCase().contains("dfmp71:") || url.toLowerCase().contains("dfmp64:") || url.toLowerCase().startsWith("dfmp")) && !isGameAlertDisplayed) {
                view.loadDataWithBaseURL(null, tempDetails, "text/html", "UTF-8", null);

                isGameAlertDisplayed = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        EntryViewFragmentActivity.this);
                builder.setMessage(R.string.game_not_available)
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();
                                    }

                                }
                        );
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                isGameAlertDisplayed = false;
                // Hosts ending in an IGNORED_HOSTS suffix leave the app: an ACTION_VIEW intent
                // takes the URI and this activity finishes before the WebView goes on.
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (host != null) {
                    for (String ignoredHost : IGNORED_HOSTS) {
                        if (host.endsWith(ignoredHost)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            finish();
                            return;
                        }
                    }
                }

                // Every page except those on the mobile host checked here gets the combined UA
                // back, undoing the fixed string set in onCreate.
                if (!url.startsWith("http://mobile.twitter.com") && !url.startsWith("https://mobile.twitter.com")) {
                    contentView.getSettings().setUserAgentString(UA);
                }
                super.onPageStarted(view, url, favicon);
            }
        }

        // Checks run in a fixed order and the first match wins: //bookmark, tel:, mailto:,
        // //dismiss, the helper's doAction, the two redirect prefixes, vnd.youtube, then the
        // extension lists; returning false lets the WebView load the URL itself.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.toLowerCase().contains("//bookmark")) {
                saveBookmark();
                return true;
            }
            // Opens the dialer with the number, then reloads the current page.
            if (url.startsWith("tel:")) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(callIntent);
                view.reload();
                return true;
            }
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            if (url.toLowerCase().contains("//dismiss")) {
                finish();
                return true;
            }
            // Twitter URLs are loaded here but not returned, so they still go through doAction and
            // the later checks.
            if (url.toLowerCase().contains("https://twitter.com") || url.toLowerCase().contains("https://mobile.twitter.com")) {
                view.loadUrl(url);
            }

            // doAction gets the entry's cid when an item is loaded, otherwise null; when it
            // handles the URL the WebView does nothing further.
            if (getBaseAppActivityHelper().doAction(null, contentItem == null ? null : contentItem.getContentHeader().getCid(), url)) {
                Log.i(TAG, "shouldOverrideUrlLoading TRUE " + url);
                return true;
            } else {
                // Redirect URLs are reloaded as their inner target with an Accept-Language header
                // holding the device language plus the custom user-agent header; every direct load
                // in this class sends the same two headers.
                if(url.toLowerCase().contains("//redirect/")){
                    url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
                    extraHeaders.put("x-bally-useragent", App.getUserAgent());
                    view.loadUrl(url, extraHeaders);
                    return true;
                }
                else if(url.toLowerCase().contains("//inbrowserurlredirect/")){
                    url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
                    extraHeaders.put("x-bally-useragent", App.getUserAgent());
                    view.loadUrl(url, extraHeaders);
                    return true;

                }
            }

            Uri uri = Uri.parse(url);
            if(url.contains("vnd.youtube")){
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }

            String lastSegment = uri.getLastPathSegment();
            if (lastSegment != null) {
                for (String ignoredUrl : IGNORED_URLS) {
                    if (lastSegment.endsWith(ignoredUrl)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    }
                }
                for (String documentUrl : DOCUMENT_URLS) {
                    if (lastSegment.endsWith(documentUrl)) {
                        openDocument(url, false);
                        return true;
                    }
                }
            }

            return false;
        }

        // Any certificate error cancels the load, so the page is not shown.
        @SuppressLint("NewApi")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }


    });

    // An entry id takes precedence over a URL extra; ENTRY_URL is loaded only when there is no
    // entry id.
    String entryId = getIntent().getStringExtra(ENTRY_ID_PARAM);
    if (entryId != null) {
        // Skips reloading when the same entry is requested again and its header disables refresh.
        if (entryId.equals(currentEntryId) && contentItem.getContentHeader().isDisableAppRefresh()) {
            return;
        }
        currentEntryId = entryId;
        // Without a session the method returns here, which also skips the button, popup and action
        // bar setup below.
        final String sessionId = getSessionId(false);
        if(sessionId == null){
            return;
        }

        getApplicationConfiguration();
        try {
            // The content arrives asynchronously; the callback stores contentItem, then moves to
            // the UI thread, where it may hide the action bar and then calls initData.
            BaseAppHelper.getResourceManager().getContentItem(sessionId, entryId, new XmlResourceLoadedCallback<ContentItem>() {
                @Override
                public void xmlResourceLoaded(ContentItem xmlResource) {
                    contentItem = xmlResource;

                    Utils.disableThreadPolicy();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (contentItem != null && contentItem.getContentHeader().isHideNavBar()) {
                                ActionBar actionBar = getSupportActionBar();
                                actionBar.hide();
                            }

                            initData();
                        }
                    });
                }
            });
        } catch (Exception e) {
            // A failure to start the request is logged, reported through
            // Utils.sendExceptionToDeveloper and ends the loading indicator; the WebView is left
            // without content.
            Log.e(TAG, "BaseAppHelper.getResourceManager() ", e);
            Utils.sendExceptionToDeveloper(this, e);
            finishLoading();
        }


    } else {
        String url = getIntent().getStringExtra(ENTRY_URL);

        if (url != null) {
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
            extraHeaders.put("x-bally-useragent", App.getUserAgent());
            contentView.loadUrl(url, extraHeaders);
        }
    }

    // The activity itself handles these clicks in onClick; ids it does not handle go to the base
    // class.
    findViewById(R.id.rateButton).setOnClickListener(this);
    findViewById(R.id.shareButton).setOnClickListener(this);
    findViewById(R.id.setBookmarkButton).setOnClickListener(this);
    findViewById(R.id.removeBookmarkButton).setOnClickListener(this);

    // This local named contentView is the inflated share popup layout, not the WebView field,
    // which it shadows for the rest of the method.
    View contentView = getLayoutInflater().inflate(R.layout.share_popup, null, false);

    // Creating the PopupWindow
    sharePopup = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
    // Focusable popup that closes when touched outside; its toEmail entry is routed to onClick as
    // well.
    sharePopup.setOutsideTouchable(true);

    contentView.findViewById(R.id.toEmail).setOnClickListener(this);

        // Create a customized action bar
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        customHeaderView = (LinearLayout)mInflater.inflate(R.layout.inner_action_bar, null);
        // Tapping anywhere on the custom header acts as Back.
        customHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Tab and category titles come from the static positions kept by FragmentTabsPager; -1
        // means no tab, and any lookup failure, such as an index out of range, blanks both labels.
        int itemPosition = FragmentTabsPager.itemPosition;

        try {
            if (itemPosition != -1) {
                String tabTitle = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition).getTitle();
                ((TextView) customHeaderView.findViewById(R.id.entryTabName)).setText(tabTitle);
                int colorValue = Utils.getColorValue("#585858");

                if (useDarkAssets) {
                    ((ImageView) customHeaderView.findViewById(R.id.previousPage)).setImageDrawable(getResources().getDrawable(R.drawable.ic_previous_item_gray));
                    ((TextView) customHeaderView.findViewById(R.id.entryTabName)).setTextColor(colorValue);
                } else {
                    ((ImageView) customHeaderView.findViewById(R.id.previousPage)).setImageDrawable(getResources().getDrawable(R.drawable.ic_previous_item));
                    ((TextView) customHeaderView.findViewById(R.id.entryTabName)).setTextColor(Color.WHITE);
                }

                // The category label is hidden when its title equals the tab title, so the same
                // name never shows twice.
                String categoryTitle = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition).getCategories().get(FragmentTabsPager.categoryPosition).getTitle();
                TextView entryCatgName = (TextView) customHeaderView.findViewById(R.id.entryCatgName);
                if (categoryTitle.equals(tabTitle)) {
                    entryCatgName.setVisibility(View.GONE);
                } else {
                    entryCatgName.setText(categoryTitle);
                    if (useDarkAssets) {
                        entryCatgName.setTextColor(colorValue);
                    } else {
                        entryCatgName.setTextColor(Color.WHITE);
                    }
                }
            } else {
                ((TextView) customHeaderView.findViewById(R.id.entryTabName)).setText("");
                ((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setText("");
            }
        } catch(Exception ex) {
            ((TextView) customHeaderView.findViewById(R.id.entryTabName)).setText("");
            ((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setText("");
        }

        // The inflated header replaces the standard title; passing DISPLAY_SHOW_CUSTOM alone also
        // turns off the home and title display.
        getSupportActionBar().setCustomView(customHeaderView);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        if (appConfiguration != null) {
            getSupportActionBar().setBackgroundDrawable(getNavigationBarDrawable(appConfiguration));
        }
    }

    /**
     * Applies the base theme, gives the bottom actions bar its drawable and counts this view for
     * the app rating prompt; any failure is only logged so the screen still opens.
     */
    @Override
     public void initUI(ApplicationConfiguration appConfig) {
         try {
             initBaseUI(appConfig);

             View v = findViewById(R.id.actionsContainer);
             v.setBackgroundDrawable(getBottomNavigationBarDrawable(appConfig));

             // track app usage for rating prompt
             AppRater.viewContent(this, appConfig);
         } catch (Exception e) {
             Log.e(TAG, "init activity", e);
         }
     }

    /**
     * Pauses the WebView with the activity; onStop repeats the pause and onResume undoes it.
     */
    @Override
    protected void onPause() {
        contentView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        contentView.onPause();
        super.onStop();
    }

    /**
     * Stops location updates and the star animation, blanks the WebView and releases drawables
     * under relLayout1; the WebView is looked up again by id here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        isAnimationRunning = false;

        WebView contentView = (WebView) findViewById(R.id.contentWebView);
        String existingUA = contentView.getSettings().getUserAgentString();
        final String UA = existingUA + ";" + App.getUserAgent();
        contentView.getSettings().setUserAgentString(UA);

        // clear the webview content when we leave the activity
        if (contentView != null) {
            // Loading empty HTML replaces the page, so its scripts and media stop.
            contentView.loadData("", "text/html", "utf-8");
        }

        unbindDrawables(findViewById(R.id.relLayout1));


        System.gc();
    }

    /**
     * Calls the page function locationUpdateFunction with latitude, longitude, altitude, accuracy
     * twice and 10000. A fix at 51.5, -0.12 with altitude 0 and accuracy 12 produces
     * javascript:locationUpdateFunction(51.5,-0.12,0.0,12.0,12.0,10000).
     */
    private void updateLocation(){
        if(isActiveHtmlLocation && lastKnownLocation != null) {
            double lat = lastKnownLocation.getLatitude();
            double lng = lastKnownLocation.getLongitude();
            double alt  = lastKnownLocation.getAltitude();
            float acc  = lastKnownLocation.getAccuracy();

            contentView.loadUrl("javascript:locationUpdateFunction(" + lat + "," + lng + "," + alt + ","
                  + acc + "," + acc + ",10000)");
        }
    }

    /**
     * Limits the empty-view retry: replaceWebView calls initData again only while this is false,
     * so a null item triggers at most one extra attempt; a loaded item resets it.
     */
    private boolean firstTrial = false;
    /**
     * Renders contentItem. Document entries go to openDocument, Image entries load their URL, and
     * every other type is HTML loaded as data after cleanup, with the toolbar built from the
     * header flags and the configuration.
     */
    private void initData() {
        WebView contentView = (WebView) findViewById(R.id.contentWebView);

        // Clear the cache on every load
        if (contentView != null) {
            contentView.clearCache(true);
            contentView.destroyDrawingCache();
        }

        if (contentItem == null) {
            replaceWebView(contentView);
        } else {
            firstTrial = false;
            String contentDetail = contentItem.getContentDetail();
            // The switch uses the header's data type string; anything other than Document or Image
            // is treated as inline HTML.
            switch (contentItem.getContentHeader().getContentDataType()) {
                case "Document":
                    openDocument(contentDetail, true);
                    break;

                case "Image":
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
                    extraHeaders.put("x-bally-useragent", App.getUserAgent());
                    contentView.loadUrl(contentDetail, extraHeaders);
                    break;

                default:
                    // Remove the viewport tag
                    int posViewPortTag = contentDetail.indexOf("<meta name=\"viewport\"");
                    if (posViewPortTag > 0) {
                        int posViewPortTagClosingSlash = contentDetail.indexOf(">", posViewPortTag);
                        String substr1 = contentDetail.substring(0, posViewPortTag);
                        String substr2 = contentDetail.substring(posViewPortTagClosingSlash + 1);
                        contentDetail = substr1 + substr2;
                    }

                    try {
                        // Called by reflection, so a platform without this method throws and the
                        // exception is ignored.
                        WebView.class.getMethod("setScrollbarFadingEnabled", boolean.class).invoke(contentView, true);
                    } catch (Exception e) {
                    }
                    if (contentView != null) {
                        contentDetail = contentDetail.replaceAll("\\'www.", "\\'http://www.");
                        contentDetail = contentDetail.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"");

                        contentView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                        contentView.setMapTrackballToArrowKeys(false);

                        // API levels 16 to 18 get a fixed base URL for the data load; other levels
                        // load with a null base.
                        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            contentView.loadDataWithBaseURL("http://mobileapp.example/", contentDetail, "text/html", "UTF-8", null);
                        } else {
                            contentView.loadDataWithBaseURL(null, contentDetail, "text/html", "UTF-8", null);
                        }


                        // Ends the loading indicator right after the data load is issued, before
                        // onPageFinished runs.
                        finishLoading();

                        if (contentItem.getContentHeader().isForZoom()) {
                            contentView.getSettings().setSupportZoom(true);
                            contentView.getSettings().setBuiltInZoomControls(true);
                        } else {
                            contentView.getSettings().setSupportZoom(false);
                            contentView.getSettings().setBuiltInZoomControls(false);
                        }
                    }
                    // Stored after the rewrites, so the game-alert reload and the mail bodies use
                    // the same HTML that was rendered.
                    tempDetails = contentDetail;

                    ContentToolBar contentToolBar = getApplicationConfiguration().getContentToolBar();
                    // isShareVisible becomes true when mail, facebook or twitter sharing is
                    // allowed; isVisible also counts bookmark and rating. With all five off, the
                    // actions bar is hidden and the WebView fills the layout.
                    boolean isShareVisible = false;
                    boolean isVisible = false;
                    if (contentItem.getContentHeader().isForTellFriend() || contentItem.getContentHeader().isForFacebook() || contentItem.getContentHeader().isForTwitter()) {
                        isShareVisible = true;
                    }

                    if (contentItem.getContentHeader().isForBookmark() || contentItem.getContentHeader().isForRating() || isShareVisible) {
                        isVisible = true;
                    } else {
                        findViewById(R.id.actionsContainer).setVisibility(View.GONE);
                        contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    }

                    // Without a configured toolbar, the fixed buttons in the layout are shown or
                    // hidden from the header flags, each padded by 10 dp; the popup's mail entry
                    // follows isForTellFriend.
                    if (contentToolBar == null && isVisible) {

                        LinearLayout actionContainer = (LinearLayout) findViewById(R.id.actionsContainer);
                        if (actionContainer != null) {
                            actionContainer.setVisibility(View.VISIBLE);
                            actionContainer.setPadding(Utils.dpToScaledPixels(this, 10), 0, 0, 0);
                            actionContainer.setBackground(getBottomNavigationBarDrawable(getApplicationConfiguration()));
                        }

                        if (contentItem.getContentHeader().isForBookmark()) {
                            // The bookmark pair is exclusive: add shows when the cid is not
                            // bookmarked, remove when it is.
                            boolean isAdded = BookmarkManager.getInstance().isBookmarked(contentItem.getContentHeader().getCid());
                            if (findViewById(R.id.setBookmarkButton) != null) {
                                findViewById(R.id.setBookmarkButton).setVisibility(!isAdded ? View.VISIBLE : View.GONE);
                            }
                            if (findViewById(R.id.removeBookmarkButton) != null) {
                                findViewById(R.id.removeBookmarkButton).setVisibility(isAdded ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
                            findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
                        }
                        if (findViewById(R.id.setBookmarkButton) != null) {
                            findViewById(R.id.setBookmarkButton).setPadding(Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10));
                        }

                        findViewById(R.id.removeBookmarkButton).setPadding(Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10));
                        findViewById(R.id.rateButton).setPadding(Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10));
                        findViewById(R.id.rateButton).setVisibility(contentItem.getContentHeader().isForRating() ? View.VISIBLE : View.GONE);

                        if (contentItem.getContentHeader().isForTellFriend() || contentItem.getContentHeader().isForFacebook() || contentItem.getContentHeader().isForTwitter()) {
                            isShareVisible = true;
                        }

                        findViewById(R.id.shareButton).setVisibility(isShareVisible ? View.VISIBLE : View.GONE);
                        findViewById(R.id.shareButton).setPadding(Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10), Utils.dpToScaledPixels(this, 10));
                        sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);

                        if (!contentItem.getContentHeader().isForBookmark() && !contentItem.getContentHeader().isForRating() && !isShareVisible) {
                            findViewById(R.id.actionsContainer).setVisibility(View.GONE);
                            contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        }
                    }

                    // With a configured toolbar, the bar uses that toolbar's opacity drawable and
                    // buttons are built from its button list.
                    if (contentToolBar != null && isVisible) {
                        LinearLayout actionContainer = (LinearLayout) findViewById(R.id.actionsContainer);
                        actionContainer.setVisibility(View.VISIBLE);
                        actionContainer.setBackgroundDrawable(getContentToolbarDrawable(getApplicationConfiguration(), contentToolBar.getOpacity()));

                        // An inline rating bar replaces the rate button, followed by a 20 by 1
                        // pixel spacer.
                        if (contentToolBar.isRateControl()) {
                            findViewById(R.id.rateButton).setVisibility(View.GONE);
                            findViewById(R.id.rateBarInline).setVisibility(View.VISIBLE);
                            LinearLayout layoutNominal = new LinearLayout(this);
                            LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(20, 1);
                            layoutNominal.setLayoutParams(lpr);
                            actionContainer.addView(layoutNominal);
                        }

                        if (contentToolBar.getButtonList() != null) {
                            // Each toolbar button becomes an ImageView clicked through onClick;
                            // rate and email types reuse the fixed ids so onClick treats them like
                            // the layout buttons, and a bookmark type drops its image and toggles
                            // the existing bookmark pair instead.
                            for (int i = 0; i < contentToolBar.getButtonList().size(); i++) {
                                ContentToolBar.ToolbarButton toolbarButton = contentToolBar.getButtonList().get(i);
                                String url = toolbarButton.getImg();
                                final ImageView iv = new ImageView(this);
                                iv.setOnClickListener(this);

                                if (toolbarButton.getType().equals(ContentToolBar.BUTTON_TYPE_RATE)) {
                                    findViewById(R.id.rateButton).setVisibility(View.GONE);
                                    findViewById(R.id.rateBarInline).setVisibility(View.GONE);
                                    iv.setId(R.id.rateButton);
                                } else if (toolbarButton.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
                                    iv.setId(R.id.toEmail);
                                } else if (toolbarButton.getType().equals(ContentToolBar.BUTTON_TYPE_BOOKMARK) && contentItem.getContentHeader().isForBookmark()) {
                                    //need to clear url b/c we don't use it
                                    url = null;

                                    boolean isAdded = BookmarkManager.getInstance().isBookmarked(contentItem.getContentHeader().getCid());

                                    if(!isAdded) {
                                        ((ImageView) findViewById(R.id.setBookmarkButton)).setVisibility(View.VISIBLE);
                                        ((ImageView) findViewById(R.id.removeBookmarkButton)).setVisibility(View.GONE);
                                    } else {
                                        ((ImageView) findViewById(R.id.setBookmarkButton)).setVisibility(View.GONE);
                                        ((ImageView) findViewById(R.id.removeBookmarkButton)).setVisibility(View.VISIBLE);
                                    }
                                }
                                if (url != null) {
                                    int width = 48;
                                    int height = width;
                                    // Loads the image at 48 by 48; fastAction sizes the view to
                                    // 1.5 times the drawable, so a 48 by 48 drawable gets a 72 by
                                    // 72 slot, and action runs the same step on the UI thread.
                                    Utils.setDrawable(url, width, height, new Utils.Action() {
                                        @Override
                                        public void fastAction(Drawable d) {
                                            iv.setImageDrawable(d);
                                            LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(d.getIntrinsicWidth() * 3 / 2, d.getIntrinsicHeight() * 3 / 2);
                                            iv.setLayoutParams(lpr);
                                        }

                                        @Override
                                        public void action(final Drawable d) {
                                            Utils.disableThreadPolicy();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    fastAction(d);
                                                }
                                            });
                                        }
                                    });

                                    // Only social buttons whose header flag allows them, and only
                                    // when the toolbar has a menu list, are added to the bar, each
                                    // followed by a 20 by 1 spacer; other types get an image but
                                    // are not added here.
                                    if (contentToolBar.getMenuList() != null && contentToolBar.getMenuList().size() > 0 &&
                                            ((toolbarButton.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK) && contentItem.getContentHeader().isForFacebook()) ||
                                                    (toolbarButton.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER) && contentItem.getContentHeader().isForTwitter()) ||
                                                    (toolbarButton.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL) && contentItem.getContentHeader().isForTellFriend()))) {
                                        actionContainer.addView(iv);
                                        LinearLayout layoutNominal = new LinearLayout(this);
                                        LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(20, 1);
                                        layoutNominal.setLayoutParams(lpr);
                                        actionContainer.addView(layoutNominal);
                                    }
                                }
                            }
                        }
                    }

                    // When a menu list exists, the share button follows isShareVisible, and for
                    // every email button in the menus the popup's mail entry follows
                    // isForTellFriend.
                    if (contentToolBar != null && contentToolBar.getMenuList() != null && contentToolBar.getMenuList().size() > 0) {
                        findViewById(R.id.shareButton).setVisibility(isShareVisible ? View.VISIBLE : View.GONE);
                        for (int i = 0; i < contentToolBar.getMenuList().size(); i++) {
                            ContentToolBar.ToolbarMenu toolbarMenu = contentToolBar.getMenuList().get(i);
                            for (int j = 0; j < toolbarMenu.getButtonList().size(); j++) {
                                if (toolbarMenu.getButtonList().get(j).getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
                                    sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
                                }
                            }
                        }
                    }
                    break;
            }
        }

        // Hides the actions container after every path through this method, including the setup
        // above.
        findViewById(R.id.actionsContainer).setVisibility(View.GONE);
    }

    /**
     * Shows the empty text view in place of the WebView, styled with the theme's table cell
     * colors, font and size; a font size of 0 keeps the default size.
     */
    private void replaceWebView(WebView contentView) {
	    contentView.setVisibility(View.GONE);
        findViewById(R.id.actionsContainer).setVisibility(View.GONE);
	    TextView emptyView = (TextView) findViewById(R.id.empty);
	    emptyView.setVisibility(View.VISIBLE);

        // Apply theme font styles to the text view
        ApplicationConfiguration appConfig = getApplicationConfiguration();
        if (appConfig == null) {
            // Falls back to getApplicationConfiguration(true) when the cached configuration is
            // missing.
            appConfig = getApplicationConfiguration(true);
        }

        emptyView.setBackgroundColor(Utils.getColorValue(appConfig.getTableCellColor()));
        emptyView.setTextColor(Utils.getColorValue(appConfig.getTableTextPrimaryColor()));

        Typeface typeface = Utils.getTypeface(this, appConfig.getTableCellPrimaryFontName());
        if (typeface != null) {
            emptyView.setTypeface(typeface);
        }
        if (appConfig.getTableCellPrimaryFontPoints() != 0) {
            emptyView.setTextSize((float) appConfig.getTableCellPrimaryFontPoints());
        }
        // Ends the loading indicator, then retries initData once, as governed by firstTrial.
        finishLoading();
        if(!firstTrial){
            firstTrial = true;
            initData();
        }
    }

    /**
     * Opens any link containing .pdf, in any letter case, in an external viewer with
     * FLAG_ACTIVITY_CLEAR_TOP; other links do nothing here.
     */
    private void openDocument(final String downloadLink, boolean exitOnStart) {

        if (downloadLink.toLowerCase().contains(".pdf")) {


            Uri path = Uri.parse(downloadLink);
            Intent intent = new Intent(Intent.ACTION_VIEW, path);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }



    @SuppressWarnings("ConstantConditions")
    public static String handleVideoTags(Context context, String htmlWithVideoTags) {
        String videoTagTempPlaceHolder = "dfmp://" + "EmbeddedVideo/";

        int posOfClosingObject;
        while (htmlWithVideoTags.contains("<object")) {
            int posOfOpeningObject = htmlWithVideoTags.indexOf("<object");
            posOfClosingObject = htmlWithVideoTags.indexOf("</object>", posOfOpeningObject) + "</object>".length();
            String linkToMovie = getParamValue(htmlWithVideoTags, "movie", posOfOpeningObject);
            if (linkToMovie == null) {
                break;
            }

            String preViewImage = getParamValue(htmlWithVideoTags, "preview", posOfOpeningObject);
            if (preViewImage == null) {
                preViewImage = "file:///android_asset/default_video_poster.png";
            }

            StringBuilder resultStringBuilder = new StringBuilder(htmlWithVideoTags.substring(0, posOfOpeningObject));
            if (preViewImage == null) {
                resultStringBuilder.append("<a href=\"").append(videoTagTempPlaceHolder).append(linkToMovie);
                resultStringBuilder.append("\"><img src=\"file:///android_asset/default_video_poster.png\" /></a>");
            } else {
                resultStringBuilder.append("<a href=\"");
                resultStringBuilder.append(videoTagTempPlaceHolder).append(linkToMovie);
                resultStringBuilder.append("\"><table background=\"").append(preViewImage);
                String width = getAttribute(htmlWithVideoTags, "width", posOfOpeningObject);
                String height = getAttribute(htmlWithVideoTags, "height", posOfOpeningObject);
                resultStringBuilder.append("\" width=").append(width).append(" height=").append(height);
                resultStringBuilder.append("><tr><td align=\"center\" valign=\"center\"><img src=\"file:///android_asset/default_video_poster.png\" /></td></tr></table></a>");
            }

            resultStringBuilder.append(htmlWithVideoTags.substring(posOfClosingObject));
            htmlWithVideoTags = resultStringBuilder.toString();
        }

        return htmlWithVideoTags;
    }

    /**
     * Returns the text between value=" and the next "> after the first <param name="..." found
     * from startingPosition, or null when there is no such param; the name must be followed
     * directly by value with double quotes.
     */
    private static String getParamValue(String html, String paramName, int startingPosition) {
        int posHeader = html.indexOf("<param name=\"" + paramName + "\" value=\"", startingPosition);
        if (posHeader < 0) {
            return null;
        }
        posHeader += ("<param name=\"" + paramName + "\" value=\"").length();
        int posEnding = html.indexOf("\">", posHeader);

        return html.substring(posHeader, posEnding);
    }

    /**
     * Returns the double-quoted value of the first attributeName=" found from startingPosition, or
     * null when it is absent; for width="320" it returns 320.
     */
    private static String getAttribute(String html, String attributeName, int startingPosition) {
        int posHeader = html.indexOf(attributeName + "=\"", startingPosition);
        if (posHeader < 0) {
            return null;
        }
        posHeader += (attributeName + "=\"").length();
        int posEnding = html.indexOf("\"", posHeader);

        return html.substring(posHeader, posEnding);
    }

    /**
     * Dispatches clicks by view id; nothing runs while the entry or its header is missing, and
     * unknown ids go to the base class.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onClick(View v) {
        if(contentItem == null || contentItem.getContentHeader() == null) {
            return;
        }

        final ContentHeader contentHeader = contentItem.getContentHeader();

        // Builds the five-star rating dialog; Back cannot cancel it, so it closes only through its
        // Rate and Cancel buttons.
        if (v.getId() == R.id.rateButton) {
                rateDialog = new Dialog(this, R.style.cust_rate_dialog);
                rateDialog.setContentView(R.layout.rating_layout);
                rateDialog.setTitle(R.string.rateThis);
                rateDialog.setCancelable(false);

                final ImageView startRateOne = (ImageView) rateDialog.findViewById(R.id.firstStar);
                final ImageView startRateTwo = (ImageView) rateDialog.findViewById(R.id.secondStar);
                final ImageView startRateThree = (ImageView) rateDialog.findViewById(R.id.thirdStar);
                final ImageView startRateFour = (ImageView) rateDialog.findViewById(R.id.fourthStar);
                final ImageView startRateFive = (ImageView) rateDialog.findViewById(R.id.fifthStar);

                // Each star sets rateValue to its number, redraws stars two to five and stops the
                // animation by clearing isAnimationRunning.
                startRateOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        startRateTwo.setImageResource(R.drawable.empty_star);
                        startRateThree.setImageResource(R.drawable.empty_star);
                        startRateFour.setImageResource(R.drawable.empty_star);
                        startRateFive.setImageResource(R.drawable.empty_star);
                        rateValue = 1;
                        isAnimationRunning = false;
                    }
                });

                startRateTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        startRateTwo.setImageResource(R.drawable.highlight_star);
                        startRateThree.setImageResource(R.drawable.empty_star);
                        startRateFour.setImageResource(R.drawable.empty_star);
                        startRateFive.setImageResource(R.drawable.empty_star);

                        rateValue = 2;
                        isAnimationRunning = false;
                    }
                });

                startRateThree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        startRateTwo.setImageResource(R.drawable.highlight_star);
                        startRateThree.setImageResource(R.drawable.highlight_star);
                        startRateFour.setImageResource(R.drawable.empty_star);
                        startRateFive.setImageResource(R.drawable.empty_star);

                        rateValue = 3;
                        isAnimationRunning = false;
                    }
                });

                startRateFour.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        startRateTwo.setImageResource(R.drawable.highlight_star);
                        startRateThree.setImageResource(R.drawable.highlight_star);
                        startRateFour.setImageResource(R.drawable.highlight_star);
                        startRateFive.setImageResource(R.drawable.empty_star);

                        rateValue = 4;
                        isAnimationRunning = false;
                    }
                });

                startRateFive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        startRateTwo.setImageResource(R.drawable.highlight_star);
                        startRateThree.setImageResource(R.drawable.highlight_star);
                        startRateFour.setImageResource(R.drawable.highlight_star);
                        startRateFive.setImageResource(R.drawable.highlight_star);
                        startRateFive.setImageResource(R.drawable.highlight_star);

                        rateValue = 5;
                        isAnimationRunning = false;
                    }
                });

                Button rateBtn = (Button) rateDialog.findViewById(R.id.RateBtn);

                rateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The rating is sent on a new thread with the entry id from the intent; a
                        // missing or empty id skips the request, then the dialog is dismissed, and
                        // exceptions are only logged.
                        final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);

                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    if (contentId != null && !contentId.equals("")) {
                                        BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rateValue);
                                    }
                                    rateDialog.dismiss();
                                } catch (Exception e) {
                                    Log.e("bug", "unable to rate", e);
                                }
                            }
                        }.start();
                    }
                });

                // Cancel dismisses without sending; rateValue keeps its last value for the next
                // dialog.
                Button cancelBtn = (Button) rateDialog.findViewById(R.id.CancelBtn);

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rateDialog.dismiss();
                    }
                });

                rateDialog.show();


                // The Handler is created here on the UI thread, so tasks posted to it from the
                // timer thread change the star images on the UI thread.
                final Handler handler = new Handler();
                final Runnable animateTask = new Runnable() {
                    // Counts timer ticks starting from -4: the first four ticks draw nothing,
                    // ticks reaching 1 to 5 light that many stars, 6 to 10 hold all five, and 11
                    // resets to 0. At 300 ms per tick the first star lights 1.2 s after the dialog
                    // shows, and the cycle then repeats every 3.3 s.
                    int counter = -4;

                    @Override
                    public void run() {
                        if (isAnimationRunning) {
                            counter++;
                            if (counter == 1) {
                                startRateOne.setImageResource(R.drawable.highlight_star);
                                startRateTwo.setImageResource(R.drawable.empty_star);
                                startRateThree.setImageResource(R.drawable.empty_star);
                                startRateFour.setImageResource(R.drawable.empty_star);
                                startRateFive.setImageResource(R.drawable.empty_star);

                            } else if (counter == 2) {

                                startRateOne.setImageResource(R.drawable.highlight_star);
                                startRateTwo.setImageResource(R.drawable.highlight_star);
                                startRateThree.setImageResource(R.drawable.empty_star);
                                startRateFour.setImageResource(R.drawable.empty_star);
                                startRateFive.setImageResource(R.drawable.empty_star);

                            } else if (counter == 3) {

                                startRateOne.setImageResource(R.drawable.highlight_star);
                                startRateTwo.setImageResource(R.drawable.highlight_star);
                                startRateThree.setImageResource(R.drawable.highlight_star);
                                startRateFour.setImageResource(R.drawable.empty_star);
                                startRateFive.setImageResource(R.drawable.empty_star);

                            } else if (counter == 4) {

                                startRateOne.setImageResource(R.drawable.highlight_star);
                                startRateTwo.setImageResource(R.drawable.highlight_star);
                                startRateThree.setImageResource(R.drawable.highlight_star);
                                startRateFour.setImageResource(R.drawable.highlight_star);
                                startRateFive.setImageResource(R.drawable.empty_star);

                            } else if (counter == 5) {

                                startRateOne.setImageResource(R.drawable.highlight_star);
                                startRateTwo.setImageResource(R.drawable.highlight_star);
                                startRateThree.setImageResource(R.drawable.highlight_star);
                                startRateFour.setImageResource(R.drawable.highlight_star);
                                startRateFive.setImageResource(R.drawable.highlight_star);

                            } else if (counter == 11) {
                                counter = 0;

                            }
                        }
                    }
                };
                // The timer runs on its own thread every 300 ms, starting now, and cancels itself
                // once the animation flag is cleared or the dialog is no longer showing.
                if (rateDialog.isShowing()) {
                    isAnimationRunning = true;
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (isAnimationRunning && rateDialog.isShowing()) {
                                handler.post(animateTask);
                            } else {
                                timer.cancel();
                            }
                        }
                    }, 0, 300);
                }

        } else if (v.getId() == R.id.rateBarInline) {
            // findViewById on the clicked view returns that view itself, since its id matches. The
            // rating is truncated to an int, so 3.5 stars sends 3; the request runs on a new
            // thread and failures are only logged.
            int rateStars = (int)((RatingBar)v.findViewById(R.id.rateBarInline)).getRating();

            final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);
            final int rating = rateStars;

            new Thread() {
                @Override
                public void run() {
                    try {
                        if (contentId != null && !contentId.equals("")) {
                            BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rating);
                        }
                    } catch (Exception e) {
                        Log.e("bug", "unable to rate", e);
                    }
                }
            }.start();

        } else if (v.getId() == R.id.shareButton) {

                // measure(0, 0) asks for the popup's natural size; the offsets line its right edge
                // up with the button's and place it above. For a 100 by 40 button and a 200 by 150
                // popup the offsets are -100 and -190, so the popup ends at the button's top edge.
                View popupView = sharePopup.getContentView();
                popupView.measure(0, 0);
                sharePopup.showAsDropDown(v, v.getWidth() - popupView.getMeasuredWidth(), -v.getHeight() - popupView.getMeasuredHeight());

        } else if (v.getId() == R.id.toEmail) {
            // Mail sharing: the subject is the client name, a colon and the entry title; the body
            // is the forwarding preamble, the share postfix and tempDetails converted from HTML to
            // text.
            sharePopup.dismiss();
            Intent emailSendIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailSendIntent.setType("text/html");
            emailSendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName() + ": " + contentHeader.getTitle());
            String contentDetails = tempDetails;
            // When the HTML holds a locationUpdateFunction call, everything up to and including
            // the first semicolon is dropped before conversion.
            if (contentDetails.contains("locationUpdateFunction")) {
                contentDetails = contentDetails.substring(contentDetails.indexOf(";") + 1);
            }
            emailSendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getApplicationConfiguration().getContentFwdPreamble()
                    + "\n\n" + getString(R.string.shareTextPostfix) + "\n\n" + Html.fromHtml(contentDetails));
            startActivity(Intent.createChooser(emailSendIntent, getString(R.string.send_mail_title)));
        } else if (v.getId() == R.id.setBookmarkButton) {

            // A duplicate add only shows bookmarkAlreadyAdded; otherwise the bookmark is saved
            // from the header's cid, title and summary, and the add and remove buttons swap.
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

        } else if (v.getId() == R.id.removeBookmarkButton) {
            // Removes by cid and swaps the pair back to the add button.
            BookmarkManager.getInstance().removeBookmark(contentHeader.getCid());
            findViewById(R.id.setBookmarkButton).setVisibility(View.VISIBLE);
            findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
            Toast.makeText(this, R.string.bookmarkRemoved, Toast.LENGTH_LONG).show();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        // A pending intent left in FragmentTabsPager.currentIntent is started and cleared before
        // this activity finishes; otherwise Back behaves normally.
        if (FragmentTabsPager.currentIntent != null) {
            startActivity(FragmentTabsPager.currentIntent);
            FragmentTabsPager.currentIntent = null;
            finish();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Adds three always-visible action items: a bookmark toggle, a rate dialog and a share submenu
     * with a mail entry; icons follow useDarkAssets.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (contentItem != null) {
            if (contentItem.getContentHeader() != null) {
                contentItemHeader = contentItem.getContentHeader();
                isBookmarkAdded = BookmarkManager.getInstance().isBookmarked(contentItemHeader.getCid());
            }
        }

        // Submenus with empty titles act as icon-only action items.
        SubMenu subMenuIncident = menu.addSubMenu("");
        subMenu2Item = subMenuIncident.getItem();

        if (useDarkAssets) {
            subMenu2Item.setIcon(R.drawable.ic_add_bookmark_gray);
        } else {
            subMenu2Item.setIcon(R.drawable.ic_add_bookmark);
        }
        subMenu2Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        subMenu2Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(null == contentItem)
                    return (false);

                contentItemHeader = contentItem.getContentHeader();

                if(null == contentItemHeader)
                    return (false);

                // Re-reads the bookmark state on each tap, so changes made by the toolbar buttons
                // count, then does the opposite; returning false leaves further menu handling to
                // the framework.
                isBookmarkAdded = BookmarkManager.getInstance().isBookmarked(contentItemHeader.getCid());
                if (isBookmarkAdded) {
                    BookmarkManager.getInstance().removeBookmark(contentItemHeader.getCid());

                    Toast.makeText(EntryViewFragmentActivity.this, R.string.bookmarkRemoved, Toast.LENGTH_SHORT).show();
                } else {
                    Bookmark bookmark = new Bookmark();
                    bookmark.setId(contentItemHeader.getCid());
                    bookmark.setTitle(contentItemHeader.getTitle());
                    bookmark.setSummary(contentItemHeader.getSummary());

                    BookmarkManager.getInstance().saveBookmark(bookmark);

                    final View viewAddBookmark = findViewById(R.id.setBookmarkButton);
                    if(null != viewAddBookmark) {
                        viewAddBookmark.setVisibility(View.GONE);
                    }

                    final View viewRemoveBookmark = findViewById(R.id.removeBookmarkButton);
                    if(null != viewRemoveBookmark) {
                        viewRemoveBookmark.setVisibility(View.VISIBLE);
                    }

                    Toast.makeText(EntryViewFragmentActivity.this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
                }
                // Flips the mirror to match the toggle just performed.
                isBookmarkAdded = !isBookmarkAdded;
                return false;
            }
        });

        SubMenu subMenuRate = menu.addSubMenu("");
        MenuItem subMenuRateItem = subMenuRate.getItem();

        if (useDarkAssets) {
            subMenuRateItem.setIcon(R.drawable.ic_rate_star_gray);
        } else {
            subMenuRateItem.setIcon(R.drawable.ic_rate_star);
        }
        subMenuRateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        subMenuRateItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Same dialog as the rate button in onClick, but star taps here do not touch
                // isAnimationRunning.
                rateDialog = new Dialog(EntryViewFragmentActivity.this, R.style.cust_rate_dialog);
                rateDialog.setContentView(R.layout.rating_layout);
                rateDialog.setTitle(R.string.rateThis);
                rateDialog.setCancelable(false);

                final ImageView startRateOne = (ImageView) rateDialog.findViewById(R.id.firstStar);
                final ImageView startRateTwo = (ImageView) rateDialog.findViewById(R.id.secondStar);
                final ImageView startRateThree = (ImageView) rateDialog.findViewById(R.id.thirdStar);
                final ImageView startRateFour = (ImageView) rateDialog.findViewById(R.id.fourthStar);
                final ImageView startRateFive = (ImageView) rateDialog.findViewById(R.id.fifthStar);

                // If any star view is missing, the item returns before the dialog is shown.
                if (startRateOne == null
                        || startRateTwo == null
                        || startRateThree == null
                        || startRateFour == null
                        || startRateFive == null
                        ) {

                    return (false);
                }



                startRateOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        startRateTwo.setImageResource(R.drawable.empty_star);
                        startRateThree.setImageResource(R.drawable.empty_star);
                        startRateFour.setImageResource(R.drawable.empty_star);
                        startRateFive.setImageResource(R.drawable.empty_star);
                        rateValue = 1;
                    }
                });

                startRateTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        startRateTwo.setImageResource(R.drawable.highlight_star);
                        startRateThree.setImageResource(R.drawable.empty_star);
                        startRateFour.setImageResource(R.drawable.empty_star);
                        startRateFive.setImageResource(R.drawable.empty_star);

                        rateValue = 2;
                    }
                });

                startRateThree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        startRateTwo.setImageResource(R.drawable.highlight_star);
                        startRateThree.setImageResource(R.drawable.highlight_star);
                        startRateFour.setImageResource(R.drawable.empty_star);
                        startRateFive.setImageResource(R.drawable.empty_star);

                        rateValue = 3;
                    }
                });

                startRateFour.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        startRateTwo.setImageResource(R.drawable.highlight_star);
                        startRateThree.setImageResource(R.drawable.highlight_star);
                        startRateFour.setImageResource(R.drawable.highlight_star);
                        startRateFive.setImageResource(R.drawable.empty_star);

                        rateValue = 4;
                    }
                });

                startRateFive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        startRateTwo.setImageResource(R.drawable.highlight_star);
                        startRateThree.setImageResource(R.drawable.highlight_star);
                        startRateFour.setImageResource(R.drawable.highlight_star);
                        startRateFive.setImageResource(R.drawable.highlight_star);

                        rateValue = 5;
                    }
                });

                Button rateBtn = (Button) rateDialog.findViewById(R.id.RateBtn);

                if (rateBtn != null) {
                    rateBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);

                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        if (contentId != null && !contentId.equals("")) {
                                            BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rateValue);
                                        }
                                        rateDialog.dismiss();
                                    } catch (Exception e) {
                                        Log.e("bug", "unable to rate", e);
                                    }
                                }
                            }.start();
                        }
                    });
                }

                Button cancelBtn = (Button) rateDialog.findViewById(R.id.CancelBtn);

                if (cancelBtn != null) {
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rateDialog.dismiss();
                        }
                    });
                }

                rateDialog.show();


                final Handler handler = new Handler();
                final Runnable animateTask = new Runnable() {
                    int counter = -4;

                    @Override
                    public void run() {
                                counter++;
                                if (counter == 1) {
                                    startRateOne.setImageResource(R.drawable.highlight_star);
                                    startRateTwo.setImageResource(R.drawable.empty_star);
                                    startRateThree.setImageResource(R.drawable.empty_star);
                                    startRateFour.setImageResource(R.drawable.empty_star);
                                    startRateFive.setImageResource(R.drawable.empty_star);

                                } else if (counter == 2) {

                                    startRateOne.setImageResource(R.drawable.highlight_star);
                                    startRateTwo.setImageResource(R.drawable.highlight_star);
                                    startRateThree.setImageResource(R.drawable.empty_star);
                                    startRateFour.setImageResource(R.drawable.empty_star);
                                    startRateFive.setImageResource(R.drawable.empty_star);

                                } else if (counter == 3) {

                                    startRateOne.setImageResource(R.drawable.highlight_star);
                                    startRateTwo.setImageResource(R.drawable.highlight_star);
                                    startRateThree.setImageResource(R.drawable.highlight_star);
                                    startRateFour.setImageResource(R.drawable.empty_star);
                                    startRateFive.setImageResource(R.drawable.empty_star);

                                } else if (counter == 4) {

                                    startRateOne.setImageResource(R.drawable.highlight_star);
                                    startRateTwo.setImageResource(R.drawable.highlight_star);
                                    startRateThree.setImageResource(R.drawable.highlight_star);
                                    startRateFour.setImageResource(R.drawable.highlight_star);
                                    startRateFive.setImageResource(R.drawable.empty_star);

                                } else if (counter == 5) {

                                    startRateOne.setImageResource(R.drawable.highlight_star);
                                    startRateTwo.setImageResource(R.drawable.highlight_star);
                                    startRateThree.setImageResource(R.drawable.highlight_star);
                                    startRateFour.setImageResource(R.drawable.highlight_star);
                                    startRateFive.setImageResource(R.drawable.highlight_star);

                                } else if (counter == 11) {
                                    counter = 0;
                                }
                    }
                };

                // A 300 ms timer is started once the dialog shows and is cancelled from the
                // dismiss listener, so its thread ends with the dialog.
                if (rateDialog.isShowing()) {
                    final Timer rateTimer = new Timer();
                    rateTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                        }
                    }, 0, 300);
                    rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            rateTimer.cancel();
                        }
                    });
                }

                return (false);
            }
        });

        // Share menu
        SubMenu shareMenu = menu.addSubMenu("");
        MenuItem gmailItem = shareMenu.add("Gmail");
        gmailItem.setIcon(R.drawable.ic_gmail);
        gmailItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Needs a loaded entry; builds the same subject and body as the toEmail click,
                // typed message/rfc822, and offers them in a chooser.
                if(null == contentItem)
                    return (false);

                Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
                sendEmailIntent.setType("message/rfc822");
                sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName() + ": " + contentItem.getContentHeader().getTitle());
                String contentDetails = tempDetails;
                if (contentDetails.contains("locationUpdateFunction")) {
                    contentDetails = contentDetails.substring(contentDetails.indexOf(";") + 1);
                }
                sendEmailIntent.putExtra(Intent.EXTRA_TEXT, getApplicationConfiguration().getContentFwdPreamble()
                        + "\n\n" + getString(R.string.shareTextPostfix) + "\n\n" + Html.fromHtml(contentDetails));
                startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.send_mail_title)));
                return false;
            }
        });

        MenuItem subMenuShareItem = shareMenu.getItem();

        // The share submenu's own item carries the share icon and always stays in the action bar.
        if (useDarkAssets) {
            subMenuShareItem.setIcon(R.drawable.ic_social_share_gray);
        } else {
            subMenuShareItem.setIcon(R.drawable.ic_social_share);
        }
        subMenuShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * No list navigation is used; returning false leaves the selection unhandled.
     */
    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        return false;
    }

    /**
     * Stores every fix; before the page has finished, the fix is only kept and onPageFinished
     * pushes it later.
     */
    @Override
    public void onLocationChanged(Location location) {
           lastKnownLocation = location;
           if(isPageLoadFinished)
               updateLocation();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Resumes the WebView that onPause and onStop paused.
     */
    @Override
    protected void onResume()    {
        super.onResume();
        contentView.onResume();
    }

    /**
     * Target of //bookmark page links: saves the current entry once and shows a toast either way.
     * Unlike the bookmark buttons, it does not swap their visibility, and it does nothing without
     * a loaded entry.
     */
    private void saveBookmark() {
        if (contentItem != null && contentItem.getContentHeader() != null) {
            ContentHeader contentHeader = contentItem.getContentHeader();

            if (!BookmarkManager.getInstance().isBookmarked(contentHeader.getCid())) {
                Bookmark bookmark = new Bookmark();
                bookmark.setId(contentHeader.getCid());
                bookmark.setTitle(contentHeader.getTitle());
                bookmark.setSummary(contentHeader.getSummary());

                BookmarkManager.getInstance().saveBookmark(bookmark);

                Toast.makeText(this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "This page is already bookmarked.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
