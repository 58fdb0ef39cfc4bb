/*
 * Keeps process-wide session, instance id and ApplicationConfiguration state in one singleton,
 * fetching all three through a CachingResourceManager that is created on first use for the
 * service_url resource. A configuration load needs a session id, and a session id needs the
 * instance id, so the first configuration request can run an instance id lookup and then a session
 * request in that order. The instance id and install time are kept in the "macroview" shared
 * preferences, and the configuration is cached in a static field and mirrored into App.ac. Methods
 * that read or change this state are synchronized on the single instance.
 */
package com.talreria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.io.IOException;
import java.util.Date;

public class BaseAppHelper {
    /* Keys to store the values in preferences */

    // start preferences
    public static final String FIRST_TIME = "first_time_app_open";
    // end preferences

    public static final String SESSION_ID = "session_id";
    public static final String INSTANCE_ID_PREF = "instanceId";
    public static final String IS_PUSH_ENABLED = "isPushEnabled";
    public static final String APP_INSTALL_TIMESTAMP = "app_install_time";
    public static final String CONTENT_VISITED = "content_visited";
    public static final String APP_RATED = "app_rated";
    public static final String APP_VISITED = "app_visited";
    /**
     * Shared preferences file used for the instance id, the install timestamp and the stored
     * session id.
     */
    public static final String PREFERENCES_NAME = "macroview";
    private static final String TAG = "BaseAppHelper";
    public static String PREF_API_URL = "api_url";
    public static String PREF_APP_KEYS = "app_keys";
    public static String PREF_CHANGE_SET = "change_set";
    public static String PREF_SCT = "sct";
    public static String PREF_UA_APP_KEY = "ua_app_key";
    public static String PREF_UA_APP_SECRET = "ua_app_secret";
    /**
     * Null until the first load that returns a non-null configuration.
     */
    private static ApplicationConfiguration applicationConfiguration;
    private static BaseAppHelper instance;
    /**
     * The application context is kept rather than the caller's, so the singleton does not hold on
     * to an activity.
     */
    private static Context mContext;
    /**
     * Created on the first getResourceManager call, so getInstance must have set mContext before
     * that.
     */
    private static CachingResourceManager rm;
    /**
     * Null until a session is obtained; kept for the life of the singleton.
     */
    private String sessionId;
    public static boolean offlineStatsComplete = false;
    /**
     * 86400 seconds per day times 30 gives 2,592,000 seconds; the l suffix keeps the arithmetic in
     * long.
     */
    public static long thirtyDayTimePeriod = 86400l * 30;

    /**
     * Reassigned on every getInstanceId call and every forced getSessionId call.
     */
    SharedPreferences prefs;
    private BaseAppHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; context arguments on later calls are ignored.
     */
    public static BaseAppHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BaseAppHelper(context);
        }
        return instance;
    }

    protected String getServiceUrl() {
        return mContext.getString(R.string.service_url);
    }

    /**
     * The id is cached in preferences and fetched from the server only when nothing is stored. A
     * forced fetch (App.forceGetInstanceId, set by the sandbox screen) asks again even when one is
     * stored. Returns null when there is neither a stored nor a fetched id.
     */
    public synchronized String getInstanceId() {
        prefs = mContext.getSharedPreferences(BaseAppHelper.PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        String instanceId = null;
        String appVersion = Utils.appVersion();
        instanceId = prefs.getString(INSTANCE_ID_PREF, null);
        // When nothing is stored and no fetch is forced, the server is asked using the instance_id
        // string resource, and a non-null answer is saved. When a fetch is forced, the stored id
        // (possibly null) is sent and replaced only when the server returns a non-null id. When an
        // id is stored and nothing is forced, no request is made.
        if (instanceId == null && !App.forceGetInstanceId) {
            instanceId = getResourceManager().getInstanceId(mContext.getString(R.string.instance_id), appVersion);
            if (instanceId != null) {
                // store the instance ID in the shared preferences
                prefs.edit().putString(INSTANCE_ID_PREF, instanceId).apply();
            }
            App.forceGetInstanceId = false;
        } else if (App.forceGetInstanceId) {
            String fetchedId = getResourceManager().getInstanceId(instanceId, appVersion);
            if (fetchedId != null) {
                instanceId = fetchedId;
                // store the instance ID in the shared preferences
                prefs.edit().putString(INSTANCE_ID_PREF, instanceId).apply();
            }
            App.forceGetInstanceId = false;
        }

        // A stored value of 0, the default for a missing key, means no install time was written
        // yet, so the current time in epoch milliseconds is saved once.
        long installTime = prefs.getLong(APP_INSTALL_TIMESTAMP, 0);
        if (installTime == 0) { // app_install_time is 0, indicating a fresh install.
            prefs.edit().putLong(APP_INSTALL_TIMESTAMP, new Date().getTime()).apply();
        }
        // App.instanceId is updated even when the result is null.
        App.instanceId = instanceId;
        return instanceId;
    }

    /**
     * Without forcing, a session is requested once and cached; a failed request leaves it null, so
     * the next call tries again. Forcing reads the stored session from preferences. Java evaluates
     * the default argument first, so a new server session is requested even when one is stored.
     * The method never returns null: when no id is held it returns the text "Session id not
     * found".
     */
    public synchronized String getSessionId(boolean forceRefresh) {
        if (sessionId == null && !forceRefresh) {
            try {
                sessionId = getResourceManager().getSessionId(getInstanceId());
            } catch (Exception e) {
                Log.e(TAG, "getSessionId", e);
            }
        } else if (forceRefresh) {
            try {
                prefs = mContext.getSharedPreferences(BaseAppHelper.PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
                sessionId = prefs.getString(
                        SESSION_ID,
                        getResourceManager().getSessionId(getInstanceId()));
            } catch (Exception e) {
                Log.e(TAG, "getSessionId", e);
            }
        }
        if (sessionId != null) {
            return sessionId;
        }
        return "Session id not found";
    }

    /**
     * Not synchronized; it relies on mContext already being set by getInstance.
     */
    public static CachingResourceManager getResourceManager() {
        if (rm == null)
            rm = new CachingResourceManager(mContext,
                    mContext.getString(R.string.service_url));
        return rm;
    }

    public synchronized ApplicationConfiguration getApplicationConfiguration(
            boolean forceReload, final ApplicationConfigurationCallbackHandler handler) {
        // Calls the three-argument overload with refresh set to false, so a cached configuration
        // is returned without a new load.
        return getApplicationConfiguration(forceReload, handler, false);
    }

    public synchronized ApplicationConfiguration getApplicationConfiguration(
            boolean forceReload, final ApplicationConfigurationCallbackHandler handler, boolean refresh) {
        // A load starts only when nothing is cached or refresh is true; otherwise the cached value
        // is returned and the handler is not called. The callback can fire after this method
        // returns, so the return value may still be the old configuration or null.
        if (applicationConfiguration == null || refresh) {
            try {
                getResourceManager().getApplicationConfiguration(
                        getSessionId(false),
                        new XmlResourceLoadedCallback<ApplicationConfiguration>() {

                            /**
                             * Called when the requested object has been loaded
                             */
                            @Override
                            public void xmlResourceLoaded(
                                    ApplicationConfiguration ac) {
                                // A null result is ignored, so the handler is never called without
                                // a configuration.
                                if (ac != null) {
                                    // The static cache and App.ac are both updated before the
                                    // handler runs, so code called by the handler already sees the
                                    // new configuration.
                                    applicationConfiguration = App.ac = ac;
                                    handler.onResult(ac);
                                }
                            }
                        }, refresh);
            } catch (Exception e) {
                // Only logged; the caller gets the currently cached configuration, which may be
                // null.
                Log.e(TAG, "getApplicationConfiguration: " + e);
            }
        }
        return applicationConfiguration;
    }

    /**
     * Same as above, but errorHandler is called when starting the load throws or the
     * configuration is inaccessible (a null result).
     */
    public synchronized ApplicationConfiguration getApplicationConfiguration(
            boolean forceReload, final ApplicationConfigurationCallbackHandler handler, final ApplicationConfigurationErrorHandler errorHandler, boolean refresh) {
        if (applicationConfiguration == null || refresh) {
            try {
                getResourceManager().getApplicationConfiguration(
                        getSessionId(false),
                        new XmlResourceLoadedCallback<ApplicationConfiguration>() {

                            /**
                             * Called when the requested object has been loaded
                             */
                            @Override
                            public void xmlResourceLoaded(
                                    ApplicationConfiguration ac) {
                                if (ac != null) {
                                    applicationConfiguration = App.ac = ac;
                                    handler.onResult(ac);
                                } else {
                                    // A null result is reported as an IOException with an empty
                                    // message, and the cache keeps its previous value.
                                    errorHandler.onError(new IOException(""));
                                }
                            }
                        }, refresh);
            } catch (Exception e) {
                Log.e(TAG, "getApplicationConfiguration: " + e);
                // An exception while starting the load goes to errorHandler as well as to the log.
                errorHandler.onError(e);
            }

        }
        return applicationConfiguration;
    }


    /**
     * In the code here, onResult is only ever called with a non-null configuration.
     */
    public interface ApplicationConfigurationCallbackHandler {
        public void onResult(ApplicationConfiguration ac);
    }

    public interface ApplicationConfigurationErrorHandler {
        public void onError(Exception e);
    }
}
