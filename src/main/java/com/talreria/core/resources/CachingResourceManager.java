package com.talreria.core.resources;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gcm.GCMRegistrar;
import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.GCMIntentService;
import com.talreria.core.R;
import com.talreria.core.SandboxActivity;
import com.talreria.core.ServerUtilities;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BeaconConfiguration;
import com.talreria.core.model.Beacons;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.TransferrableObjectFactory;
import com.talreria.core.tools.InputStreamRequest;
import com.talreria.core.tools.VolleyService;
import com.talreria.core.tools.WebServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.w3c.dom.Document;

/**
 * Registers itself with the LocationManager in the constructor, so onLocationChanged keeps
 * lastKnownLocation current for extendRequest to append to request URLs.
 */
public class CachingResourceManager implements LocationListener {

    private static final String TAG = CachingResourceManager.class.getSimpleName();
    /**
     * Length in milliseconds of the offline window that isOffline measures from lastOfflineTime.
     */
    private static final long CHECK_OFFLINE_TIMEOUT = 10 * 1000; // 10 sec
    /**
     * Holds the application context rather than the caller's, so keeping this manager does not
     * keep an Activity alive.
     */
    private Context context;
    /**
     * Private "macroview" preferences holding "session_id", the per-version "instanceId<version>"
     * key and the "isPushEnabled" flag.
     */
    private SharedPreferences prefs;
    /**
     * Last configuration accepted by getApplicationConfiguration; static, so every instance sees
     * the same value, and it is also persisted to the "appConfig" file.
     */
    private static ApplicationConfiguration appConfig;
    /**
     * Base URL that request paths such as "App/Config?..." are appended to directly; sandbox mode
     * replaces it from App.serviceURL in the constructor and again in several request methods.
     */
    private String serviceUrl;
    private String appDatasource;
    private String changeSetID;
    private String supportedContentTypes;
    /**
     * Set only from App.appKey in sandbox mode; getInstanceId then sends it as the ecid.
     */
    private String appKey;

    // request params
    private static int REQUEST_TIMEOUT = 5; //second
    /**
     * Retry count for the Volley request in runInputStreamRequest; its caller still waits at most
     * REQUEST_TIMEOUT seconds on the future, however many retries are configured.
     */
    private static int REQUEST_RETRIES = 3;
    /**
     * Volley backoff multiplier: each retry raises the request timeout by the current timeout
     * times 1.3, for example 5000 ms to 11500 ms.
     */
    private static float REQUEST_MULTIPLIER = 1.3f;

    /**
     * Static, so shared by all instances; set on forced cache-only mode or a network failure, and
     * sendOfflineStats posts nothing while it is true.
     */
    private static boolean networkUnreachable = false;
    /**
     * Start of the current offline window; null means no window is open and the network counts as
     * reachable.
     */
    private static Date lastOfflineTime;
    /**
     * Parsed with Boolean.parseBoolean, so any resource text other than "true" in any letter case
     * turns offline stats off.
     */
    private boolean isOfflineStatsEnabled;
    /**
     * In-memory list of offline request records, shared by all instances and mirrored to the
     * OFFLINE_STATS_ARRAY file after each addition.
     */
    private static JSONArray statsJSONArray = new JSONArray();
    private static String OFFLINE_STATS_ARRAY = "offlineStatsArray";
    /**
     * Filled in the constructor and by onLocationChanged; when non-null, extendRequest appends its
     * lat and lng to every extended request.
     */
    private Location lastKnownLocation = null;
    private XmlDataLoader dataLoader = new XmlDataLoader();

    /**
     * Only read by the constructor's guard and set there when tracking is configured.
     */
    private boolean isTrackingStarted;

    /**
     * Reads service settings from string resources, lets sandbox values override them, then tries
     * to start location updates; location setup errors are swallowed so construction itself does
     * not fail because of them.
     */
    public CachingResourceManager(Context context, String serviceUrl) {
        this.context = context.getApplicationContext();
        this.serviceUrl = serviceUrl;
        appDatasource = context.getString(R.string.app_datasource);
        changeSetID = context.getString(R.string.changeset_id);
        supportedContentTypes = context.getString(R.string.supportedContentTypes);
        prefs = context.getSharedPreferences("macroview", Context.MODE_PRIVATE);
        // The "true" check happens once here, so a resource change needs a new instance to take
        // effect.
        isOfflineStatsEnabled = Boolean.parseBoolean(context.getString(R.string.isOfflineStatsEnabled));

        // Writes the current static array to the stats file; the first instance writes an empty
        // array ("[]"), and later instances write whatever records have been collected so far.
        if (isOfflineStatsEnabled) {
            saveObjectInFile(statsJSONArray.toJSONString(), OFFLINE_STATS_ARRAY);
        }

        // In sandbox mode every resource-derived setting is replaced by the matching App field,
        // and appKey is set only in this mode.
        if (App.isSandboxApp) {
            this.serviceUrl = App.serviceURL;
            appDatasource = App.datasource;
            changeSetID = App.changeSetID;
            supportedContentTypes = App.supportedContentTypes;
            appKey = App.appKey;
        }

        try {
            if (Utils.isSendLocation(context)) {
                // On a fresh instance both fields still hold their initial values, so this check
                // passes whenever location sending is on.
                if (lastKnownLocation == null || !isTrackingStarted) {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null) {
                        // Criteria
                        Criteria criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_FINE);
                        criteria.setAltitudeRequired(false);
                        criteria.setBearingRequired(false);
                        criteria.setCostAllowed(true);
                        criteria.setPowerRequirement(Criteria.POWER_LOW);

                        // With enabledOnly set to true this returns null when no matching provider
                        // is enabled, and the null check below then skips tracking.
                        String provider = locationManager.getBestProvider(criteria, true);
                        // Both location calls below need the fine location permission; without it
                        // they would throw a SecurityException, so they run only after this check.
                        if (ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (provider != null) {
                                lastKnownLocation = locationManager.getLastKnownLocation(provider);
                                if (ApplicationConfiguration.isTrackUserLocation)
                                    isTrackingStarted = true;
                                // Asks for updates every 60000 ms or every 1 m of movement, with
                                // this object as listener; on a thread without a Looper the
                                // platform throws, which the outer catch swallows.
                                locationManager.requestLocationUpdates(provider, 60000, 1, this); // 1 mins interval
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // location tracking is optional, failures are ignored
        }
    }

    /**
     * Returns true while offline (forced cache-only mode, or within CHECK_OFFLINE_TIMEOUT of the
     * last network failure) and false otherwise; each false result first tries to post the stored
     * offline stats, so it can do blocking network I/O on the caller's thread.
     */
    public boolean isOffline() {
        // Forced cache-only mode keeps reporting offline and marks the network unreachable, which
        // also keeps sendOfflineStats from posting.
        if (ApplicationConfiguration.isForceCacheOnlyMode) {
            networkUnreachable = true;
            return true;
        }
        if (lastOfflineTime == null) {
            // No offline window is open, so stored stats are posted before reporting online.
            sendOfflineStats();
            return false;
        }

        // The offline window is CHECK_OFFLINE_TIMEOUT long. After a DNS failure at time t, calls
        // return true until t + 10000 ms, then the window is cleared, the network counts as
        // reachable again (so kept stats are sent) and false is returned.
        if ((System.currentTimeMillis() - lastOfflineTime.getTime()) > CHECK_OFFLINE_TIMEOUT) {
            // Clearing both fields closes the window before the post, because sendOfflineStats
            // skips all work while networkUnreachable is true.
            lastOfflineTime = null;
            networkUnreachable = false;
            sendOfflineStats();
            return false;
        }
        return true;
    }

    /**
     * Posts the in-memory stats array as the request body; the stats file is read only to confirm
     * something is pending, and an empty file content skips the post.
     */
    private void sendOfflineStats() {
        if (isOfflineStatsEnabled && !networkUnreachable && !statsJSONArray.toJSONString().equals("")) {
            String statsJSONString = (String) loadObjectFromFile(OFFLINE_STATS_ARRAY);

            if (statsJSONString != null && !statsJSONString.isEmpty()) {
                HttpURLConnection urlConnection = null;
                try {
                    String offlineStatsURL = serviceUrl.replaceAll("/ContentService", "") + "OfflineApi/PostClientAnalytics";

                    //create the connection
                    URL url = new URL(offlineStatsURL);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", App.getUserAgent());
                    urlConnection.setRequestProperty("x-bally-useragent", App.getUserAgent());
                    //set up some things on the connection
                    urlConnection.setRequestMethod("POST");
                    // 15-second connect and read limits, so this blocking post can hold the caller
                    // of isOffline for up to about 30 seconds.
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setReadTimeout(15000);
                    urlConnection.setDoOutput(true);

                    // Writes the req and date keys without quotes and replaces the "i=null" and
                    // "hash=null" fragments of requests recorded without ids with placeholder
                    // values; for example, a recorded "Content/5?hash=null" is sent as
                    // "Content/5?hash=OFFLINE_SESSION_HERE".
                    String statsJson = statsJSONArray.toJSONString().replaceAll("\"req\"", "req").replaceAll("\"date\"", "date").replaceAll("i=null", "i=OFFLINE_INSTANCE_ID_NEEDED").replaceAll("hash=null", "hash=OFFLINE_SESSION_HERE");

                    //and write to the POST request
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(statsJson.getBytes(StandardCharsets.UTF_8), 0, statsJson.getBytes(StandardCharsets.UTF_8).length);
                    os.close();

                    //read the response
                    InputStream in = urlConnection.getInputStream();
                    InputStreamReader isw = new InputStreamReader(in);

                    //read
                    StringBuilder sb = new StringBuilder();
                    BufferedReader rd = new BufferedReader(isw);
                    String line = rd.readLine();
                    while (line != null) {
                        sb.append(line);
                        line = rd.readLine();
                    }
                    // The whole response body, with its lines joined and no separators, is kept as
                    // the instance id for this app version, but only if none is stored yet and the
                    // status is 200; getInstanceId later returns it from preferences.
                    String appVersion = Utils.appVersion();
                    //SAVE InstanceID HERE for later request
                    String instanceId = prefs.getString("instanceId" + appVersion, null);
                    if (instanceId == null && urlConnection.getResponseCode() == 200) {
                        prefs.edit().putString("instanceId" + appVersion, sb.toString()).apply();
                        BaseAppHelper.offlineStatsComplete = true;
                    }
                    in.close();
                    // Clearing both the array and the file (to an empty string) stops the same
                    // records from being posted twice.
                    statsJSONArray.clear();
                    saveObjectInFile("", OFFLINE_STATS_ARRAY);
                    networkUnreachable = false;
                } catch (UnknownHostException e) {
                    Log.d(TAG, "network unreachable");
                    lastOfflineTime = new Date();
                    networkUnreachable = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }
    }

    public boolean isNetworkUnreachable() {
        return networkUnreachable;
    }

    /**
     * Returns the instance id from App.instanceId if already known. Otherwise, when offline stats
     * are on, it takes the id stored in preferences by sendOfflineStats, or returns null while
     * that post has not completed. Failing those, it fetches the id with a blocking Volley GET of
     * up to REQUEST_TIMEOUT seconds. It returns null when offline or on failure.
     */
    public String getInstanceId(String ecid, String appVersion) {
        if (App.instanceId != null) {
            return App.instanceId;
        }
        // The sandbox app identifies itself by its own app key instead of the given ecid.
        if (App.isSandboxApp) ecid = appKey;
        String requestString = "App/Instance?ecid=" + ecid + "&av=" + appVersion + "&format=&ds=" + appDatasource;

        // While offline the request is only recorded for later posting; the second isOffline check
        // below then returns null without a request.
        if (isOffline()) {
            saveOfflineStats(requestString);
        }

        if (!isOffline()) {
            try {

                if (isOfflineStatsEnabled) {
                    String appVersion1 = Utils.appVersion();
                    String instanceId = prefs.getString("instanceId" + appVersion1, null);
                    //Pull InstanceId from SharedPreferences
                    if (instanceId != null) {
                        return instanceId;
                    } else {
                        // With offline stats on, the network fetch is skipped until the analytics
                        // post has supplied the id.
                        if (!BaseAppHelper.offlineStatsComplete) {
                            //return here, so we don't execute normal app has internet access
                            return null;
                        }
                    }
                }

                String url = serviceUrl + requestString;
                Log.i(TAG, "InstanceId requestString= " + url);
                // The listener ignores errors; runInputStreamRequest returns null when the request
                // fails or times out.
                InputStream in = runInputStreamRequest(Request.Method.GET, url, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                Document doc = dataLoader.loadXmlResourceContent(in);
                // The id is the text of the first <string> element of the XML response.
                String instanceid = doc.getElementsByTagName("string").item(0).getFirstChild().getNodeValue();
                Utils.safeClose(in);
                networkUnreachable = false;
                // Cached process-wide, so later calls return at the first check without a request.
                App.instanceId = instanceid;
                return instanceid;
            } catch (UnknownHostException e) {
                Log.d(TAG, "network unreachable");
                lastOfflineTime = new Date();
                networkUnreachable = true;
            } catch (Exception e) {
                Log.d(TAG, "network unreachable " + e);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the stored session id when one exists; otherwise fetches it synchronously with a
     * 5-second connect and read limit, stores it, and returns it. It returns null when offline or
     * on an unknown host, and other I/O errors propagate to the caller.
     */
    public String getSessionId(String instanceId) throws Exception {
        if (!prefs.getString("session_id", "").equals("")) {
            return prefs.getString("session_id", "");
        }

        // The device feature mask and supported content types are sent, so the server can tailor
        // the session.
        String requestString = "App/Session?i=" + instanceId + "&csid=" + changeSetID + "&df=" + App.getDeviceFeatures().getMask() + "&format=&devType=&os=&sct=" + supportedContentTypes;

        if (isOffline()) {
            saveOfflineStats(requestString);
        }

        if (!isOffline()) {
            try {
                Utils.disableThreadPolicy();

                // Sandbox values are reloaded here because they can change after construction.
                if (App.isSandboxApp) {
                    serviceUrl = App.serviceURL;
                    appDatasource = App.datasource;
                    changeSetID = App.changeSetID;
                    supportedContentTypes = App.supportedContentTypes;
                    appKey = App.appKey;

                    // Without a sandbox service URL, the sandbox picker is opened as a new task,
                    // which a start from the application context requires, and the bundled service
                    // URL is used for this request.
                    if (serviceUrl == null) {
                        Intent launcherIntent = new Intent(context, SandboxActivity.class);
                        App.isSandboxLoaded = true;
                        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launcherIntent);
                        serviceUrl = context.getString(R.string.service_url);
                    }
                }

                String url = serviceUrl + requestString;
                url = extendRequest(url);

                URL urlObject = new URL(url);
                URLConnection connection = urlObject.openConnection();
                connection.setRequestProperty("User-Agent", App.getUserAgent());
                connection.setRequestProperty("x-bally-useragent", App.getUserAgent());
                // Applies REQUEST_TIMEOUT (5 seconds) to both the connect and the read.
                connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(REQUEST_TIMEOUT));
                connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(REQUEST_TIMEOUT));
                InputStream in = connection.getInputStream();
                Document doc = dataLoader.loadXmlResourceContent(in);
                String session = doc.getElementsByTagName("string").item(0).getFirstChild().getNodeValue();
                in.close();
                networkUnreachable = false;

                // Stored, so later calls return it at the first check without a request.
                prefs.edit().putString("session_id", session).apply();
                return session;
            } catch (UnknownHostException e) {
                Log.i(TAG, "network unreachable: " + e.getMessage());
                lastOfflineTime = new Date();
                networkUnreachable = true;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Loads the configuration using the session id, fetched or stored, as the hash. The instanceId
     * argument is not read; App.instanceId is passed to getSessionId instead. Without forceLoad
     * the callback can fire twice, first for the cached copy and then for the fresh one. With
     * forceLoad only the last stream delivered is parsed, in finish().
     */
    public void getApplicationConfiguration(final String instanceId, final XmlResourceLoadedCallback<ApplicationConfiguration> applicationConfigurationReloadedCallback, final boolean forceLoad) throws Exception {
        // getSessionId may block on the network and can throw, in which case no callback fires.
        String requestId = getSessionId(App.instanceId);
        String requestString = "App/Config?hash=" + requestId + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";

        if (isOffline()) {
            saveOfflineStats(requestString);
        }

        // The extended URL is both the request URL and the key for the cache file and the
        // parsed-object file.
        final String requestStringF = extendRequest(serviceUrl + requestString);
        loadData(requestStringF, new DataLoadCallback() {
            // Hold the most recent stream and its metadata between onLoad and finish() when
            // forceLoad is set; both run on the same loader thread.
            private InputStream data;
            private Date lmDate;
            private boolean newlyLoaded;

            @Override
            public void onLoad(InputStream data, File localStorageFile, Date lastModifiedDate, boolean isNewlyLoaded) {
                if (forceLoad) {
                    // A stream held from the earlier cached delivery is closed before it is
                    // replaced by the newer one.
                    if (this.data != null) {
                        Utils.safeClose(this.data);
                    }
                    this.data = data;
                    this.lmDate = lastModifiedDate;
                    this.newlyLoaded = isNewlyLoaded;
                } else {
                    getAC(data, lastModifiedDate, isNewlyLoaded);
                    Utils.safeClose(data);
                }
            }

            // Uses the serialized object from the parsed cache when it is not older than the data;
            // otherwise parses the XML. Then applies forced cache-only mode, stores the result in
            // appConfig and on disk, starts push registration if needed, and hands the
            // configuration to the caller's callback.
            private void getAC(InputStream data1, Date lastModifiedDate1, boolean isNewlyLoaded1) {
                ApplicationConfiguration ac;
                try {
                    // For a fresh load lastModifiedDate is the current time, so a parsed file
                    // written earlier is older and getParsedObject returns null; for a cached load
                    // it is the cache file's time, and the parsed file written after it is
                    // returned.
                    ac = (ApplicationConfiguration) getParsedObject(requestStringF, data1, lastModifiedDate1);
                } catch (Exception e) {
                    Log.i(TAG, "Get Application Configuration Error: " + requestStringF);
                    Log.i(TAG, "Get Application Configuration Error: " + e.getMessage());
                    ac = null;
                }
                // The XML is also re-parsed when freshly loaded data is newer than the
                // last-modified date inside the cached object.
                if (ac == null || (isNewlyLoaded1 && ac.getLastModifiedDate().before(lastModifiedDate1))) {
                    ac = parseDocument(requestStringF, data1, ApplicationConfiguration.FACTORY);
                }

                // In forced cache-only mode the previously saved configuration is reused, marked
                // cache-only and saved again; if none was saved, the received configuration is
                // delivered but not stored.
                if (ac.isForceCacheOnlyMode()) {
                    appConfig = (ApplicationConfiguration) loadObjectFromFile("appConfig");
                    if (appConfig != null) {
                        appConfig.setForceCacheOnlyMode(true);
                        saveObjectInFile(appConfig, "appConfig");
                        ac = appConfig;
                    }
                } else {
                    appConfig = ac;
                    saveObjectInFile(appConfig, "appConfig");
                }

                // GCMRegistrar returns an empty string until the device is registered; register()
                // works asynchronously, so the server registration below happens on a later
                // configuration load.
                String currentRegistrationId = GCMRegistrar.getRegistrationId(context);
                if (currentRegistrationId.equals("") && ac.isPushEnabled()) {
                    GCMRegistrar.register(context, GCMIntentService.SENDER_ID);
                }

                // Push registration runs until the server takes it. The "isPushEnabled" pref, set then,
                // blocks repeats, and it needs a GCM id, push enabled in the config and a known
                // App.instanceId.
                if (!currentRegistrationId.equals("") && ac.isPushEnabled() && !prefs.getBoolean("isPushEnabled", false) && App.instanceId != null) {
                    // Runs the server registration off the loader thread; the preference is
                    // written only when it reports success, so a failed attempt is retried on the
                    // next configuration load.
                    new Thread() {
                        @Override
                        public void run() {
                            if (ServerUtilities.register(context,
                                    GCMRegistrar.getRegistrationId(context),
                                    App.instanceId)) {
                                prefs.edit().putBoolean("isPushEnabled", true)
                                        .apply();
                            }
                        }
                    }.start();
                }

                // On tablets appConfig ends up holding ac in every branch, including forced
                // cache-only mode with no saved configuration, where it was left null above.
                if (App.getDeviceFeatures().isTablet()) {
                    appConfig = ac;
                }

                // Runs on the loader thread, not the caller's thread.
                applicationConfigurationReloadedCallback.xmlResourceLoaded(ac);
            }

            @Override
            public void inaccessible() {
                applicationConfigurationReloadedCallback.xmlResourceLoaded(null);
            }

            @Override
            public void finish() {
                if (forceLoad) {
                    try {
                        getAC(data, lmDate, newlyLoaded);
                    } finally {
                        Utils.safeClose(data);
                    }
                }
            }
        }, forceLoad, null);
    }

    /**
     * Serializes the object into an app-private file, replacing earlier contents, and syncs the
     * descriptor so the data reaches storage before returning; failures are only logged, so
     * callers cannot tell whether it was written.
     */
    private void saveObjectInFile(Object o, String filename) {
        ObjectOutputStream objectOutputStream = null;
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // 10 KB write buffer; the flush before sync() is needed, or buffered bytes would not
            // yet be in the file.
            objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(out, 10240));
            objectOutputStream.writeObject(o);
            objectOutputStream.flush();
            out.getFD().sync();
        } catch (Exception ex) {
            Log.e(TAG, "saveCategoryContentList", ex);
        } finally {
            Utils.safeClose(objectOutputStream);
            Utils.safeClose(out);
        }
    }

    /**
     * Returns the single object stored by saveObjectInFile, or null when the file is missing or
     * cannot be read.
     */
    private synchronized Object loadObjectFromFile(String filename) {
        File f = context.getFileStreamPath(filename);
        if (f.exists()) {
            // load
            Object o = null;
            ObjectInputStream objectInputStream = null;
            try {
                objectInputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f), 10240));
                o = objectInputStream.readUnshared();
            } catch (Exception ex) {
                Log.e(TAG, "loadNotificationsCategoryContentList", ex);
            } finally {
                Utils.safeClose(objectInputStream);
            }
            return o;
        } else {
            return null;
        }
    }

    /**
     * Returns without any callback when there is no instance id and the network is reachable. For
     * a notification-group category with a stored list in App.ccHashMap, it merges the received
     * content into that stored list, saves it, and delivers the stored list. Any other list has
     * all headers marked viewed unless it is itself flagged as a notification list. Like
     * loadCategoryContentList, the callback may fire for the cached copy and again for the fresh
     * one.
     */
    public void getCategoryContentList(ApplicationConfiguration ac, String instanceId, String categoryKey, boolean ignoreOld, String passkey, final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback) throws Exception {
        if (instanceId == null && !isOffline()) {
            return;
        }

        final ApplicationConfiguration acF = ac;
        final String categoryKeyF = categoryKey;

        loadCategoryContentList(ac, instanceId, categoryKey, ignoreOld, passkey, new XmlResourceLoadedCallback<CategoryContentList>() {
            @Override
            public void xmlResourceLoaded(CategoryContentList notificationsCategoryContentList) {
                if (notificationsCategoryContentList != null) {
                    for (TabConfiguration tab : acF.getTabs()) {
                        for (CategoryConfiguration category : tab.getCategories()) {
                            // notifications check
                            if (category.isNotificationGroup() && category.getKey().equals(categoryKeyF)) {
                                // With no stored list yet, the search goes on and the received
                                // list is delivered as an ordinary list.
                                CategoryContentList ncc = loadOldCategoryContentList(category.getKey());
                                if (ncc != null) {
                                    merge(ncc, notificationsCategoryContentList);
                                    // saveCategoryContentList stores a deep copy, so the
                                    // notification flag set next applies only to the object handed
                                    // to the callback.
                                    saveCategoryContentList(category.getKey(), ncc);
                                    ncc.setNotification(true);
                                    categoryContentListLoadCallback.xmlResourceLoaded(ncc);
                                    return;
                                }
                            }
                        }
                    }

                    // Marking every header viewed keeps ordinary categories from showing unread
                    // markers.
                    if (!notificationsCategoryContentList.isNotification()) {
                        for (CategoryContent cc : notificationsCategoryContentList.getCategoryContent()) {
                            for (ContentHeader ch : cc.getHeaders()) {
                                ch.setViewed(true);
                            }
                        }
                    }
                    categoryContentListLoadCallback.xmlResourceLoaded(notificationsCategoryContentList);
                } else {
                    categoryContentListLoadCallback.xmlResourceLoaded(null);
                }
            }
        });

    }

    /**
     * Merges received category content (cc) into the stored list (ncc) in place and returns true
     * if anything changed. Example: stored category "A" holds cids 1 (expired) and 2; received "A"
     * holds 2 and 3, and received "B" holds 4. Afterwards "A" holds 3 then 2, and "B" is appended.
     * Categories left with no headers are removed.
     */
    public boolean merge(CategoryContentList ncc, CategoryContentList cc) {
        boolean resultFlag = false;
        Date now = new Date();
        inner:
        for (int i = 0; i < ncc.getCategoryContent().size(); i++) {
            CategoryContent ccOld = ncc.getCategoryContent().get(i);
            for (CategoryContent ccNew : cc.getCategoryContent()) {
                if (ccOld.getName().equals(ccNew.getName())) {
                    // first check and mark any changes inside
                    resultFlag |= checkAndMergeChanges(ccOld.getHeaders(), ccNew.getHeaders());
                    // Cids of stored headers that are still live; a received header counts as new
                    // only if its cid is not among them.
                    Set<Object> oldCids = new HashSet<Object>();
                    // 1. remove expired notifications from saved list
                    Iterator<ContentHeader> iterator = ccOld.getHeaders().iterator();
                    while (iterator.hasNext()) {
                        ContentHeader storedHeader = iterator.next();
                        // Every stored header needs an expiration date, or this comparison throws
                        // a NullPointerException.
                        if (storedHeader.getExpirationDate().before(now)) {
                            iterator.remove();
                            resultFlag = true;
                        } else {
                            oldCids.add(storedHeader.getCid());
                        }
                    }
                    // 2. add new entries from the list of received
                    for (ContentHeader ch : ccNew.getHeaders()) {
                        // New, unexpired headers get the current date and go to the front, so
                        // several of them end up in reverse of their received order: receiving 3
                        // then 4 gives 4, 3, followed by the older entries.
                        if (!oldCids.contains(ch.getCid()) && ch.getExpirationDate().after(now)) {
                            ch.setDate(new Date());
                            ccOld.getHeaders().add(0, ch);
                            resultFlag = true;
                        }
                    }
                    continue inner;
                }
            }
        }
        // 3. add new entries from the notification list
        outer:
        for (CategoryContent ccNew : cc.getCategoryContent()) {
            for (CategoryContent ccOld : ncc.getCategoryContent()) {
                if (ccOld.getName().equals(ccNew.getName())) {
                    continue outer;
                }
            }
            ncc.getCategoryContent().add(ccNew);
            // remove expired entries
            Iterator<ContentHeader> i = ccNew.getHeaders().iterator();
            while (i.hasNext()) {
                ContentHeader ch = i.next();
                if (ch.getExpirationDate().before(now)) {
                    i.remove();
                }
            }
            resultFlag = true;
        }
        // remove empty categories
        Iterator<CategoryContent> iterator2 = ncc.getCategoryContent().iterator();
        while (iterator2.hasNext()) {
            CategoryContent categoryContent = iterator2.next();
            if (categoryContent.getHeaders().isEmpty()) {
                iterator2.remove();
            }
        }
        return resultFlag;
    }

    /**
     * For each received header equal to a stored one that differs in deep content, copies the
     * stored viewed flag onto the received header and reports a change; headers that are identical
     * in deep content do not count as changes.
     */
    private boolean checkAndMergeChanges(ArrayList<ContentHeader> chOlds, ArrayList<ContentHeader> chNews) {
        boolean resultFlag = false;
        for (int i = 0; i < chNews.size(); i++) {
            ContentHeader chNew = chNews.get(i);
            for (ContentHeader chOld : chOlds) {
                if (chNew.equals(chOld) && !chNew.deepEquals(chOld)) {
                    chNew.setViewed(chOld.isViewed());
                    resultFlag = true;
                    break;
                }
            }
        }
        return resultFlag;
    }

    /**
     * Returns the stored object itself from the process-wide map, so callers that change it change
     * the stored list.
     */
    public synchronized CategoryContentList loadOldCategoryContentList(String categoryKey) {
        return App.ccHashMap.get("NotificationCategory_" + categoryKey + ".stored");
    }

    /**
     * Replaces the stored list for the category with a deep copy of the given one. Before that,
     * any header whose title matches a viewed header in the old stored list is marked viewed, on
     * the given list as well. For example, an old viewed "Sale" makes a new "Sale" viewed.
     */
    public synchronized void saveCategoryContentList(String categoryKey, CategoryContentList categoryContentList) {
        CategoryContentList ncc = App.ccHashMap.get("NotificationCategory_" + categoryKey + ".stored");
        if (ncc != null) {
            for (CategoryContent cc : categoryContentList.getCategoryContent()) {
                for (ContentHeader ch : cc.getHeaders()) {
                    for (CategoryContent oldCC : ncc.getCategoryContent()) {
                        for (ContentHeader oldCH : oldCC.getHeaders()) {
                            if (ch.getTitle().equals(oldCH.getTitle()) && oldCH.isViewed()) {
                                ch.setViewed(true);
                            }
                        }
                    }
                }
            }
            App.ccHashMap.remove("NotificationCategory_" + categoryKey + ".stored");
        }
        App.ccHashMap.put("NotificationCategory_" + categoryKey + ".stored", categoryContentList.deepCopy());
    }

    /**
     * Loads a category's content list through loadData and hands each delivery to the callback;
     * returns without a callback when there is no instance id and the network is reachable.
     */
    public void loadCategoryContentList(final ApplicationConfiguration ac, final String instanceId, final String categoryKey, final boolean ignoreOld, String passkey, final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback) throws Exception {
        if (instanceId == null && !isOffline()) {
            return;
        }

        if (App.isSandboxApp) {
            serviceUrl = App.serviceURL;
            appDatasource = App.datasource;
            changeSetID = App.changeSetID;
            supportedContentTypes = App.supportedContentTypes;
            appKey = App.appKey;
        }

        // Without a passkey only the hash is sent; with one, the passkey is URL-encoded and device
        // features are added.
        String requestString;
        if (passkey == null)
            requestString = "ContentList/" + categoryKey + "?hash=" + instanceId;
        else
            requestString = "ContentList/" + categoryKey + "?hash=" + instanceId + "&pk=" + URLEncoder.encode(passkey) + "&pivotDate=&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";

        if (isOffline()) {
            saveOfflineStats(requestString);
        }

        final String requestStringF = extendRequest(serviceUrl + requestString);

        loadData(requestStringF, new DataLoadCallback() {

            @Override
            public void onLoad(InputStream data, File localStorageFile, Date lastModifiedDate, boolean isNewlyLoaded) {
                try {
                    // With ignoreOld the first, cached delivery is skipped; the offline fallback
                    // in loadData passes isNewlyLoaded as true, so cached data still arrives when
                    // the network fails.
                    if (ignoreOld && !isNewlyLoaded) {
                        return;
                    }

                    CategoryContentList o = null;

                    // Any failure reading the parsed-object cache falls through to parsing the
                    // XML.
                    try {
                        o = (CategoryContentList) getParsedObject(requestStringF, data, lastModifiedDate);
                    } catch (Exception ex) {
                    }
                    CategoryContentList categoryContentList;
                    if (o != null) {
                        categoryContentList = o;
                    } else {
                        categoryContentList = parseDocument(requestStringF, data, CategoryContentList.FACTORY);
                    }
                    categoryContentListLoadCallback.xmlResourceLoaded(categoryContentList);
                } finally {
                    Utils.safeClose(data);
                }
            }

            @Override
            public void inaccessible() {
                categoryContentListLoadCallback.xmlResourceLoaded(null);
            }

            @Override
            public void finish() {
                // no implementation
            }
        }, false, null);
    }

    /**
     * Searches content with the query encoded by Uri.encode; each distinct query URL gets its own
     * cache and parsed-object files, so a repeated search first delivers the stored result.
     */
    public void search(String instanceId, String search, final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback) throws Exception {
        if (instanceId == null && !isOffline()) {
            return;
        }

        if (App.isSandboxApp) {
            serviceUrl = App.serviceURL;
            appDatasource = App.datasource;
            changeSetID = App.changeSetID;
            supportedContentTypes = App.supportedContentTypes;
            appKey = App.appKey;
        }

        String requestString = "Search/Content?" + "search=" + Uri.encode(search) + "&hash=" + instanceId;

        if (isOffline()) {
            saveOfflineStats(requestString);
        }

        final String requestStringF = extendRequest(serviceUrl + requestString);
        loadData(requestStringF, new DataLoadCallback() {

            @Override
            public void onLoad(InputStream data, File localStorageFile, Date lastModifiedDate, boolean isNewlyLoaded) {
                try {
                    // Unlike loadCategoryContentList, an exception here is not caught; the stream
                    // is still closed by the finally block.
                    CategoryContentList o = (CategoryContentList) getParsedObject(requestStringF, data, lastModifiedDate);
                    CategoryContentList categoryContentList;
                    if (o != null) {
                        categoryContentList = o;
                        categoryContentListLoadCallback.xmlResourceLoaded(categoryContentList);
                    } else {
                        categoryContentList = parseDocument(requestStringF, data, CategoryContentList.FACTORY);
                        categoryContentListLoadCallback.xmlResourceLoaded(categoryContentList);
                    }
                } finally {
                    Utils.safeClose(data);
                }
            }

            @Override
            public void inaccessible() {
                categoryContentListLoadCallback.xmlResourceLoaded(null);
            }

            @Override
            public void finish() {
                // no implementation
            }
        }, false, null);
    }

    /**
     * Returns the last object serialized in the "<url file name>.parsed" file, or null when the
     * file is missing, older than lastModifiedDate, or unreadable. It reads objects until no bytes
     * are reported available, so a file holding several objects yields the last one.
     */
    private Object getParsedObject(String urlString, InputStream data, Date lastModifiedDate) {
        Object entry = null;
        String parsedFileName = Utils.urlToFileName(urlString) + ".parsed";
        File file = context.getFileStreamPath(parsedFileName);
        if (file.exists()) {
            Date fileLastModifiedDate = new Date(file.lastModified());
            // Equal times count as fresh: a parsed file written at or after the data's date is
            // used.
            if (!fileLastModifiedDate.before(lastModifiedDate)) {
                ObjectInputStream instream = null;
                try (BufferedInputStream inBufferedStream = new BufferedInputStream(new FileInputStream(file))) {
                    instream = new ObjectInputStream(inBufferedStream);
                    do {
                        entry = instream.readObject();
                    } while (instream.available() != 0);
                } catch (FileNotFoundException e) {
                    Log.e("getParsedObject Error", "FILE NOT FOUND: " + Arrays.toString(e.getStackTrace()));
                } catch (EOFException eofe) {
                    Log.d("getParsedObject Error", "End-Of-File Error: " + file.getName() + "\n" + eofe);
                } catch (IOException e) {
                    Log.e("getParsedObject Error", "READ FILE ERROR: " + file.getName() + "\n" + e);
                } catch (ClassNotFoundException e) {
                    Log.e("getParsedObject Error", "Class Not Found: " + Arrays.toString(e.getStackTrace()));
                } finally {
                    Utils.safeClose(instream);
                }
            }
        }
        return entry;
    }

    /**
     * Parses the XML into a map, builds the object with the factory, and writes its serialized
     * form to the ".parsed" file for getParsedObject. An ErrorCode in the response is only logged,
     * and the object is still built from the error map. Write failures are logged, and the object
     * is returned anyway.
     */
    synchronized <T> T parseDocument(String urlString, InputStream data, TransferrableObjectFactory<T> factory) {
        String parsedFileName = Utils.urlToFileName(urlString) + ".parsed";
        HashMap<String, Object> map = dataLoader.parse(data);
        if (map.containsKey("ErrorCode")) {
            try {
                throw new WebServiceException(map);
            } catch (WebServiceException e) {
                e.printStackTrace();
            }
        }

        // The map is cleared after the factory runs; the factory has to copy what it needs.
        T categoryContentList = factory.createObject(map);
        map.clear();

        OutputStream outStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            // Written after the cache file, so its modification time is not earlier than the cache
            // file's, and the next cached delivery of the same URL finds it fresh.
            outStream = context.openFileOutput(parsedFileName, Context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(outStream, 10240));
            objectOutputStream.writeObject(categoryContentList);
            objectOutputStream.flush();
        } catch (FileNotFoundException e) {
            Log.d("parseDocument Error", "Unable to locate file: " + parsedFileName);
        } catch (IOException e) {
            Log.d("parseDocument Error", "Unable to read file: " + parsedFileName);
        } finally {
            Utils.safeClose(objectOutputStream);
            Utils.safeClose(outStream);
        }
        return categoryContentList;
    }

    /**
     * Loads one content item through loadData; parse failures and exceptions thrown by the
     * callback are caught, and the callback then receives null.
     */
    public void getContentItem(String instanceId, final String contentItemId, final XmlResourceLoadedCallback<ContentItem> contentItemReloadedCallback) {
        if (instanceId == null && !isOffline()) {
            return;
        }

        String requestString = "Content/" + contentItemId + "?hash=" + instanceId + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";

        if (isOffline()) {
            saveOfflineStats(requestString);
        }

        final String requestStringF = extendRequest(serviceUrl + requestString);
        loadData(requestStringF, new DataLoadCallback() {

            @Override
            public void onLoad(InputStream data, File localStorageFile, Date lastModifiedDate, boolean isNewlyLoaded) {
                try {
                    ContentItem o = null;

                    try {
                        o = (ContentItem) getParsedObject(requestStringF, data, lastModifiedDate);
                    } catch (Exception ex) {
                    }

                    try {
                        ContentItem contentItem;
                        if (o != null) {
                            contentItem = o;
                            contentItemReloadedCallback.xmlResourceLoaded(contentItem);
                        } else {
                            contentItem = parseDocument(requestStringF, data, ContentItem.FACTORY);
                            contentItemReloadedCallback.xmlResourceLoaded(contentItem);
                        }
                    } catch (Exception e) {
                        Log.e("getContentItem Error", "error on loading content item id=" + contentItemId, e);
                        contentItemReloadedCallback.xmlResourceLoaded(null);
                    }
                } finally {
                    Utils.safeClose(data);
                }
            }

            @Override
            public void inaccessible() {
                contentItemReloadedCallback.xmlResourceLoaded(null);
            }

            @Override
            public void finish() {
                // no implementation
            }
        }, false, null);
    }

    /**
     * Uses the same cache-first loadData path as getContentItem, so a cached copy is still
     * delivered first; it differs in that exceptions from parsing or the callback are not caught
     * here.
     */
    public void getContentItemFromServerOnly(String instanceId, final String contentItemId, final XmlResourceLoadedCallback<ContentItem> contentItemReloadedCallback) throws Exception {
        if (instanceId == null && !isOffline()) {
            return;
        }

        String requestString = "Content/" + contentItemId + "?hash=" + instanceId + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";

        if (isOffline()) {
            saveOfflineStats(requestString);
        }

        final String requestStringF = extendRequest(serviceUrl + requestString);
        loadData(requestStringF, new DataLoadCallback() {

            @Override
            public void onLoad(InputStream data, File localStorageFile, Date lastModifiedDate, boolean isNewlyLoaded) {
                try {
                    ContentItem o = (ContentItem) getParsedObject(requestStringF, data, lastModifiedDate);
                    ContentItem contentItem;
                    if (o != null) {
                        contentItem = o;
                        contentItemReloadedCallback.xmlResourceLoaded(contentItem);
                    } else {
                        contentItem = parseDocument(requestStringF, data, ContentItem.FACTORY);
                        contentItemReloadedCallback.xmlResourceLoaded(contentItem);
                    }
                } finally {
                    Utils.safeClose(data);
                }
            }

            @Override
            public void inaccessible() {
                contentItemReloadedCallback.xmlResourceLoaded(null);
            }

            @Override
            public void finish() {
                // no implementation
            }
        }, false, null);
    }

    /**
     * Loads a map item through loadData and parses it the same way as content items; the callback
     * can fire for the cached copy and again for the fresh one.
     */
    public void getMapItem(String instanceId, final String mapId, final XmlResourceLoadedCallback<MapItem> mapItemReloadedCallback) throws Exception {
        if (instanceId == null && !isOffline()) {
            return;
        }

        if (App.isSandboxApp) {
            serviceUrl = App.serviceURL;
            appDatasource = App.datasource;
            changeSetID = App.changeSetID;
            supportedContentTypes = App.supportedContentTypes;
            appKey = App.appKey;
        }

        String requestString = "Map/" + mapId + "?hash=" + instanceId + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";

        if (isOffline()) {
            saveOfflineStats(requestString);
        }

        final String requestStringF = extendRequest(serviceUrl + requestString);
        loadData(requestStringF, new DataLoadCallback() {

            @Override
            public void onLoad(InputStream data, File localStorageFile, Date lastModifiedDate, boolean isNewlyLoaded) {
                try {
                    MapItem o = (MapItem) getParsedObject(requestStringF, data, lastModifiedDate);
                    MapItem mapItem;
                    if (o != null) {
                        mapItem = o;
                        mapItemReloadedCallback.xmlResourceLoaded(mapItem);
                    } else {
                        mapItem = parseDocument(requestStringF, data, MapItem.FACTORY);
                        mapItemReloadedCallback.xmlResourceLoaded(mapItem);
                    }
                } finally {
                    Utils.safeClose(data);
                }
            }

            @Override
            public void inaccessible() {
                mapItemReloadedCallback.xmlResourceLoaded(null);
            }

            @Override
            public void finish() {
                // no implementation
            }
        }, false, null);
    }

    /**
     * Sends the rating as a GET and reads only the status code, blocking the calling thread with
     * default timeouts. Any I/O error, not only an unknown host, opens an offline window.
     */
    public void rate(String instanceId, String contentId, Integer rating) throws Exception {
        if (instanceId == null && !isOffline()) {
            return;
        }

        if (App.isSandboxApp) {
            serviceUrl = App.serviceURL;
            appDatasource = App.datasource;
            changeSetID = App.changeSetID;
            supportedContentTypes = App.supportedContentTypes;
            appKey = App.appKey;
        }

        // A null or empty content id sends nothing.
        if (contentId == null || contentId.equals("")) {
            return;
        }

        String requestString = "Content/" + contentId + "/AddRating/" + rating + "?hash=" + instanceId;

        if (isOffline()) {
            saveOfflineStats(requestString);
        }

        String requestStringF = extendRequest(serviceUrl + requestString);

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(requestStringF);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", App.getUserAgent());
            urlConnection.setRequestProperty("x-bally-useragent", App.getUserAgent());
            String language = Locale.getDefault().getLanguage();
            urlConnection.setRequestProperty("Accept-Language", language);
            // Reading the status is what sends the request.
            urlConnection.getResponseCode();
        } catch (IOException e) {
            Log.d(TAG, "network unreachable");
            lastOfflineTime = new Date();
            networkUnreachable = true;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * POSTs the token as a UTF-8 body and returns the text of the first <string> element of the
     * response. It returns an empty string when there is no instance id and the network is
     * reachable, and null when offline or on an unknown host; other I/O errors propagate.
     */
    public String getShortURL(String tocken, String instanceId) throws Exception {
        if (instanceId == null && !isOffline()) {
            return "";
        }

        if (!isOffline()) {
            try {
                String url = serviceUrl + "Short/Url?hash=" + instanceId;
                URL urlObject = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15 * 1000);
                conn.setReadTimeout(15 * 1000);
                conn.setDoOutput(true);
                if (tocken != null) {
                    byte[] outputInBytes = tocken.getBytes("UTF8");
                    OutputStream os = conn.getOutputStream();
                    os.write(outputInBytes, 0, outputInBytes.length);
                }
                InputStream in = conn.getInputStream();
                Document doc = dataLoader.loadXmlResourceContent(in);
                String link = doc.getElementsByTagName("string").item(0).getFirstChild().getNodeValue();
                in.close();
                networkUnreachable = false;
                return link;
            } catch (UnknownHostException e) {
                Log.d(TAG, "network unreachable");
                lastOfflineTime = new Date();
                networkUnreachable = true;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Reports an action on a background thread and ignores the response; null content or group ids
     * are sent as empty values, but diff must be non-null, because URLEncoder.encode throws on
     * null.
     */
    public void notifyDfmp(String instanceId, String contentId, String groupId, String diff) {
        if (instanceId == null && !isOffline()) {
            return;
        }

        if (App.isSandboxApp) {
            serviceUrl = App.serviceURL;
            appDatasource = App.datasource;
            changeSetID = App.changeSetID;
            supportedContentTypes = App.supportedContentTypes;
            appKey = App.appKey;
        }

        String requestString = "Content/AddAction?hash=" + instanceId + "&cid=" + (contentId == null ? "" : contentId)
                + "&gid=" + (groupId == null ? "" : groupId)
                + "&dfmp=" + URLEncoder.encode(diff)
                + "&df=" + App.getDeviceFeatures().getMask()
                + "&px=";

        if (isOffline()) {
            saveOfflineStats(requestString);
        }

        final String requestStringF = extendRequest(serviceUrl + requestString);
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(requestStringF);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", App.getUserAgent());
                    urlConnection.setRequestProperty("x-bally-useragent", App.getUserAgent());
                    String language = Locale.getDefault().getLanguage();
                    urlConnection.setRequestProperty("Accept-Language", language);
                    urlConnection.getResponseCode();
                } catch (IOException e) {
                    Log.d(TAG, "network unreachable");
                    lastOfflineTime = new Date();
                    networkUnreachable = true;
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
        }.start();
    }

    /**
     * Sends push tags on a background thread with no instance id check; tagsString is appended to
     * the query as it is, so it must already be encoded query text such as "a=1&b=2".
     */
    public void sendPushTags(String tagsString, String instanceId) {
        if (App.isSandboxApp) {
            serviceUrl = App.serviceURL;
            appDatasource = App.datasource;
            changeSetID = App.changeSetID;
            supportedContentTypes = App.supportedContentTypes;
            appKey = App.appKey;
        }

        String requestString = "Push/ChangeTags?i=" + instanceId + "&" + tagsString;

        if (isOffline()) {
            saveOfflineStats(requestString);
        }

        final String requestStringF = extendRequest(serviceUrl + requestString);

        new Thread() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(requestStringF);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", App.getUserAgent());
                    urlConnection.setRequestProperty("x-bally-useragent", App.getUserAgent());
                    String language = Locale.getDefault().getLanguage();
                    urlConnection.setRequestProperty("Accept-Language", language);
                    urlConnection.getResponseCode();
                } catch (IOException e) {
                    Log.d(TAG, "network unreachable");
                    lastOfflineTime = new Date();
                    networkUnreachable = true;
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
        }.start();
    }

    /**
     * Each call starts a thread that starts another thread for the network fetch, so callbacks
     * never run on the caller's thread. On success onLoad can fire twice: first with the cached
     * file (if any), then with the fresh copy. After that finish() is called. On a network error
     * only the cached file is delivered, and if there is no cached file inaccessible() is called.
     */
    public void loadData(String dataUrl, DataLoadCallback callback, boolean forcedLoad, String passkey) {
        // Thrown on the caller's thread, before any loader thread starts.
        if ((dataUrl == null) || (dataUrl.length() == 0)) {
            throw new IllegalArgumentException("empty url - programm error");
        }

        new Thread() {
            @Override
            public void run() {
                String urlInStrFormat = dataUrl;

                // The inner task opens the connection and calls onFinish with the response body,
                // or onError on any I/O error, including HTTP error statuses.
                new Thread(new GetInputStreamTask(urlInStrFormat, new GetInputStreamTask.Callback() {
                    @Override
                    public void onFinish(InputStream result) {
                        String filePath;

                        if (dataUrl.startsWith(serviceUrl)) {
                            filePath = Utils.convertUrlToFilePath(dataUrl);
                        } else {
                            filePath = dataUrl.replaceAll("[\\?\\&]", "_");
                        }

                        File file = Utils.cacheFileToLocalStorage(context, filePath);

                        // load from server
                        InputStream remoteStream = result;

                        // load from device
                        InputStream localStream = null;

                        try {
                            localStream = new BufferedInputStream(new FileInputStream(file));
                            try {
                                // The cached copy is dated by the file's modification time and
                                // marked not newly loaded; the stream is closed as soon as onLoad
                                // returns, so the callback must read it before returning.
                                callback.onLoad(localStream, Utils.cacheFileToLocalStorage(context, filePath), new Date(file.lastModified()), false);
                            } finally {
                                Utils.safeClose(localStream);
                            }
                        } catch (FileNotFoundException e) {
                            Log.i(TAG, "Resource Not Stored Locally, Attempting Remote Retrieval: " + dataUrl);
                        } catch (IOException e) {
                            Log.w(TAG, file.getName() + "INPUT ERROR:  " + dataUrl + "  " + e.getMessage());
                        }

                        // On a failed copy the old cache file is left as it was, and the error
                        // path below delivers it again, so the cached copy can reach the callback
                        // twice.
                        InputStream stream = loadAndCacheData(file, remoteStream);
                        if (stream == null) {
                            onError(new IOException("incomplete response: " + dataUrl));
                            return;
                        }
                        // Fresh data is dated now and marked newly loaded; finish() comes only
                        // after this delivery.
                        callback.onLoad(stream, Utils.cacheFileToLocalStorage(context, filePath), new Date(), true);
                        callback.finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "Connection Error: " + e.getMessage());

                        String filePath;

                        if (dataUrl.startsWith(serviceUrl)) {
                            Log.wtf(TAG, "ServiceURL - " + serviceUrl + "  , DataURL - " + dataUrl);
                            filePath = Utils.convertUrlToFilePath(dataUrl);
                        } else {
                            filePath = dataUrl.replaceAll("[\\?\\&]", "_");
                            Log.wtf(TAG, "NO ServiceURL, DataURL - " + dataUrl);
                        }

                        // Resolves the same cache file as onFinish, so the fallback reads what a
                        // successful load would have written.
                        File file = Utils.cacheFileToLocalStorage(context, filePath);
                        // Offline fallback: the cached copy is delivered with the current time as
                        // its date. With no cached copy the data is inaccessible.
                        try {
                            try (BufferedInputStream inBufferedStream = new BufferedInputStream(new FileInputStream(file), 10240)) {
                                // Marked newly loaded, so ignoreOld callers still receive the
                                // cache; the current-time date makes getParsedObject treat the
                                // parsed file as stale, and the XML is parsed again.
                                callback.onLoad(inBufferedStream, Utils.cacheFileToLocalStorage(context, filePath), new Date(), true);
                                callback.finish();
                            }
                        } catch (FileNotFoundException ex) {
                            Log.w(TAG, "ERROR: FILE NOT FOUND: " + file.getPath());
                            // With no cached copy only inaccessible() is called, without finish().
                            callback.inaccessible();
                        } catch (IOException ex) {
                            // On any other read error neither inaccessible() nor finish() is
                            // called, so the callback hears nothing more.
                            Log.w(TAG, "ERROR: Exception reading " + dataUrl + " from prebundle: " + e);
                        }
                    }
                })).start();
            }
        }.start();
    }

    /**
     * Copies the remote body into the cache file and returns a fresh stream over that file. It
     * returns null when the copy fails, after closing the remote stream and deleting the partial
     * file.
     */
    private InputStream loadAndCacheData(File localStorageFile, InputStream remoteStream) {
        try {
            // Written beside the cache file and moved over it whole, so a load of the same URL that
            // reads the cached copy meanwhile never gets it half written.
            File part = new File(localStorageFile.getPath() + "." + Thread.currentThread().getId());
            FileOutputStream outputStream = new FileOutputStream(part);
            try {
                Utils.copy(remoteStream, outputStream);
            } catch (Exception e) {
                Log.e(TAG, "loadAndCacheData Exception: " + e);
                Utils.safeClose(outputStream);
                Utils.safeClose(remoteStream);
                part.delete();
                return null;
            }
            Utils.safeClose(outputStream);
            part.renameTo(localStorageFile);
            BufferedInputStream localStream = new BufferedInputStream(new FileInputStream(localStorageFile), 10240);
            Utils.safeClose(remoteStream);
            return localStream;
        } catch (IOException e) {
            // If the part file cannot be created, the remote stream is returned unread, and the
            // caller gets the body without it being cached.
            return remoteStream;
        }
    }

    /**
     * Appends all stored passkeys as one comma-separated, URL-encoded "pk" parameter, then the
     * last known coordinates as lat and lng. The separator is "&" when the URL already contains
     * "?", otherwise "?". For example, keys "a b" and "c" add "&pk=a+b,c".
     */
    private String extendRequest(String requstString) {
        StringBuilder sb = new StringBuilder(requstString);
        List<Passkey> passkeys = PasskeysManager.getInstance().getAllPasskeys();
        if (!passkeys.isEmpty()) {
            sb.append(sb.indexOf("?") > 0 ? "&" : "?");
            sb.append("pk=");
            for (Passkey passkey : passkeys) {
                sb.append(URLEncoder.encode(passkey.getKey())).append(",");
            }
            // Drops the comma left after the last key.
            sb.setLength(sb.length() - 1);
        }
        if (lastKnownLocation != null) {
            sb.append(sb.indexOf("?") > 0 ? "&lat=" : "?lat=");
            sb.append(lastKnownLocation.getLatitude());
            sb.append("&lng=");
            sb.append(lastKnownLocation.getLongitude());
        }
        return sb.toString();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastKnownLocation = location;
    }

    /**
     * The remaining listener callbacks are required by the interface and do nothing.
     */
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
     * Runnable that opens an HTTP connection with 5-second connect and read limits and passes the
     * body stream to onFinish, or the IOException to onError; the callback owns the stream and
     * must close it.
     */
    private static class GetInputStreamTask implements Runnable {
        private final String resourceName;
        private final Callback callback;

        GetInputStreamTask(String resourceName, Callback callback) {
            this.resourceName = resourceName;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                URL url = new URL(resourceName);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(5 * 1000);
                callback.onFinish(conn.getInputStream());
            } catch (IOException e) {
                callback.onError(e);
            }
        }

        interface Callback {
            void onFinish(InputStream result);

            void onError(Throwable e);
        }
    }

    /**
     * Formats the default time zone's current offset as a sign followed by HHMM: +5:30 is 19800000
     * ms, which gives "+05:30" and then "+0530"; -3:30 gives "-0330", because each part uses its
     * absolute value.
     */
    private static String getCurrentTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        String offset = String.format(Locale.getDefault(), "%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
        offset = offset.replaceAll(":", "");
        return offset;
    }

    /**
     * Records the request, with a "/Date(<millis><offset>)/" timestamp such as
     * "/Date(<millis>+0200)/", in the shared array and rewrites the whole stats file; it does
     * nothing when offline stats are off.
     */
    private void saveOfflineStats(String requestString) {

        if (!isOfflineStatsEnabled) {
            return;
        }

        String statsJSONString = (String) loadObjectFromFile(OFFLINE_STATS_ARRAY);

        try {
            JSONObject obj = new JSONObject();
            obj.put("date", "/Date(" + (new Date()).getTime() + getCurrentTimezoneOffset() + ")/");
            obj.put("req", requestString);
            // The record is added to the static array, so every instance's next post includes it.
            statsJSONArray.add(obj);

            //Save App Stats to file
            saveObjectInFile(statsJSONArray.toJSONString(), OFFLINE_STATS_ARRAY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a fixed list of two beacon configurations built in code, with no request; both share
     * one UUID and one map position and differ in major, minor, name and message.
     */
    public ArrayList<BeaconConfiguration> getBeaconsInfo() {

        ArrayList<BeaconConfiguration> beaconsinfoList = new ArrayList<>();

        BeaconConfiguration beacon1 = new BeaconConfiguration();
        beacon1.setUuid("B9407F30-F5F8-466E-AFF9-25556B57FE6D");
        beacon1.setMajor(59936);
        beacon1.setMinor(22446);
        beacon1.setName("Beacon 1");
        beacon1.setDescription("");
        beacon1.setBeaconType("");
        beacon1.setLattitude("0");
        beacon1.setLongitude("0");
        beacon1.setMapCoordinateX(216);
        beacon1.setMapCoordinateY(305);
        beacon1.setCid("You are close to beacon 1");

        beaconsinfoList.add(beacon1);


        BeaconConfiguration beacon2 = new BeaconConfiguration();
        beacon2.setUuid("B9407F30-F5F8-466E-AFF9-25556B57FE6D");
        beacon2.setMajor(32164);
        beacon2.setMinor(58315);
        beacon2.setName("Beacon 2");
        beacon2.setDescription("");
        beacon2.setBeaconType("");
        beacon2.setLattitude("0");
        beacon2.setLongitude("0");
        beacon2.setMapCoordinateX(216);
        beacon2.setMapCoordinateY(305);
        beacon2.setCid("You are close to beacon 2");

        beaconsinfoList.add(beacon2);

        return beaconsinfoList;
    }

    /**
     * Reports a region entry or exit, synchronously and only while online. "In" clears the exit
     * time and "Out" clears the entry time; any other state sends both times. Values are appended
     * without encoding, the regionId query value is sent empty, and an unknown host is only
     * logged, without opening an offline window.
     */
    public void monitorPlayerRegion(String regionId, String instanceId, String timeIn, String timeOut, String beaconLatitude, String beaconLongitude, String beaconRadius, String playerLatitude, String playerLongitude, String state) throws Exception {

        if (state.equals("In")) {
            timeOut = "";
        } else if (state.equals("Out")) {
            timeIn = "";
        }

        String requestString = "Player/MonitorPlayerRegion/" + regionId + "?i=" + instanceId + "&devType=" + "Android" + "&playerInOutStatus=" + state + "&regionId=" + "" + "&inRegionDate=" + timeIn + "&outRegionDate=" + timeOut + "&latitude=" + beaconLatitude + "&longitude=" + beaconLongitude + "&radius=" + beaconRadius + "&playerLatitude=" + playerLatitude + "&playerLongitude=" + playerLongitude;

        if (!isOffline()) {
            try {

                String endPointString = serviceUrl + requestString;
                URL endPointURL = new URL(endPointString);
                URLConnection connection = endPointURL.openConnection();
                connection.setRequestProperty("User-Agent", App.getUserAgent());
                connection.setRequestProperty("x-bally-useragent", App.getUserAgent());
                InputStream in = connection.getInputStream();
                in.close();
                networkUnreachable = false;

            } catch (UnknownHostException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Loads the beacon configuration through loadData and parses the XML on every delivery without
     * checking the parsed-object cache; the callback can fire for the cached copy and again for
     * the fresh one.
     */
    public void fetchBeacons(String instanceId, String hash, final XmlResourceLoadedCallback<Beacons> beaconsReloadedCallback) throws Exception {
        String requestString = "IndoorGeofencing/Configuration?i=" + instanceId + "&hash=" + hash;

        if (isOffline()) {
            saveOfflineStats(requestString);
        }

        final String requestStringF = extendRequest(serviceUrl + requestString);
        loadData(requestStringF, new DataLoadCallback() {

            @Override
            public void onLoad(InputStream data, File localStorageFile, Date lastModifiedDate, boolean isNewlyLoaded) {
                try {
                    Beacons beacons = parseDocument(requestStringF, data, Beacons.FACTORY);
                    beaconsReloadedCallback.xmlResourceLoaded(beacons);
                } finally {
                    Utils.safeClose(data);
                }
            }

            @Override
            public void inaccessible() {
                beaconsReloadedCallback.xmlResourceLoaded(null);
            }

            @Override
            public void finish() {
                // no implementation
            }
        }, true, null);
    }

    /**
     * Queues a Volley request carrying the user-agent, custom user-agent and language headers,
     * then blocks up to REQUEST_TIMEOUT seconds for the body stream. On interruption, failure or
     * timeout it calls errorListener and returns null.
     */
    private InputStream runInputStreamRequest(int method, String url, Response.ErrorListener errorListener) {
        RequestFuture<InputStream> future = RequestFuture.newFuture();
        InputStreamRequest request = new InputStreamRequest(method, url, future, future) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", App.getUserAgent());
                headers.put("x-bally-useragent", App.getUserAgent());
                String language = Locale.getDefault().getLanguage();
                headers.put("Accept-Language", language);

                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(REQUEST_TIMEOUT), REQUEST_RETRIES, REQUEST_MULTIPLIER));
        VolleyService.getInstance(context).getRequestQueue().add(request);
        try {
            return future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e("getInstanceID Request", "get InstanceID api call interrupted.", e);
            errorListener.onErrorResponse(new VolleyError(e));
            // Restores the interrupt flag that the interrupted wait cleared, so the calling thread
            // can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Log.e("getInstanceID Request", "get InstanceID api call failed.", e);
            errorListener.onErrorResponse(new VolleyError(e));
        } catch (TimeoutException e) {
            Log.e("getInstanceID Request", "get InstanceID api call timed out.", e);
            errorListener.onErrorResponse(new VolleyError(e));
        }
        return null;
    }

}
