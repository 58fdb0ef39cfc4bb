/*
 * Sets up process-wide state when the application starts and serves device facts that are built
 * once and then cached. onCreate stores the singleton that every static getter here reads, so
 * getInstance, getAppContext, getDeviceFeatures, getManufacturer and getUserAgent only work after
 * onCreate has run. Startup prepares shared preferences, reads the sandbox flag, starts Adjust
 * when a token resource is set, asks Firebase for a push token and hands it to Appboy, and
 * registers lifecycle listeners. The public static fields are mutable global state that other
 * classes read and write, such as the configuration mirror, flags and a category content cache.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.appboy.Appboy;
import com.appboy.AppboyLifecycleCallbackListener;
import com.appboy.support.AppboyLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.tools.AdjustService;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.DeviceFeatures;

import java.util.ArrayList;
import java.util.HashMap;

public class App extends MultiDexApplication {
    /**
     * Written by BaseAppHelper each time an application configuration loads with a non-null
     * result.
     */
    public static ApplicationConfiguration ac;
    public static int activityCount;
    public static ArrayList<Activity> activityStack = new ArrayList<Activity>();
    public static String appKey;
    public static String AMAZON = "amazon";
    public static BaseAppActivityFragmentHelper baseHelper;
    /**
     * Replaced with a new empty map on every onCreate, so entries never outlive the process.
     */
    public static HashMap<String, CategoryContentList> ccHashMap;
    public static String GOOGLE = "google";
    /**
     * Overwritten by every BaseAppHelper.getInstanceId call, including with null when no id could
     * be stored or fetched.
     */
    public static String instanceId;
    public static boolean isAppStartPopupsDisplayed;
    /**
     * Set to true only when the user taps "Update Now" in BaseAppActivity.checkForNewVersion,
     * which stops that prompt for the rest of the process.
     */
    public static boolean isNewVersionChecked;
    public static boolean isNestList;
    public static boolean isScheduledPopupsDisplayed;
    public static boolean enableAnimations;
    /**
     * Read by BaseAppHelper.getInstanceId and reset to false there, so a forced fetch applies to
     * one call only.
     */
    public static boolean forceGetInstanceId = false;
    public static String serviceURL;
    public static String datasource = "";
    public static String currentCategoryKey = "NA";
    public static String changeSetID = "";
    public static boolean forceGetInsanceId = false;
    public static String supportedContentTypes = "";
    /**
     * Parsed from a string resource in onCreate; any value other than "true" (case ignored) gives
     * false.
     */
    public static boolean isSandboxApp = false;
    public static boolean isSandboxLoaded = false;
    public static boolean isFragmentInitiated = false;
    public static boolean isTrackingEnabled = false;
    private static String TAG = "App";
    private static DeviceFeatures deviceFeatures;
    /**
     * Null until onCreate runs.
     */
    private static App instance;
    private static String manufacturer;

    private static String userAgent;

    /**
     * Built on the first call from the application's package manager and reused after that.
     */
    public static DeviceFeatures getDeviceFeatures() {
        if (App.deviceFeatures == null) {
            final App app = getInstance();
            App.deviceFeatures = new DeviceFeatures(app.getPackageManager(), app);
        }
        return App.deviceFeatures;
    }

    public static App getInstance() {
        return App.instance;
    }

    /**
     * Built once and cached. The app name loses spaces and apostrophes and is lowercased, so "My
     * App's" becomes "myapps", followed by a fixed platform tag. The tablet check comes first, so
     * an Amazon tablet gets "/atablet", not "/amazon".
     */
    public static String getUserAgent() {
        if (App.userAgent == null) {
            App.userAgent = "mvl-" + getInstance().getString(R.string.app_name).replaceAll(" ", "").replaceAll("'", "").toLowerCase() + "/and-2131689798";
            if (getDeviceFeatures().isTablet()) {
                App.userAgent += "/atablet";
            } else if (getManufacturer().toLowerCase().equals(App.AMAZON)) {
                App.userAgent += "/amazon";
            } else {
                App.userAgent += "/aphone";
            }
        }
        return App.userAgent;
    }

    /**
     * Build.MANUFACTURER is replaced by "amazon" when the isBuildForAmazon resource parses as
     * true; the result is cached after the first call.
     */
    public static String getManufacturer() {
        if (App.manufacturer == null) {
            App.manufacturer = Build.MANUFACTURER;
            if (Boolean.parseBoolean(getInstance().getString(R.string.isBuildForAmazon))) {
                App.manufacturer = App.AMAZON;
            }
        }
        return App.manufacturer;
    }

    /**
     * getInstance is null until onCreate has run, so calling this earlier throws.
     */
    public static Context getAppContext() {
        return getInstance().getApplicationContext();
    }

    @SuppressLint({"NewApi", "DefaultLocale"})
    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super so the static getters work for the remaining startup steps.
        instance = this;
        App.ccHashMap = new HashMap<String, CategoryContentList>();
        AppSharedPreferences.init(this.getApplicationContext());
        App.isSandboxApp = Boolean.parseBoolean(getResources().getString(R.string.isSandboxApp));
        // Adjust is only started when the token resource is non-empty.
        if (!getResources().getString(R.string.adjustAppToken).isEmpty()) {
            AdjustService.init(this.getApplicationContext(), getResources().getString(R.string.adjustAppToken));
        }
        AppboyLogger.setLogLevel(Log.VERBOSE);

        // Get the firebase instance id and register with Braze.
        FirebaseApp.initializeApp(this);
        // The token arrives asynchronously: onComplete runs later on a task callback, not before
        // onCreate returns.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed lookup is only logged; no retry is made here.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "FCM getInstanceId failed", task.getException());
                            return;
                        }

                        String newToken = task.getResult().getToken();

                        // An empty token is skipped, so nothing is registered with Appboy for it.
                        if (!newToken.isEmpty()) {
                            try {
                                Log.i(TAG, "================");
                                Log.i(TAG, "Registering firebase token in Application class");
                                Log.i(TAG, "================");
                                // Exceptions from registration are caught and logged, so a push
                                // setup failure does not stop the app.
                                Appboy.getInstance(getAppContext()).registerAppboyPushMessages(newToken);
                            } catch (Exception e) {
                                Log.e(TAG, "Exception while registering Firebase token with Braze.", e);
                            }

                            String msg = "FCM token received";
                            Log.d(TAG, msg);
                        }
                    }
                });

        AppboyLogger.setLogLevel(Log.VERBOSE);
        // These listeners receive callbacks for every activity in the process, not just one
        // screen.
        registerActivityLifecycleCallbacks(new AppboyLifecycleCallbackListener());
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    /**
     * Forwards only resume and pause to AdjustService; every other lifecycle event is ignored.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            AdjustService.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            AdjustService.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
