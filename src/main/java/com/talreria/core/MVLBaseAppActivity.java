/*
 * Base class for content screens. It hands session, configuration, loading, click and lifecycle
 * work to a BaseAppActivityFragmentHelper that is built on first use, and it opens entry,
 * postcard, loyalty and game screens by Intent. HTML content is fetched through the resource
 * manager, stripped of entity escapes and a viewport tag, and shown in a WebView. The WebView's
 * client sends each link to a helper action, a redirect target, an external viewer or a document
 * download. Popups are scheduled on Timers, passed to the main thread through a Handler that holds
 * the activity weakly, shown once per content id at a time, and cancelled in onDestroy. onCreate
 * must run before loadHTMLPage or any popup timer fires, because it builds both the WebView and
 * the Handler.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.PopupConfiguration;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppSharedPreferences;
import com.evnerel.sgp4f.UnityPlayerUniter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply initUI, which runs whenever the helper delivers a configuration to the
 * callback registered in getApplicationConfiguration(boolean); everything else works without
 * overriding.
 */
public abstract class MVLBaseAppActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Markers searched for inside link URLs. The text after the last occurrence of a marker is
     * loaded as the new address, so the marker works as a prefix wrapped around the real target.
     * This marker is 23 characters long and the plain redirect marker below is 11, which is how
     * far the substring skips past the match.
     */
    private static final String INBROWSERREDIRECT = "//inbrowserurlredirect/";
    private static final String REDIRECT = "//redirect/";
    protected static final String TAG = "MVLBaseAppActivity";
    /**
     * Created on the first getBaseAppActivityHelper call and reused afterwards, so every call made
     * through the getter sees the same helper.
     */
    private BaseAppActivityFragmentHelper mBaseAppActivityHelper;
    /**
     * Checked against the end of a popup link's last path segment. A match is handed to whatever
     * app handles ACTION_VIEW for it. The comparison is case-sensitive, so a segment ending in
     * ".MP4" does not match.
     */
    public static final String[] IGNORED_URLS = new String[]{".mp3", ".mp4", ".avi", ".wmv", ".mov"};
    /**
     * A popup link whose last path segment ends in one of these suffixes goes to openDocument,
     * which either reuses a stored copy or downloads the file.
     */
    public static final String[] DOCUMENT_URLS = new String[]{".pdf"};
    /**
     * Used as a set of content ids whose popup is open or still loading; the values are always
     * empty strings. A second showPopup for the same id returns early until that popup's close
     * button removes the id.
     */
    private HashMap<String, String> currentPopups = new HashMap<>();
    /**
     * Holds every Timer created by the two popup schedulers, so that onDestroy can cancel both the
     * pending and the repeating tasks.
     */
    private final List<Timer> popupTimers = new ArrayList<>();
    /**
     * Receives content ids from Timer threads and calls showPopup for them on the main thread;
     * onDestroy clears its queued messages.
     */
    public CidHandler cidHandler;
    /**
     * Built once in onCreate and reused by loadHTMLPage, so its settings and clients are set again
     * on every load.
     */
    public WebView htmlWebview = null;
    /**
     * Written only by showEntry(boolean, String), with the id of the last entry it opened.
     */
    public String previousCid = "";

    /**
     * Builds the helper on the first call and returns the same instance after that. Lifecycle
     * callbacks and the public delegating methods all reach the helper through this method.
     */
    public BaseAppActivityFragmentHelper getBaseAppActivityHelper()
    {
        if (mBaseAppActivityHelper == null) {
            mBaseAppActivityHelper = new BaseAppActivityFragmentHelper(this);
        }
        return mBaseAppActivityHelper;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before any content view is set, so this call comes
        // right after super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        // The no-argument Handler constructor binds to the looper of the thread that runs
        // onCreate, which is the main thread. That binding is what lets Timer threads hand popups
        // to the UI.
        cidHandler = new CidHandler(this);

        htmlWebview = new WebView(this);
    }

    protected void onStart()
    {
        super.onStart();
        getBaseAppActivityHelper().onStart();
    }

    /**
     * Cancelling the timers stops pending and repeating popup tasks, and removing all Handler
     * messages drops popups already queued, so no dialog is built for a destroyed activity.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        getBaseAppActivityHelper().onDestroy();
        // the popups' timers and queued popups end with the screen that would show them
        for (Timer timer : popupTimers)
            timer.cancel();
        cidHandler.removeCallbacksAndMessages(null);
    }

    /**
     * forceRefresh is passed straight to the helper; loadHTMLPage and showPopup always pass false.
     */
    public String getSessionId(boolean forceRefresh)
    {
        return getBaseAppActivityHelper().getSessionId(forceRefresh);
    }

    public String getInstanceId() throws Exception
    {
        return getBaseAppActivityHelper().getInstanceId();
    }

    protected void initBaseUI(final ApplicationConfiguration ac) throws Exception
    {
         getBaseAppActivityHelper().initBaseUI(ac);
    }

    public GradientDrawable getNavigationBarDrawable(ApplicationConfiguration ac) {
        return getBaseAppActivityHelper().getNavigationBarDrawable(ac);
    }

    /**
     * Builds a top-to-bottom gradient from a lighter shade to the toolbar tint. The tint fills two
     * of the three colour stops, so the lighter shade blends in only over the top half and the
     * lower half is solid tint. A 1-pixel black stroke outlines the rectangle.
     */
    public GradientDrawable getBottomNavigationBarDrawable(ApplicationConfiguration ac) {
        int ct =  Utils.getColorValue(ac.getContentToolbarTintColor());
        int cf =  Utils.lighter(ct);
        int cl =  ct;

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {cf, cl, cl});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setStroke(1, getResources().getColor(R.color.black));
        return gd;
    }

    /**
     * Uses the same gradient and stroke as the bottom bar, but the tint is resolved by
     * Utils.getColorValue from both the configured tint and categoryKeyColor.
     */
    public GradientDrawable getContentToolbarDrawable(ApplicationConfiguration ac, int categoryKeyColor) {
        int ct =  Utils.getColorValue(ac.getContentToolbarTintColor(), categoryKeyColor);
        int cf =  Utils.lighter(ct);
        int cl =  ct;

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {cf, cl, cl});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setStroke(1, getResources().getColor(R.color.black));
        return gd;
    }

    public void showGrid(final String editableContentUrl, final String categoryKey) {
        getBaseAppActivityHelper().showGrid(editableContentUrl, categoryKey);
    }

    public void showHorizontalList(final String editableContentUrl, final String categoryKey) {
        getBaseAppActivityHelper().showHorizontalList(editableContentUrl, categoryKey);
    }

    public void startLoading()
    {
        getBaseAppActivityHelper().startLoading();
    }

    public void finishLoading()
    {
        getBaseAppActivityHelper().finishLoading();
    }

    public ApplicationConfiguration getApplicationConfiguration()
    {
        return getApplicationConfiguration(false);
    }

    /**
     * Asks the helper for the configuration and passes a callback that runs initUI when a
     * configuration is delivered. Exceptions from initUI are logged and not rethrown. The return
     * value is whatever the helper answers immediately; callers in this class check it for null.
     */
    public ApplicationConfiguration getApplicationConfiguration(boolean forceRefresh)
    {
        return getBaseAppActivityHelper().getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
            @Override
            public void onResult(final ApplicationConfiguration ac) {
                try {
                    initUI(ac);
                } catch (Exception e) {
                    Log.e(TAG, "initUI", e);
                }
            }
        }, forceRefresh);
    }

    /**
     * When the helper returns a configuration right away, the callback is also invoked here, on
     * the calling thread, before the configuration is returned. A null result skips this call.
     */
    public ApplicationConfiguration getApplicationConfiguration(final BaseAppHelper.ApplicationConfigurationCallbackHandler callback) {
        ApplicationConfiguration cnf = getBaseAppActivityHelper().getApplicationConfiguration(callback);
        if (cnf != null) {
            callback.onResult(cnf);
        }
        return cnf;
    }

    /**
     * Receives each configuration delivered to the callback set up in
     * getApplicationConfiguration(boolean). Exceptions it throws are logged by that callback.
     */
    public abstract void initUI(final ApplicationConfiguration ac) throws Exception;

    /**
     * Opens an entry by id and records the id in previousCid. The order of the arguments is what
     * separates this overload from the next one.
     */
    public void showEntry(boolean isHtmlActiveLocation, String entryId)
    {
        Intent entryView = new Intent(MVLBaseAppActivity.this, EntryViewFragmentActivity.class);
        entryView.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        entryView.putExtra("isHtmlActiveLocation", isHtmlActiveLocation);
        entryView.putExtra("entryId", entryId);
        previousCid = entryId;
        startActivity(entryView);
    }

    /**
     * Sends nId under the "url" extra rather than "entryId", so the entry screen receives it as an
     * address, and previousCid is left unchanged.
     */
    public void showEntry(String nId, boolean isHtmlActiveLocation)
    {
        Intent entryView = new Intent(MVLBaseAppActivity.this, EntryViewFragmentActivity.class);
        entryView.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        entryView.putExtra("url", nId);
        startActivity(entryView);
    }

    public void showPostcard(String nId)
    {
        Intent entryView = new Intent(MVLBaseAppActivity.this, TemplateActivity.class);
        entryView.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        entryView.putExtra("postcardId", nId);
        startActivity(entryView);
    }

    /**
     * Resolves the activity class by name at run time and starts it in a new task. A null lookup
     * only logs an error, and nothing is started.
     */
    public void openUnityGame()
    {
        Class<?> cls = Utils.stringToClass("com.talreria.core.UnityGameActivity");
        if(cls != null) {
            Intent entryView  = new Intent(MVLBaseAppActivity.this, cls);
            entryView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(entryView);
        }
        else {
            Log.e(TAG, "UnityGameActivity class not found.");
        }
    }

    /**
     * Loads the game's splash activity by class name at run time. A missing class prints the stack
     * trace and nothing opens. Unlike the two launchers below, this one sets no Intent flags.
     */
    public void openRoulette()
    {
        try {
            Class<?> clazz = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
            final Intent intent = new Intent(MVLBaseAppActivity.this, clazz);
            startActivity(intent);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same name lookup as openRoulette and adds FLAG_ACTIVITY_RESET_TASK_IF_NEEDED to the
     * Intent.
     */
    public void openVideoPoker()
    {
        try {
            Class<?> clazz = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
            final Intent intent = new Intent(MVLBaseAppActivity.this, clazz);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as openVideoPoker, with a different splash activity.
     */
    public void openBlackJack()
    {
        try {
            Class<?> clazz = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
            final Intent intent = new Intent(MVLBaseAppActivity.this, clazz);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The reference travels under the extra key defined by LoyaltyLinkingActivity, so both sides
     * read the same key.
     */
    public void showLoyaltyLink(String externalReference)
    {
        Intent loyalty = new Intent(MVLBaseAppActivity.this, LoyaltyLinkingActivity.class);
        loyalty.putExtra(LoyaltyLinkingActivity.EXTERNAL_REFERENCE, externalReference);
        loyalty.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(loyalty);
    }

    public void onClick(View view) {
        getBaseAppActivityHelper().onClick(view);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mBaseAppActivityHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides any loading indicator once the screen leaves the foreground, after the helper has done
     * its own pause handling.
     */
    protected void onPause() {
        super.onPause();
        getBaseAppActivityHelper().onPause();
        finishLoading();
    }

    protected void onResume() {
        super.onResume();
        getBaseAppActivityHelper().onResume();
    }

    /**
     * Walks the view tree depth-first and detaches each background drawable's callback, so the
     * drawable no longer refers back to its view; then it empties each ViewGroup. Children are
     * visited before their parent is emptied, because after removeAllViews the loop could no
     * longer reach them.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            // Some ViewGroups, such as AdapterView, throw UnsupportedOperationException from
            // removeAllViews. In that case each child is emptied instead. A child that is not a
            // ViewGroup throws ClassCastException, and that exception, like any other failure
            // here, is ignored.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException ex) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    try {
                        ((ViewGroup) ((ViewGroup) view).getChildAt(i)).removeAllViews();
                    } catch (Exception ex1) {
                    }
                }
            }
        }
    }

    /**
     * Compares the fully qualified class name with the class name of each running service that
     * ActivityManager reports. The loop keeps going after a match, which does not change the
     * result. A null ActivityManager yields false.
     */
    protected boolean isServiceRunning(String serviceClassName) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager != null) {
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                    isRunning = true;
                }
            }
        }
        return isRunning;
    }

    /**
     * Adds the shared WebView to wrapper, configures it, and loads the category's content
     * asynchronously. The WebView must not already have a parent, because addView throws
     * IllegalStateException for a child that has one.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadHTMLPage(final String finalCategoryKey, ViewGroup wrapper) {
        Log.i(TAG, "loadHTMLPage");

        wrapper.addView(htmlWebview);

        String userAgent = htmlWebview.getSettings().getUserAgentString();
        // Appends the app's agent token after a semicolon, so the server sees both the WebView's
        // default string and the app's own.
        userAgent += ";" + App.getUserAgent();
        htmlWebview.getSettings().setUserAgentString(userAgent);
        htmlWebview.getSettings().setJavaScriptEnabled(true);
        htmlWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        htmlWebview.getSettings().setLoadWithOverviewMode(true);
        htmlWebview.getSettings().setDomStorageEnabled(true);
        htmlWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        htmlWebview.setWebChromeClient(new WebChromeClient()
        {
            // Forwards page console output to the log together with its level. The superclass
            // result is returned, so default handling is unchanged.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("ChromeClient", "CONSOLE_ERROR ="
                        + cm.message() + ", " + cm.messageLevel());
                return super.onConsoleMessage(cm);
            }
        });
        htmlWebview.setWebViewClient(new WebViewClient() {

            // Checks links in this order: PDF links, helper actions, the two redirect markers,
            // then YouTube links. Returning true keeps the WebView from navigating on its own;
            // returning false lets it load the url normally.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // PDFs are shown through the online document viewer
                if (url.toLowerCase().contains(".pdf")) {
                    String removedPS = "file:///data/data/" + getPackageName() + "/files/http/";
                    view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url.replaceAll(removedPS,"http://") );
                    return true;
                }

                // doAction gets the first chance at the link for this category. If it returns
                // true, the link is treated as handled and the WebView stays where it is.
                if(!getBaseAppActivityHelper().doAction(null, finalCategoryKey, url))
                {
                    // For a url that contains "//redirect/" followed by an address, the index of
                    // the last marker in the lowercased copy plus 11 points at that address, which
                    // is cut from the original url. The address is then loaded with the device
                    // language and the app agent as request headers.
                    if (url.toLowerCase().contains(REDIRECT)) {
                        String redirectJavascriptUrl = url.substring(url.toLowerCase().lastIndexOf(REDIRECT) + REDIRECT.length());
                        Map<String, String> headers = new HashMap<>();
                        String languageToLoad = Locale.getDefault().getLanguage();
                        headers.put("Accept-Language", languageToLoad);
                        headers.put("x-bally-useragent", App.getUserAgent());
                        view.loadUrl(redirectJavascriptUrl, headers);

                        return true;
                    } else if (url.toLowerCase().contains(INBROWSERREDIRECT)) {

                        String redirectJavascriptUrl = url.substring( url.toLowerCase().lastIndexOf(INBROWSERREDIRECT) + INBROWSERREDIRECT.length());

                        Map<String, String> headers = new HashMap<>();
                        String languageToLoad = Locale.getDefault().getLanguage();
                        headers.put("Accept-Language", languageToLoad);
                        headers.put("x-bally-useragent", App.getUserAgent());


                        view.loadUrl(redirectJavascriptUrl, headers);
                        return true;
                    } else {
                        // vnd.youtube links are handed to whichever app handles ACTION_VIEW for
                        // them, and the WebView does not navigate. startActivity throws
                        // ActivityNotFoundException when no app accepts the Intent.
                        Uri uri = Uri.parse(url);
                        if (url.contains("vnd.youtube")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                    }
                    // Any other link that is not a PDF or handled above returns false, so the
                    // WebView loads it itself.
                    return false;
                }
                else
                {
                    return true;
                }
            }

            public void onLoadResource(WebView view, java.lang.String url) {
                super.onLoadResource(view, url);
            }

            public void onPageStarted(WebView view, java.lang.String url,
                                      Bitmap icon) {
                super.onPageStarted(view, url, icon);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                handler.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            public void onPageFinished(WebView view, java.lang.String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        try {

            String sessionId = this.getSessionId(false);
            // Content is fetched by category key with the cached session id. All WebView work in
            // the callback is posted with runOnUiThread, because the WebView may only be touched
            // on the main thread.
            BaseAppHelper.getResourceManager().getContentItem(sessionId, finalCategoryKey, new XmlResourceLoadedCallback<ContentItem>() {
                @Override
                public void xmlResourceLoaded(final ContentItem resource) {
                    MVLBaseAppActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null item leaves the WebView blank. An empty detail string also
                            // loads nothing, because the whole body is inside the isEmpty check.
                            if (resource == null) {
                                return;
                            }
                            String detail = resource.getContentDetail();
                            if (detail.isEmpty() == false) {
                                // Removes the first viewport meta tag so the page is laid out by
                                // the WebView settings. A tag at index 0 is kept, and the removal
                                // ends at the first ">" after the tag start.
                                int startMeta = detail.indexOf("<meta name=\"viewport\"");
                                if (startMeta > 0) {
                                    int endMeta = detail.indexOf(">", startMeta);
                                    // For markup like <head><meta name="viewport" content="w">...,
                                    // startMeta points at the tag's opening bracket and endMeta at
                                    // its closing one. Joining the text before startMeta with the
                                    // text after endMeta leaves <head>... with the tag cut out.
                                    if (endMeta > startMeta) {
                                        detail = detail.substring(0, startMeta) + detail.substring(endMeta + 1);
                                    }
                                }

                                try {
                                    // Called through reflection, so a WebView that lacks this
                                    // method simply skips it; every failure is ignored.
                                    WebView.class.getMethod("setScrollbarFadingEnabled", boolean.class).invoke(htmlWebview, true);
                                } catch (Exception e) {
                                }

                                if (htmlWebview != null) {
                                    detail = detail.replaceAll("\\'www.", "\\'http://www.");
                                    // Decodes entity-escaped markup so stored content renders as
                                    // HTML. &amp; is not decoded.
                                    detail = detail.replaceAll("&lt;", "<");
                                    detail = detail.replaceAll("&gt;", ">");
                                    detail = detail.replaceAll("&quot;", "\"");

                                    try
                                    {
                                        String removedPS = "file:///data/data/" + getPackageName() + "/files/http/";
                                        detail = detail.replaceAll("dfmp://Redirect/" + removedPS, "dfmp://Redirect/http://");

                                        Log.i(TAG, "detail = " + detail );
                                    }
                                    catch (Exception ex)
                                    {
                                        Log.d(TAG, ex.getMessage());
                                    }

                                    // On the three API 16 to 18 releases the markup is loaded with
                                    // a fixed base URL. On every other release the base is null,
                                    // and the WebView then treats the page as coming from
                                    // about:blank.
                                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
                                            || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1
                                            || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        htmlWebview.loadDataWithBaseURL("http://mobileapp.vendor.example/", detail, "text/html", "UTF-8", null);
                                    } else {
                                        htmlWebview.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);
                                    }

                                    // The final markup, after every rewrite above, is also stored
                                    // in preferences once it has been handed to the WebView.
                                    AppSharedPreferences.Macroview.setHTMLString(detail);
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception e1) {
            try {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares the configuration's latest version code with the installed versionCode and offers
     * an update dialog whose button opens the download link. Calling getApplicationConfiguration()
     * here also registers the initUI callback, so a configuration delivered later runs initUI. A
     * missing package name is caught and only printed.
     */
    protected void checkForNewVersion(){

        try {

            //Get latest app version available in server
            final ApplicationConfiguration ac = getApplicationConfiguration();

            //get current app version
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final int versionNumber = pinfo.versionCode;

            // With a latest version of 12 and an installed version of 11, the dialog is offered. A
            // value equal to or lower than the installed one, a null configuration, or
            // App.isNewVersionChecked already set to true all skip it.
            if((ac != null) && (ac.getLatestAppVersion() > versionNumber)){
                if(App.isNewVersionChecked){
                    return;
                } else{

                    Utils.disableThreadPolicy();

                    // runOnUiThread runs the block at once when called on the main thread and
                    // posts it otherwise, so this method may be called from either.
                    MVLBaseAppActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builderDialog = new AlertDialog.Builder(MVLBaseAppActivity.this);
                            builderDialog.setMessage(R.string.new_version_available).setCancelable(false).setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The flag is set only when the update button is pressed.
                                    // Since the dialog cannot be cancelled, that button is the
                                    // only way to close it, and until it is pressed later checks
                                    // show the dialog again.
                                    App.isNewVersionChecked = true;
                                    String link = ac.getAppDownloadURL();

                                    Intent intentAppDownload = new Intent(Intent.ACTION_VIEW);
                                    intentAppDownload.setData(Uri.parse(link));
                                    startActivity(intentAppDownload);
                                }
                            });

                            AlertDialog alertDialogBox = builderDialog.create();
                            alertDialogBox.show();
                        }
                    });
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
    }

    /**
     * Starts the game activity only when its class can be found and the release is at least Ice
     * Cream Sandwich. First, the optional event observer is created and its setup method invoked
     * by reflection; a failure there is logged and the launch goes on. NEW_TASK together with
     * CLEAR_TASK replaces the whole current task with the game.
     */
    @SuppressLint("InlinedApi")
    public void openPlay4Fun()
    {

        Class<?> unityClass = Utils.stringToClass("com.evnerel.sgp4f.UnityPlayerUniter");
        if ((Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) && unityClass!=null)
        {
            Class<?> eoClass = Utils.stringToClass("com.talreria.p4f.events.EventObserver");
            if (eoClass != null) {
                try {
                    Object eo = eoClass.getConstructor().newInstance();
                    eoClass.getDeclaredMethod("setup").invoke(eo);
                } catch (Exception e) {

                    Log.e(TAG, "Failed to setup P4f EventObserver", e);
                }
            }

            Intent entryView = new Intent(MVLBaseAppActivity.this, UnityPlayerUniter.class);
            entryView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            entryView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(entryView);

        }
        else
        {

            // When the class is missing or the release is older, only an informational dialog with
            // a Close button is shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.p4f_not_supported)).setCancelable(false).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Holds the activity through a WeakReference, so queued popup messages do not keep a finished
     * activity in memory. A message that arrives after the activity has been collected is dropped.
     */
    private static class CidHandler extends Handler {
        private final WeakReference<MVLBaseAppActivity> mvlBaseAppActivityWeakReference;

        CidHandler(MVLBaseAppActivity mvlBaseAppActivity) {
            mvlBaseAppActivityWeakReference =
                    new WeakReference<MVLBaseAppActivity>(mvlBaseAppActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            MVLBaseAppActivity mvlBaseAppActivity = mvlBaseAppActivityWeakReference.get();
            if (mvlBaseAppActivity != null) {
                // msg.obj carries the content id that the popup timers put there.
                mvlBaseAppActivity.showPopup((String) msg.obj);
            }
        }
    }

    /**
     * Shows content item cid in a dialog with its own WebView. The id is marked in currentPopups
     * at once, the item is fetched asynchronously, and the size, corners, close button,
     * transparency and animation are taken from its header before dialog.show(). When the fetch
     * returns null, the dialog is never shown and the id stays marked, so later requests for that
     * cid return early in this activity.
     */
    public void showPopup(final String cid) {

        // Repeating timers keep firing while a popup is still open; this check stops them from
        // stacking a second dialog for the same id.
        if (currentPopups.containsKey(cid)) {
            return;
        }
        currentPopups.put(cid, "");

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_view);

        final WebView webView = (WebView) dialog.findViewById(R.id.popupWebview);
        final LinearLayout popupContainer = (LinearLayout) dialog.findViewById(R.id.popupContainer);
        final ImageView ivClose = (ImageView) dialog.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The close button is the only place that removes the id, which lets a later timer
                // tick show this popup again.
                currentPopups.remove(cid);
                dialog.dismiss();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // clearCache(true) removes the cached files on disk as well, so each popup fetches its
        // content again rather than showing a stored copy.
        webView.clearCache(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setWebViewClient(new WebViewClient() {

            // Checks links in this order: the bookmark and dismiss markers, helper actions keyed
            // by the current content item's cid, the redirect markers, YouTube links, and finally
            // media and document suffixes on the last path segment.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.toLowerCase().contains("//bookmark")) {
                    saveBookmark();
                    return true;

                } else if (url.toLowerCase().contains("//dismiss")) {
                    // The dismiss marker finishes the whole activity, not only this dialog.
                    finish();
                    return true;
                } else if(!getBaseAppActivityHelper().doAction(null, contentItem != null ? contentItem.getContentHeader().getCid() : null, url))
                {
                    // Redirects work as in loadHTMLPage: the text after the last marker is loaded
                    // in the popup's WebView with the language and agent headers.
                    if (url.toLowerCase().contains(REDIRECT)) {
                        String redirectJavascriptUrl = url.substring(url.toLowerCase().lastIndexOf(REDIRECT) + REDIRECT.length());

                        Map<String, String> headers = new HashMap<String, String>();
                        String languageToLoad = Locale.getDefault().getLanguage();
                        headers.put("Accept-Language", languageToLoad);
						headers.put("x-bally-useragent", App.getUserAgent());


                        view.loadUrl(redirectJavascriptUrl, headers);
                        return true;
                    } else if (url.toLowerCase().contains(INBROWSERREDIRECT)) {

                        String redirectJavascriptUrl = url.substring( url.toLowerCase().lastIndexOf(INBROWSERREDIRECT) + INBROWSERREDIRECT.length());

                        Map<String, String> headers = new HashMap<String, String>();
                        String languageToLoad = Locale.getDefault().getLanguage();
                        headers.put("Accept-Language", languageToLoad);
						headers.put("x-bally-useragent", App.getUserAgent());

                        view.loadUrl(redirectJavascriptUrl, headers);
                        return true;
                    } else {
                        Uri uri = Uri.parse(url);
                        if (url.contains("vnd.youtube")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }

                        // getLastPathSegment returns null for an address with no path, which skips
                        // both suffix checks and lets the WebView load it. A last segment of
                        // clip.mp4 is handed to an external viewer; report.pdf goes to
                        // openDocument.
                        String name = uri.getLastPathSegment();
                        if (name != null) {
                            for (String str : IGNORED_URLS) {
                                if (name.endsWith(str)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    return true;
                                }
                            }

                            for (String str : DOCUMENT_URLS) {
                                if (name.endsWith(str)) {
                                    openDocument(url);
                                    return true;
                                }
                            }
                        }
                    }

                    return false;
                }
                else
                {
                    return true;
                }
            }

        });

        // The callback writes the shared contentItem field, so that field holds the most recently
        // fetched popup item, or null. saveBookmark and every open popup's doAction call read that
        // field.
        BaseAppHelper.getResourceManager().getContentItem(this.getSessionId(false), cid, new XmlResourceLoadedCallback<ContentItem>() {

            public void xmlResourceLoaded(final ContentItem resource) {
                contentItem = resource;
                if (resource != null) {
                    Utils.disableThreadPolicy();
                    MVLBaseAppActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String detail = resource.getContentDetail();

                            ContentHeader header = resource.getContentHeader();

                            if(dialog.getWindow() != null)
                            {
                                // Medium uses the full screen width and two thirds of its height;
                                // Small uses a third of the height plus 50 dp. On a screen 1920
                                // pixels high, Medium is 1280 pixels tall and Small is 640 pixels
                                // plus 50 dp. Any other size keeps the layout from popup_view.
                                if("Medium".equals(header.getPopupViewSize()))
                                {
                                    dialog.getWindow().setLayout(Utils.getScreenWidth(), (Utils.getScreenHeight() * 2) / 3);
                                }
                                else if("Small".equals(header.getPopupViewSize()))
                                {
                                    int HEIGHT_DP_50 = Utils.dpToScaledPixels(MVLBaseAppActivity.this, 50);
                                    dialog.getWindow().setLayout(Utils.getScreenWidth(), HEIGHT_DP_50 + (Utils.getScreenHeight() / 3) );
                                }
                            }

                            // Only HTML content is cleaned and loaded as markup. For any other
                            // content type, detail is loaded as an address.
                            if("HTML".equals(header.getContentDataType())) {
                                int startMeta = detail.indexOf("<meta name=\"viewport\"");
                                if (startMeta > 0) {
                                    int endMeta = detail.indexOf(">", startMeta);
                                    if (endMeta > startMeta) {
                                        detail = detail.substring(0, startMeta) + detail.substring(endMeta + 1);
                                    }
                                }

                                try {
                                    WebView.class.getMethod("setScrollbarFadingEnabled", Boolean.TYPE).invoke(webView, new Object[]{Boolean.valueOf(true)});
                                } catch (Exception ex) {
                                }

                                // StringUtils.replaceEach works on plain text rather than regex
                                // patterns and replaces all pairs in one pass, so a replacement is
                                // never matched again. The three entities decoded here are the
                                // same ones loadHTMLPage decodes.
                                String[] searchList = new String[]{"\\'www.", "&lt;", "&gt;", "&quot;"};
                                String[] replacementList = new String[]{"\\'http://www.", "<", ">", "\""};
                                detail = StringUtils.replaceEach(detail, searchList, replacementList);

                                webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                                webView.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);
                                // Zoom support follows the header's isForZoom flag. Built-in zoom
                                // controls were already switched on when the WebView was set up.
                                if (resource.getContentHeader().isForZoom()) {
                                    webView.getSettings().setSupportZoom(true);
                                    webView.getSettings().setBuiltInZoomControls(true);
                                } else {
                                    webView.getSettings().setSupportZoom(false);
                                }
                            }
                            else
                            {
                                webView.loadUrl(detail);
                            }

                            // customize dialog
                            Drawable dialogView = null;
                            // Round selects the rounded_corners drawable; any other or missing
                            // style gives square corners.
                            if("Round".equals(header.getPopupViewCornerStyle()))
                            {
                                dialogView = getResources().getDrawable(R.drawable.rounded_corners);
                            }
                            else
                            {
                                dialogView = getResources().getDrawable(R.drawable.square_corners);
                            }
                            popupContainer.setBackground(dialogView);

                            if(header.isPopupViewShowCloseButton()) {
                                ivClose.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                ivClose.setVisibility(View.GONE);
                            }

                            // A fully transparent window background lets the container's corner
                            // drawable form the dialog's visible outline.
                            ColorDrawable cd = new ColorDrawable(0xFF888888);
                            cd.setAlpha(0);
                            dialog.getWindow().setBackgroundDrawable(cd);

                            // The header value is used directly as the view's alpha, where 0 is
                            // invisible and 1 is fully opaque.
                            float transValue = header.getPopupViewTransparency();
                            webView.setAlpha(transValue);

                            // Each known animation name maps to a window animation style; an
                            // unknown or missing name keeps the default animation.
                            if ("FadeInAndOut".equals(header.getPopupViewAnimation())) {
                                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogFadeAnimation;
                            } else if ("SlideInFromLeft".equals(header.getPopupViewAnimation())) {
                                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromLeft;
                            } else if ("SlideInFromRight".equals(header.getPopupViewAnimation())) {
                                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromRight;
                            } else if ("SlideInFromTop".equals(header.getPopupViewAnimation())) {
                                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromTop;
                            } else if ("SlideInFromBottom".equals(header.getPopupViewAnimation())) {
                                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromBottom;
                            }
                            // The dialog is shown only after the content and styling have been
                            // applied, all on the main thread.
                            dialog.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Schedules one single-shot Timer per configured popup. The delay is given in seconds, so 5
     * becomes 5000 ms, and Timer.schedule throws IllegalArgumentException for a negative delay.
     * When a task fires on its Timer thread, the id is recorded as viewed before the message is
     * sent, and an id already recorded as viewed is not sent again.
     */
    protected void showAppStartPopups(final ApplicationConfiguration ac) {
        List<PopupConfiguration> popups = ac.getAppStartPopups();

        for (int i = 0; i < popups.size(); i++) {
            PopupConfiguration pc = popups.get(i);

            final String cid = pc.getCid();
            int timeBeforeDisplay = pc.getTimeBeforeDisplay();

            TimerTask tt = new TimerTask() {
                public void run() {
                    Message msg = new Message();
                    msg.obj = cid;
                    String cidStr = (String) msg.obj;
                    if (!AppSharedPreferences.Macroview.isContentIdViewed(cidStr)) {
                        AppSharedPreferences.Macroview.setContentIdViewed(cidStr);
                        cidHandler.sendMessage(msg);
                    }
                }
            };

            Timer timer = new Timer();
            popupTimers.add(timer);
            timer.schedule(tt, timeBeforeDisplay * 1000L);
        }
    }

    /**
     * Unlike the app-start popups, these repeat and skip the viewed check. showPopup's
     * currentPopups check keeps a repeating id from opening a second dialog while the first is
     * still open.
     */
    protected void showScheduledPopups(final ApplicationConfiguration ac) {
        List<PopupConfiguration> popups = ac.getScheduledPopups();
        for (int i = 0; i < popups.size(); i++) {
            PopupConfiguration pc = popups.get(i);
            final String cid = pc.getCid();
            int timeBeforeDisplay = pc.getTimeBeforeDisplay();
            int timeInterval = pc.getTimeInterval();

            TimerTask tt = new TimerTask() {

                public void run() {
                    Message msg = new Message();
                    msg.obj = cid;
                    cidHandler.sendMessage(msg);
                }
            };

            Timer timer = new Timer();
            popupTimers.add(timer);
            // The delay is in seconds and the interval in minutes: 10 and 15 give a first show
            // after 10000 ms and then every 900000 ms, until onDestroy cancels the timer.
            // Timer.schedule throws IllegalArgumentException for a negative delay or for an
            // interval of 0 or less.
            timer.schedule(tt, timeBeforeDisplay * 1000L, timeInterval * 60L * 1000L);
        }
    }

    /**
     * Set by each popup fetch, so it holds the latest item, or null when a fetch returned nothing.
     */
    private ContentItem contentItem;

    /**
     * Bookmarks the current popup item by cid, title and summary unless BookmarkManager already
     * has that cid, and confirms either outcome with a toast. A null item or header does nothing
     * and gives no feedback.
     */
    private void saveBookmark() {
        if (contentItem != null) {
            if (contentItem.getContentHeader() != null) {
                ContentHeader contentHeader = contentItem.getContentHeader();
                if (!BookmarkManager.getInstance().isBookmarked(contentHeader.getCid())) {
                    Bookmark bookmark = new Bookmark();
                    bookmark.setId(contentHeader.getCid());
                    bookmark.setTitle(contentHeader.getTitle());
                    bookmark.setSummary(contentHeader.getSummary());
                    BookmarkManager.getInstance().saveBookmark(bookmark);
                    Toast.makeText(this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(this, "This page is already bookmarked.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reuses a stored copy unless the download manager reports a newer version; in that case the
     * copy is removed and downloaded again. Both paths end by opening the file in a viewer and
     * finishing this activity.
     */
    private void openDocument(String url) {
        final DownloadManager dm = DownloadManager.getInstance(this);
        DownloadedFile file = dm.getDownloadedFile(url);
        if(file != null && dm.isUpdatedVersionExists(file))
        {
            dm.removeFile(file);
            file = null;
        }
        if(file != null)
        {
            Utils.viewDownloadedFile(this, file);
            finish();
        }
        else
        {

            // A horizontal progress dialog tracks the download and cannot be cancelled, so it
            // stays on screen until onDownloadFinished dismisses it.
            final ProgressDialog progressDlg = new ProgressDialog(MVLBaseAppActivity.this);
            progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDlg.setMessage("Loading...");
            progressDlg.setCancelable(false);
            progressDlg.show();

            dm.addDownloadListener(new DownloadManager.DownloadListener() {
                @Override
                public void onDownloadProgress(DownloadedFile df, long totalBytes, long downloadBytes) {
                    // The casts to int keep exact values only below Integer.MAX_VALUE bytes, about
                    // 2 GiB.
                    progressDlg.setProgress((int)downloadBytes);
                    progressDlg.setMax((int)totalBytes);
                }

                @Override
                public void onDownloadFinished(final DownloadedFile df) {

                    Utils.disableThreadPolicy();
                    // Download callbacks may not arrive on the main thread, so the dialog and the
                    // viewer are handled in a runnable posted to it.
                    MVLBaseAppActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDlg.dismiss();
                            Utils.viewDownloadedFile(MVLBaseAppActivity.this, df);
                            finish();
                        }
                    });

                    // The listener removes itself after posting the runnable, so later downloads
                    // no longer call it.
                    dm.removeDownloadListener(this);
                }

                @Override
                public void onDownloadStarted(String url) {
                }
            });
            dm.downloadAndSave(url);
        }
    }

    /**
     * Starts the service through the application context only when a class is given and
     * isServiceRunning finds no running service with that class name. context is used only to
     * build the Intent.
     */
    protected void startService(Context context, Class<?> serviceName) {

        if (serviceName != null && !isServiceRunning(serviceName.getName())) {
            Intent bImportService = new Intent(context, serviceName);
            getApplication().startService(bImportService);
        }
    }
}
