/*
 * Tracks whether the server is reachable and keeps a record of requests made while offline, then
 * posts that record to the analytics endpoint once the network is back. Callers report each
 * request outcome through fail() and success(). isOffline() reads that state and, after a
 * ten-second back-off, reports online again and tries sendOfflineStats(). Records are kept in
 * memory in statsJSONArray and mirrored to a file through FileManager: saveOfflineStats appends to
 * it and sendOfflineStats clears it after a successful post. All of this does nothing unless the
 * isOfflineStatsEnabled string resource parses as true.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.StringResourceCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;

public class NetworkMonitor {
    private static final String TAG = NetworkMonitor.class.getSimpleName();
    private static final String OFFLINE_STATS_ARRAY = "offlineStatsArray";
    /**
     * Back-off window after fail() during which isOffline() keeps reporting offline without
     * checking again.
     */
    private static final long CHECK_OFFLINE_TIMEOUT_MS = 10000;

    /**
     * Held softly, so the instance can be reclaimed under memory pressure; getInstance() then
     * builds a new one, and its constructor empties the stored stats file again.
     */
    private static SoftReference<NetworkMonitor> instanceRef;
    private Context appContext;
    private boolean isOfflineStatsEnabled;
    private boolean networkUnreachable;
    /**
     * Set by fail() and cleared by isOffline() once the back-off has passed; null means no failure
     * is pending.
     */
    private Date lastOfflineTime;
    /**
     * In-memory list of offline request records; this, not the file copy, is what
     * sendOfflineStats() posts.
     */
    private JSONArray statsJSONArray;

    public static NetworkMonitor getInstance() {
        if (instanceRef == null || instanceRef.get() == null) {
            instanceRef = new SoftReference<>(new NetworkMonitor(App.getAppContext()));
        }

        return instanceRef.get();
    }

    public NetworkMonitor(Context context) {
        appContext = context;
        networkUnreachable = false;
        lastOfflineTime = null;
        // Any string other than "true" (case ignored) disables offline stats.
        isOfflineStatsEnabled = Boolean.parseBoolean(context.getString(R.string.isOfflineStatsEnabled));
        statsJSONArray = new JSONArray();

        // must reset the stats in a new session
        if(isOfflineStatsEnabled)
            FileManager.getInstance().saveObjectInFile(statsJSONArray.toJSONString(), OFFLINE_STATS_ARRAY);
    }

    public boolean isOfflineStatsEnabled() {
        return isOfflineStatsEnabled;
    }

    public boolean isNetworkUnreachable() {
        return networkUnreachable;
    }

    /**
     * Starts the back-off window and flags the network unreachable; sendOfflineStats() stays
     * blocked until success() clears the flag.
     */
    public void fail() {
        lastOfflineTime = new Date();
        networkUnreachable = true;
    }

    public void success() {
        networkUnreachable = false;
    }

    public boolean isOffline() {
        // Forced cache-only mode always counts as offline
        if(ApplicationConfiguration.isForceCacheOnlyMode) {
            // Setting the flag here also keeps sendOfflineStats() from posting while forced
            // cache-only mode is on.
            networkUnreachable = true;
            return true;
        }

        // If no offline time value is set, try to send any cached offline stats if there are any
        // and report being online
        if(lastOfflineTime == null) {
            sendOfflineStats();
            return false;
        }

        // If enough time has lapsed, try to service the request; if the request fails then
        // it will set another last offline time value
        if(System.currentTimeMillis() - lastOfflineTime.getTime() > CHECK_OFFLINE_TIMEOUT_MS) {
            // Example: fail() at time t, then a call at t+4s returns true; a call at t+11s clears
            // the timestamp, attempts a send and returns false, even though networkUnreachable may
            // still be true.
            lastOfflineTime = null;
            sendOfflineStats();
            return false;
        }

        return true;
    }

    /**
     * Appends one record for relativeURL once the stats file has loaded asynchronously, then
     * rewrites the whole file from the in-memory array.
     */
    public void saveOfflineStats(final String relativeURL) {
        if(!isOfflineStatsEnabled)
            return;

        final FileManager fileManager = FileManager.getInstance();

        fileManager.loadObjectFromFileAsync(OFFLINE_STATS_ARRAY, new AsyncTasks.PostExecutor<Object>() {
            @Override
            public void onPostExecute(Object result) {
                try {
                    String offlineObjects = (String) result;
                    TimeZone tz = TimeZone.getDefault();
                    Calendar calendar = GregorianCalendar.getInstance(tz);
                    int offsetInMillis = tz.getOffset(calendar.getTimeInMillis());
                    // Builds a +HHMM or -HHMM suffix: 19800000 ms gives 5 hours and 330 % 60 = 30
                    // minutes, so "05:30", then "+05:30", then "+0530"; -18000000 ms gives
                    // "-0500".
                    String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
                    offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
                    offset = offset.replaceAll(":", "");

                    JSONObject box = new JSONObject();
                    // Produces a value shaped like /Date(<epoch millis>+0530)/.
                    box.put("date", "/Date(" + (new Date().getTime()) + offset + ")/");
                    box.put("req", relativeURL);

                    statsJSONArray.add(box);
                    fileManager.saveObjectInFile(statsJSONArray.toJSONString(), OFFLINE_STATS_ARRAY);
                } catch (JSONException e) {
                    Log.v(TAG, "Somehow got json error when saving offline stats...", e);
                }
            }
        });
    }

    public void sendOfflineStats() {
        // After fail(), nothing is sent until success() resets networkUnreachable, even once
        // isOffline() reports online again.
        if(!isOfflineStatsEnabled || networkUnreachable || statsJSONArray.isEmpty())
            return;

        FileManager fileManager = FileManager.getInstance();
        // The file copy is only checked for being non-empty; the request body comes from
        // statsJSONArray.
        String offlineObjects = (String) fileManager.loadObjectFromFile(OFFLINE_STATS_ARRAY);

        if (offlineObjects.length() > 0) {
            HttpURLConnection connection = null;
            OutputStream out = null;
            InputStream in = null;
            try {
                // Removes "/ContentService" and appends the API path with no separator, so the
                // remaining URL must end with a slash for the path to join correctly.
                String serverUrl = StringResourceCache.get(appContext, R.string.service_url).replaceAll("/ContentService", "");
                serverUrl += "OfflineApi/PostClientAnalytics";

                URL url = new URL(serverUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", App.getUserAgent());
                connection.setRequestProperty("x-bally-useragent", App.getUserAgent());
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);

                String json = statsJSONArray.toJSONString();
                // Unquotes the two keys, so [{"req":"/x",...}] is sent as [{req:"/x",...}].
                json = json.replaceAll("\"req\"", "req");
                json = json.replaceAll("\"date\"", "date");

                // Placeholders for values that are missing while offline
                json = json.replaceAll("i=null", "i=OFFLINE_INSTANCE_ID_NEEDED");
                json = json.replaceAll("hash=null", "hash=OFFLINE_SESSION_HERE");

                out = connection.getOutputStream();
                // Sends the body as UTF-8 bytes; closing the stream completes the request body
                // before the response is read.
                out.write(json.getBytes("UTF8"), 0, json.getBytes("UTF8").length);
                out.close();

                in = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(in);
                StringBuilder data = new StringBuilder();
                BufferedReader reader = new BufferedReader(isr);

                String line = reader.readLine();
                while (line != null) {
                    data.append(line);
                    line = reader.readLine();
                }

                // The response body becomes the versioned instance id only when none is stored yet
                // and the status is 200.
                if(AppSharedPreferences.Macroview.getVersionedInstanceId() == null && connection.getResponseCode() == 200) {
                    AppSharedPreferences.Macroview.setVersionedInstanceId(data.toString());
                    BaseAppHelper.offlineStatsComplete = true;
                }

                in.close();
                // Reached only when the post and the read did not throw; any exception leaves both
                // the array and the file intact for a later attempt.
                statsJSONArray.clear();
                
                fileManager.saveObjectInFile("", OFFLINE_STATS_ARRAY); // Clear the saved offline stats after sending them
                networkUnreachable = false;
            } catch (UnknownHostException e) {
                Log.d(TAG, "network unreachable");
                fail();
            } catch (UnsupportedEncodingException e) {
                // Encoding
                Log.d(TAG, "Unsupported Encoding" + e.getMessage());
            } catch (MalformedURLException e) {
                // Bad URL
                Log.e(TAG, "Unable to Process URL" + e.getMessage());
            } catch (IOException e) {
                // IO Error
                Log.e(TAG, "Unable to Read Data" + e.getMessage());
            } finally {
                // Runs on every path, including after an exception, so an opened connection is
                // always disconnected.
                Utils.safeClose(out);
                Utils.safeClose(in);
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    public void ping(String url) throws Exception {
        // isOffline() may itself start a stats upload before the ping is queued; while offline the
        // ping is dropped, not deferred.
        if (!isOffline()) {
            VolleyService.SimpleGetRequest request = new VolleyService.SimpleGetRequest(url);
            VolleyService.getInstance(appContext).addToRequestQueue(request);
        }
    }
}
