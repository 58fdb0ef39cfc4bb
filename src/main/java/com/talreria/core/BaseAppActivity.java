/*
 * Serves as an abstract base for the app's activities, handing most session, configuration and UI
 * work to a BaseAppActivityHelper that is created on first use. Lifecycle methods call super first
 * and then forward to the helper. Subclasses implement initUI, which runs with the
 * ApplicationConfiguration once the helper delivers it, whether from cache or after an
 * asynchronous load. The class also builds toolbar gradients and starts other screens with
 * Intents; several game screens are looked up by class name at runtime, so a missing game logs or
 * shows a dialog instead of failing to link. checkForNewVersion compares the installed versionCode
 * with the configuration's latest version and offers a download link.
 */
package com.talreria.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;
import com.evnerel.sgp4f.UnityPlayerUniter;

import java.lang.reflect.Method;

public abstract class BaseAppActivity extends Activity implements View.OnClickListener {
    protected final static String TAG = "BaseAppActivity";
    /**
     * Created by getBaseAppActivityHelper on first use, one helper per activity instance.
     */
    private BaseAppActivityHelper mBaseAppActivityHelper;

    public BaseAppActivityHelper getBaseAppActivityHelper() {
        if (mBaseAppActivityHelper == null) {
            mBaseAppActivityHelper = new BaseAppActivityHelper(BaseAppActivity.this);
        }
        return mBaseAppActivityHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The helper sees the start only after the platform has finished its own onStart work.
        getBaseAppActivityHelper().onStart();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Helper cleanup runs after the activity's own onDestroy.
        getBaseAppActivityHelper().onDestroy();
    }

    protected String getServiceUrl() {
        return getBaseAppActivityHelper().getServiceUrl();

    }

    public String getSessionId(boolean reset) {
        return getBaseAppActivityHelper().getSessionId(reset);
    }

    public String getInstanceId() throws Exception {
        return getBaseAppActivityHelper().getInstanceId();
    }

    protected void initBaseUI(ApplicationConfiguration ac) throws Exception {
        getBaseAppActivityHelper().initBaseUI(ac);
    }

    protected GradientDrawable getNavigationBarDrawable(ApplicationConfiguration ac) {
        return getBaseAppActivityHelper().getNavigationBarDrawable(ac);
    }

    /**
     * The three colors are spaced evenly, so the top half fades from the lighter shade to the base
     * color and the bottom half is solid base color, with a 1 pixel black border.
     */
    protected GradientDrawable getBottomNavigationBarDrawable(ApplicationConfiguration ac) {
        int color = Utils.getColorValue(ac.getContentToolbarTintColor());
        int lighterColor = Utils.lighter(color);
        int darkColor = color;
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{lighterColor, darkColor, darkColor});
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setStroke(1, getResources().getColor(R.color.black));
        return gradient;
    }

    protected GradientDrawable getContentToolbarDrawable(ApplicationConfiguration ac, int toolbarIndex) {
        // Same layout as the bottom bar gradient, but the base color is the one
        // Utils.getColorValue picks from the tint value for toolbarIndex.
        int color = Utils.getColorValue(ac.getContentToolbarTintColor(), toolbarIndex);
        int lighterColor = Utils.lighter(color);
        int darkColor = color;
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{lighterColor, darkColor, darkColor});
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setStroke(1, getResources().getColor(R.color.black));
        return gradient;
    }

    protected Drawable getNavigationButtonsDrawable(ApplicationConfiguration ac) {
        return getBaseAppActivityHelper().getNavigationButtonsDrawable(ac);
    }

    protected void initTabsUI(ApplicationConfiguration ac) throws Exception {
        getBaseAppActivityHelper().initTabsUI(ac);
    }

    protected void showGrid(String ceID, String ccKey) {
        getBaseAppActivityHelper().showGrid(ceID, ccKey);
    }

    protected void showHorizontalList(String ceID, String ceName) {
        getBaseAppActivityHelper().showHorizontalList(ceID, ceName);
    }

    protected void showList(String ceID, String ceName) {
        getBaseAppActivityHelper().showList(ceID, ceName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBaseAppActivityHelper().onResume();
    }

    protected void showOnTheMap(String ceID, String ccKey) {
        getBaseAppActivityHelper().showOnTheMap(ceID, ccKey);
    }

    protected void showListOnTheMap(String ceID, String ccKey) {
        getBaseAppActivityHelper().showListOnTheMap(ceID, ccKey);
    }

    protected void startLoading() {
        getBaseAppActivityHelper().startLoading();
    }

    protected void finishLoading() {
        getBaseAppActivityHelper().finishLoading();
    }

    public abstract void initUI(ApplicationConfiguration ac) throws Exception;

    public ApplicationConfiguration getApplicationConfiguration() {
        return getApplicationConfiguration(false);
    }

    /**
     * The callback runs initUI whenever the helper delivers a loaded configuration, and initUI
     * exceptions are only logged. The returned value is whatever the helper holds right now, which
     * can be null while a load is still in progress.
     */
    public ApplicationConfiguration getApplicationConfiguration(boolean forceRefresh) {
        ApplicationConfiguration ac = getBaseAppActivityHelper().getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
            @Override
            public void onResult(ApplicationConfiguration ac) {
                try {
                    initUI(ac);
                } catch (Exception ex) {
                    Log.e(TAG, "initUI", ex);
                }
            }
        }, forceRefresh);

        return ac;
    }

    /**
     * When the helper returns a configuration straight away, the listener is called here with it;
     * otherwise the helper calls it once the configuration has loaded.
     */
    public void getApplicationConfiguration(BaseAppHelper.ApplicationConfigurationCallbackHandler listener) {
        ApplicationConfiguration ac = getBaseAppActivityHelper().getApplicationConfiguration(listener, false);
        // Skipping null keeps the listener from being called with no configuration; in that case
        // it waits for the helper's callback.
        if (ac != null) {
            listener.onResult(ac);
        }
    }

    protected void initCategoryButtons(TabConfiguration tabConfig, String activityId) {
        // This goes through getApplicationConfiguration(), whose callback calls initUI, so a
        // configuration load started here can also re-run initUI.
        getBaseAppActivityHelper().initCategoryButtons(getApplicationConfiguration(), tabConfig, activityId);
    }

    public void showEntry(boolean isHtml, String contentId) {
        // EntryViewActivity reads the entry from the "entryId" extra and the mode from
        // "isHtmlActiveLocation".
        Intent i = new Intent(this, EntryViewActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.putExtra("isHtmlActiveLocation", isHtml);
        i.putExtra("entryId", contentId);
        this.startActivity(i);
    }

    public void showMapEntry(String contentId) {
        Intent i = new Intent(this, EntryViewActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.putExtra("isMap", true);
        i.putExtra("entryId", contentId);
        this.startActivity(i);
    }

    /**
     * Here the id travels under the "url" extra instead of "entryId", and no image flag is put in
     * the intent.
     */
    public void showEntry(String entryId, boolean displayEntryImage) {
        Intent i = new Intent(this, EntryViewActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.putExtra("url", entryId);
        this.startActivity(i);
    }

    public void showPostcard(String postcardId) {
        Intent i = new Intent(this, TemplateActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.putExtra("postcardId", postcardId);
        this.startActivity(i);
    }

    /**
     * The game activity is resolved by name, so this class builds without the game module; when it
     * is absent only a stack trace is printed and nothing is shown to the user.
     */
    public void openVideoPoker() {
        Intent intent = null;
        try {
            Class<?> gameSplashScreen = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
            intent = new Intent(this, gameSplashScreen);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            this.startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires an API level above 18 and OpenGL ES 2.0; otherwise a dialog that cannot be
     * cancelled explains that the game is not available.
     */
    public void openUnityGame() {

        //check if the device supports gles2
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && detectOpenGLES20()) {
            // A null result means the class could not be found, which is logged as a warning.
            Class<?> unityActivity = Utils.stringToClass("com.talreria.core.UnityGameActivity");
            // start unity game with activity created
            if (unityActivity != null) {
                Intent intent = new Intent(this, unityActivity);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            } else {
                Log.w("BaseAppActivity", "UnityGameActivity class not found.");
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The empty handler is enough because pressing a dialog button dismisses the dialog.
            builder.setMessage(R.string.game_not_available).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }

    }

    public void openPlay4Fun() {
        // Launching needs API 14 or higher and the player class resolvable by name; otherwise a
        // "not supported" dialog with a Close button is shown.
        Class<?> unityPlayerUnit = Utils.stringToClass("com.evnerel.sgp4f.UnityPlayerUniter");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && unityPlayerUnit != null) {
            // The event observer is optional: when present, a no-argument instance is built and
            // its setup method is invoked before launch, and any failure is logged while the
            // launch goes ahead.
            Class<?> eventObserver = Utils.stringToClass("com.talreria.p4f.events.EventObserver");
            if (eventObserver != null) {
                try {
                    Object observer = eventObserver.getConstructor().newInstance();
                    Method method = eventObserver.getDeclaredMethod("setup");
                    method.invoke(observer);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to setup P4f EventObserver", e);
                }
            }

            Intent intent = new Intent(this, UnityPlayerUniter.class);
            // NEW_TASK together with CLEAR_TASK starts the player in a task whose existing
            // activities are cleared first.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.p4f_not_supported)).setCancelable(false).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();

        }

    }

    /**
     * reqGlEsVersion holds the major version in the upper 16 bits and the minor version in the
     * lower 16, so 0x20000 is 2.0 and a 3.0 device (0x30000) also passes.
     */
    private boolean detectOpenGLES20() {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return (info.reqGlEsVersion >= 0x20000);
    }

    /**
     * Uses the same lookup-by-name pattern as openVideoPoker, with the same silent failure.
     */
    public void openBlackJack() {
        Intent intent = null;
        try {
            Class<?> gameSplashScreen = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
            intent = new Intent(this, gameSplashScreen);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            this.startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same lookup-by-name pattern as openVideoPoker; both the success and failure paths
     * return straight away.
     */
    public void openRoulette() {
        Intent intent = null;
        try {
            Class<?> gameSplashScreen = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
            intent = new Intent(this, gameSplashScreen);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            this.startActivity(intent);
            return;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * The user id reaches LoyaltyLinkingActivity under its EXTERNAL_REFERENCE key.
     */
    public void showLoyaltyLink(String userId) {
        Intent intent = new Intent(this, LoyaltyLinkingActivity.class);
        intent.putExtra(LoyaltyLinkingActivity.EXTERNAL_REFERENCE, userId);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        this.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getBaseAppActivityHelper().onPause();
        // Ends any loading state when the activity leaves the foreground, after the helper has
        // seen the pause.
        finishLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed: when the launching intent carried "start" set to true
        // the helper decides what back does, otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getIntent().getBooleanExtra("start", false)) {
                getBaseAppActivityHelper().onBackPressed();
            } else {
                super.onKeyDown(keyCode, event);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Views that use this activity as their click listener are routed to the helper.
        getBaseAppActivityHelper().onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper receives the result after the platform's own handling.
        mBaseAppActivityHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Recursively detaches each background drawable's callback so the drawable no longer refers to
     * its view, then removes child views bottom-up.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            // Some ViewGroup types, such as AdapterView, throw UnsupportedOperationException from
            // removeAllViews; the fallback clears each child instead, and children that are not
            // ViewGroups throw and are skipped.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException e) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    try {
                        ((ViewGroup) ((ViewGroup) view).getChildAt(i)).removeAllViews();
                    } catch (Exception exception) {
                    }
            }
        }
    }

    /**
     * Matches the fully qualified class name against every service the ActivityManager reports as
     * running.
     */
    protected boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: installed versionCode 41 and a configured latest version of 42 show the prompt
     * unless App.isNewVersionChecked is already true. A null configuration shows nothing.
     */
    protected void checkForNewVersion() {
        int version = 0;
        try {
            // Uses the overload that registers initUI as its callback, so this call can also lead
            // to initUI running.
            ApplicationConfiguration ac = getApplicationConfiguration();
            PackageInfo packageInfo;
            packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    0);
            version = packageInfo.versionCode;
            if (ac != null && ac.getLatestAppVersion() > version
                    && !App.isNewVersionChecked) {
                Utils.disableThreadPolicy();
                final ApplicationConfiguration aconf = ac;
                // The dialog is posted to the UI thread, so this method can be called from a
                // background thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseAppActivity.this);
                        // The dialog cannot be cancelled, so tapping this button is the only way
                        // to close it; the tap opens the configured download URL with ACTION_VIEW.
                        builder.setMessage(R.string.new_version_available).setCancelable(false).setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                App.isNewVersionChecked = true;
                                final String appPackageName = aconf.getAppDownloadURL();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(appPackageName));
                                startActivity(intent);
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

}
