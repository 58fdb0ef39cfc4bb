/*
 * Groups typed getters and setters over several named SharedPreferences files, one nested class
 * per file, all reading through a shared static context. init must run before any access. It
 * stores the context, seeds the last version to 1 when unset and opens the package-named file that
 * holds the token. Each nested class keeps a Preferences handle that holds only the file name and
 * mode, and every write goes through Preferences.save.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.talreria.core.Utils;

import java.util.Date;

public class AppSharedPreferences {

    /**
     * Stores the token in a file named after the app package. prefs stays null, so every call here
     * fails until init(String) runs, which the outer init does.
     */
    public static class Package {

        private static String TOKEN = "mc_token";

        private static Preferences prefs;

        public static void init( String pkg ) {
            prefs = new Preferences( pkg, Context.MODE_PRIVATE );
        }

        public static String getToken() {
            // Returns null when no token has been saved.
            return prefs.get().getString(TOKEN, null);
        }

        public static void setToken(String token) {
            Preferences.save(prefs.editor().putString(TOKEN, token));
        }
    }


    /**
     * Backing store of the rating prompt: a don't-show-again flag and two counters, read with
     * defaults of false and 0 when absent.
     */
    public static class AppRating {
        private static final String DONT_SHOW_AGAIN = "dont_show_again";
        private static final String SESSION_COUNTER = "session_counter";
        private static final String CONTENT_COUNTER = "content_counter";

        private static Preferences prefs = new Preferences( "appRater", Context.MODE_PRIVATE );

        public static boolean isDontShowAgain() {
            return prefs.get().getBoolean(DONT_SHOW_AGAIN, false);
        }
        public static void setDontShowAgain() {
            // Never cleared in this class; once true, AppRater's entry points return early.
            Preferences.save(prefs.editor().putBoolean(DONT_SHOW_AGAIN, true));
        }

        public static long getSessionCounter() {
            return prefs.get().getLong(SESSION_COUNTER, 0);
        }
        /**
         * Reads, adds one and saves: a stored 2 becomes 3, which is written and returned, and a
         * first call returns 1.
         */
        public static long incrementSessionCounter() {
            long counter = prefs.get().getLong(SESSION_COUNTER, 0) + 1;
            Preferences.save(prefs.editor().putLong(SESSION_COUNTER, counter));
            return counter;
        }
        /**
         * Writes 0 rather than removing the key, which reads the same through the default.
         */
        public static void resetSessionCounter() {
            Preferences.save(prefs.editor().putLong(SESSION_COUNTER, 0));
        }

        public static long getContentCounter() {
            return prefs.get().getLong(CONTENT_COUNTER, 0);
        }
        /**
         * Called from AppRater.viewContent, which compares the returned value against the content
         * trigger.
         */
        public static long incrementContentCounter() {
            long counter = prefs.get().getLong(CONTENT_COUNTER, 0) + 1;
            Preferences.save(prefs.editor().putLong(CONTENT_COUNTER, counter));
            return counter;
        }
        public static void resetContentCounter() {
            Preferences.save(prefs.editor().putLong(CONTENT_COUNTER, 0));
        }

    }

    /**
     * Stores the last version number, a send-location switch and three map display switches.
     */
    public static class DeepField {
        private static final String LAST_VERSION = "lastVersion";
        private static final String SEND_LOCATION_PREF = "sendLocation";
        private static final String FILES_DELETED = "fileDeleted";
        private static final String SATELLITE_PREF = "mapMode";
        private static final String TRAFFIC_PREF = "traffic";
        private static final String STREET_VIEW_PREF = "streetView";
        private static final String MAP_MODE_INITIALISED_PREF = "mapModeInitialised";

        private static Preferences prefs = new Preferences( "DEEP_FIELD", Context.MODE_PRIVATE );

        public static int getLastVersion() {
            return prefs.get().getInt(LAST_VERSION, 0);
        }
        /**
         * init writes 1 here when the stored value is 0.
         */
        public static void setLastVersion(int lastVersion) {
            Preferences.save(prefs.editor().putInt(LAST_VERSION, lastVersion));
        }

        public static boolean isSendLocation() {
            return prefs.get().getBoolean(SEND_LOCATION_PREF, false);
        }
        public static void setSendLocation(boolean sendLocation) {
            Preferences.save(prefs.editor().putBoolean(SEND_LOCATION_PREF, sendLocation));
        }

        /**
         * Saves the three switches and the initialised marker in one editor, so they are written
         * together.
         */
        public static void setMapMode( boolean mapMode, boolean streetView, boolean traffic) {
            SharedPreferences.Editor editor = prefs.editor();
            editor.putBoolean(SATELLITE_PREF, mapMode);
            editor.putBoolean(TRAFFIC_PREF, traffic);
            editor.putBoolean(STREET_VIEW_PREF, streetView);
            editor.putBoolean(MAP_MODE_INITIALISED_PREF, true);

            Preferences.save(editor);
        }

        /**
         * Returns null until setMapMode has run once. Otherwise index 0 holds the first setMapMode
         * argument, index 1 street view and index 2 traffic, which matches that method's parameter
         * order.
         */
        public static boolean[] getMapMode() {
            if( !prefs.get().getBoolean(MAP_MODE_INITIALISED_PREF, false) ) {
                return null;
            }

            boolean[] mapModes = new boolean[3];
            // the stored value may not be a boolean; treat that as enabled
            try {
                mapModes[0] = prefs.get().getBoolean(SATELLITE_PREF, false);
            } catch(ClassCastException cce) {
                mapModes[0] = true;
            }
            mapModes[1] = prefs.get().getBoolean(STREET_VIEW_PREF, false);
            mapModes[2] = prefs.get().getBoolean(TRAFFIC_PREF, false);

            return mapModes;
        }
    }

    /**
     * Holds assorted app state in the macroview file: ids, counters, install time, tokens, keys,
     * cookies, cached HTML, and per-content viewed flags and timestamps. Each getter's default is
     * null, an empty string, 0 or false, as written in its call.
     */
    public static class Macroview {
        private static final String PREF_CHANGE_SET = "change_set";
        private static final String PREF_API_URL = "api_url";
        private static final String PREF_APP_KEYS = "app_keys";
        private static final String PREF_COOKIES = "cookies";
        private static final String PREF_UA_APP_KEY = "ua_app_key";
        private static final String PREF_UA_APP_SECRET = "ua_app_secret";
        private static final String PREF_SCT = "sct";
        private static final String IS_PUSH_ENABLED = "isPushEnabled";
        private static final String SESSION_ID = "session_id";
        private static final String INSTANCE_ID_PREF = "instanceId";
        private static final String FIRST_TIME = "first_time_app_open";
        private static final String APP_RATED = "app_rated";
        private static final String AUTH_TOKEN = "auth_token";
        private static final String AUTH_TOKEN_SECRET = "auth_token_secret";
        private static final String LOYALTY_TOKEN = "PlayerPortalToken";
        private static final String APP_VISITED = "app_visited";
        private static final String CONTENT_VISITED = "content_visited";
        private static final String APP_INSTALL_TIMESTAMP = "app_install_time";
        /**
         * The key has Utils.appVersion() appended, so a change in that value makes
         * getVersionedInstanceId return null until the new key is set.
         */
        private static final String INSTANCE_ID_VERSION = INSTANCE_ID_PREF + Utils.appVersion();
        private static final String PREF_HTML_STRING = "htmlString";

        private static final String CARD_ID = "cardId";
        private static final String CONTENT_ID_TIME = "_time";


        private static Preferences prefs = new Preferences("macroview", Context.MODE_PRIVATE);

        public static String getInstanceId() {
            return prefs.get().getString(INSTANCE_ID_PREF, null);
        }
        public static void setInstanceId(String instanceId) {
            Preferences.save(prefs.editor().putString(INSTANCE_ID_PREF, instanceId));
        }

        public static String getVersionedInstanceId() {
            return prefs.get().getString(INSTANCE_ID_VERSION, null);
        }
        public static void setVersionedInstanceId(String versionedInstanceId) {
            Preferences.save(prefs.editor().putString(INSTANCE_ID_VERSION, versionedInstanceId));
        }

        public static String getSessionId() {
            return prefs.get().getString(SESSION_ID, null);
        }
        public static void setSessionId(String sessionId) {
            Preferences.save(prefs.editor().putString(SESSION_ID, sessionId));
        }



        public static long getInstallTime() {
            return prefs.get().getLong(APP_INSTALL_TIMESTAMP, 0L);
        }
        /**
         * Records the current time only when no install time is stored yet, so later calls keep
         * the first value; the long overload below overwrites it every time.
         */
        public static void setInstallTime() {
            if(prefs.get().getLong(APP_INSTALL_TIMESTAMP, 0L) == 0L)
                Preferences.save(prefs.editor().putLong(APP_INSTALL_TIMESTAMP, new Date().getTime()));
        }
        public static void setInstallTime(long timestamp) {
            Preferences.save(prefs.editor().putLong(APP_INSTALL_TIMESTAMP, timestamp));
        }

        public static int getContentVisitCount() {
            return prefs.get().getInt(CONTENT_VISITED, 0);
        }
        /**
         * Uses the same read, add one and save steps as the rating counters, but keeps the count
         * as an int under its own key.
         */
        public static int incrementContentVisitCount() {
            int counter = prefs.get().getInt(CONTENT_VISITED, 0) + 1;
            Preferences.save(prefs.editor().putInt(CONTENT_VISITED, counter));
            return counter;
        }
        /**
         * Returns the count after adding one; a first call returns 1.
         */
        public static int incrementAppVisitCount() {
            int counter = prefs.get().getInt(APP_VISITED, 0) + 1;
            Preferences.save(prefs.editor().putInt(APP_VISITED, counter));
            return counter;
        }

        public static long getContentIdTime(String contentId) {
            // Returns 0 if no time was recorded for this content id. The key is not the bare id,
            // which setContentIdViewed holds as a string.
            return prefs.get().getLong(contentId + CONTENT_ID_TIME, 0L);
        }
        public static void updateContentIdTime(String contentId) {
            // Stamps the current time under the content id plus the _time suffix, overwriting any
            // earlier stamp.
            Preferences.save(prefs.editor().putLong(contentId + CONTENT_ID_TIME, System.currentTimeMillis()));
        }
        public static boolean isFirstAppOpen() {
            // Defaults to true, so a fresh install reads as a first open until setFirstAppOpen
            // stores false.
            return prefs.get().getBoolean(FIRST_TIME, true);
        }
        public static void setFirstAppOpen() {
            Preferences.save(prefs.editor().putBoolean(FIRST_TIME, false));
        }

        public static boolean isAppRated() {
            return prefs.get().getBoolean(APP_RATED, false);
        }
        public static void setAppRated() {
            Preferences.save(prefs.editor().putBoolean(APP_RATED, true));
        }

        public static String getLoyaltyToken() {
            return prefs.get().getString(LOYALTY_TOKEN, null);
        }
        public static void setLoyaltyToken(String token) {
            Preferences.save(prefs.editor().putString(LOYALTY_TOKEN, token));
        }
        /**
         * Removes the key rather than storing an empty value, so getLoyaltyToken returns null
         * afterwards.
         */
        public static void removeLoyaltyToken(){
            Preferences.save(prefs.editor().remove(LOYALTY_TOKEN));
        }

        /**
         * Unlike the loyalty token, the two Twitter values default to an empty string when unset.
         */
        public static String getTwitterOAuthToken() {
            return prefs.get().getString(AUTH_TOKEN, "");
        }
        public static void setTwitterOAuthToken(String token) {
            Preferences.save(prefs.editor().putString(AUTH_TOKEN, token));
        }

        public static String getTwitterOAuthTokenSecret() {
            return prefs.get().getString(AUTH_TOKEN_SECRET, "");
        }
        public static void setTwitterOAuthTokenSecret(String token) {
            Preferences.save(prefs.editor().putString(AUTH_TOKEN_SECRET, token));
        }
        public static boolean isPushEnabled() {
            return prefs.get().getBoolean(IS_PUSH_ENABLED, false);
        }

        public static void setPushEnabled(boolean enabled){
            Preferences.save(prefs.editor().putBoolean(IS_PUSH_ENABLED, enabled));

        }

        public static String getAppKeys() {
            return prefs.get().getString(PREF_APP_KEYS, "");
        }
        public static void setAppKeys(String appKeys){
            Preferences.save(prefs.editor().putString(PREF_APP_KEYS, appKeys));
        }

        public static String getApiUrl() {
            return prefs.get().getString(PREF_API_URL, "");
        }
        public static void setApiUrl(String apiUrl){
            Preferences.save(prefs.editor().putString(PREF_API_URL, apiUrl));
        }

        public static String getChangeSet() {
            return prefs.get().getString(PREF_CHANGE_SET, "");
        }
        public static void setChangeSet(String changeSet){
            Preferences.save(prefs.editor().putString(PREF_CHANGE_SET, changeSet));
        }

        public static String getUaAppKey() {
            return prefs.get().getString(PREF_UA_APP_KEY, "");
        }
        public static void setUaAppKey(String uaAppKey){
            Preferences.save(prefs.editor().putString(PREF_UA_APP_KEY, uaAppKey));
        }

        public static String getUaAppSecret() {
            return prefs.get().getString(PREF_UA_APP_SECRET, "");
        }
        public static void setUaAppSecret(String uaAppSecret){
            Preferences.save(prefs.editor().putString(PREF_UA_APP_SECRET, uaAppSecret));
        }

        public static String getSct() {
            return prefs.get().getString(PREF_SCT, "");
        }
        public static void setSct(String sct){
            Preferences.save(prefs.editor().putString(PREF_SCT, sct));
        }

        public static boolean isContentIdViewed(String contentId){
            // Any string stored under the bare content id counts as viewed; setContentIdViewed is
            // the writer shown here.
            return ( prefs.get().getString(contentId, null) != null );
        }

        public static String getCookies() {
            return prefs.get().getString(PREF_COOKIES, "");
        }
        public static void setCookies(String cookies){
            Preferences.save(prefs.editor().putString(PREF_COOKIES, cookies));
        }

        public static String getHTMLString() {
            return prefs.get().getString(PREF_HTML_STRING, "");
        }
        public static void setHTMLString(String html){
            Preferences.save(prefs.editor().putString(PREF_HTML_STRING, html));
        }

        /**
         * The content id itself is the key, in the same file as the named keys above.
         */
        public static void setContentIdViewed(String contentId) {
            Preferences.save(prefs.editor().putString(contentId, "Viewed"));
        }

        /**
         * Returns an empty string when no card id is stored.
         */
        public static String getCardId() {
            return prefs.get().getString(CARD_ID, "");
        }
        public static void setCardId(String cardId) {
            Preferences.save(prefs.editor().putString(CARD_ID, cardId));
        }

    }

    /**
     * Per-content flags of the geofence notifications (inside a region, already notified), keyed
     * by content id.
     */
    public static class Location {
        /**
         * The key is whatever the caller passes; an unset key reads as false.
         */
        private static Preferences prefs = new Preferences( "location", Context.MODE_PRIVATE );

        public static boolean getContentIdFlag(String key) {
            return prefs.get().getBoolean(key, false);
        }
        public static void setContentIdFlag(String key, boolean flag) {
            Preferences.save(prefs.editor().putBoolean(key, flag));
        }
    }

    // store the application instance context
    private static Context context;

    /**
     * Holds only a file name and mode, and the SharedPreferences object is looked up on each get.
     * Because of this, nested classes can build their handles at class load, before init has
     * stored the context.
     */
    private static class Preferences {
        private String prefsFile;
        private int mode;

        public Preferences( String prefFile, int mode) {
            this.prefsFile = prefFile;
            this.mode = mode;
        }

        public SharedPreferences get() {
            // Access before AppSharedPreferences.init fails here with an IllegalStateException.
            if (context == null) {
                throw new IllegalStateException("Failed to initialize " + AppSharedPreferences.class.getSimpleName());
            }
            return context.getSharedPreferences(prefsFile, mode);
        }

        public SharedPreferences.Editor editor() {
            return get().edit();
        }

        public static void save(SharedPreferences.Editor editor) {
            // Up to FROYO, commit writes synchronously. Newer versions use apply, which updates
            // memory at once and writes to disk in the background.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                editor.commit();
            } else {
                editor.apply();
            }
        }
    }


    /**
     * Must run before any nested getter or setter; the context stays in a static field for the
     * life of the process.
     */
    public static void init(Context context) {
        AppSharedPreferences.context = context;

        // Initialise objects
        if (AppSharedPreferences.DeepField.getLastVersion() == 0) {
            AppSharedPreferences.DeepField.setLastVersion(1);
        }
        // Package is opened last, with a file named after the package of the given context.
        AppSharedPreferences.Package.init(context.getPackageName());
    }
}
