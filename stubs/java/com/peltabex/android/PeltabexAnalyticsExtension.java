// Stand-in for the peltabex SDK's analytics extension (no analytics backend here): its API keeps
// the user, privacy and country settings in the app's preferences.
package com.peltabex.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltabex.android.analytics.session.PeltabexUserSessionInfo;

public class PeltabexAnalyticsExtension {
    private final Api api;

    public PeltabexAnalyticsExtension(PeltabexContext peltabex) {
        api = new Api(peltabex.getSharedPreferences("peltabex_analytics", Context.MODE_PRIVATE));
    }

    public Api getApi() {
        return api;
    }

    public static class Api {
        private final SharedPreferences prefs;

        Api(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public void setUserID(String userID, boolean setForNewUser) {
            if (userID == null || userID.isEmpty()) throw new IllegalArgumentException("userID is empty");
            SharedPreferences.Editor editor = prefs.edit().putString("user_id", userID);
            if (setForNewUser || !prefs.contains("session_start")) editor.putLong("session_start", System.currentTimeMillis());
            editor.apply();
        }

        public void clearUserID() {
            prefs.edit().remove("user_id").remove("session_start").apply();
        }

        public void deleteUser(String reason) {
            if (reason == null || reason.isEmpty()) throw new IllegalArgumentException("reason is empty");
            prefs.edit().clear().apply();
        }

        public PeltabexUserSessionInfo getCurrentUserSessionInfo() {
            String userID = getCurrentUserID();
            return userID == null ? PeltabexUserSessionInfo.NONE : new PeltabexUserSessionInfo(userID, prefs.getLong("session_start", 0));
        }

        public String getCurrentUserID() {
            return prefs.getString("user_id", null);
        }

        public void setEnhancedPrivacyConsentGranted(boolean granted) {
            prefs.edit().putBoolean("privacy_consent", granted).apply();
        }

        public boolean isEnhancedPrivacyConsentGranted() {
            return prefs.getBoolean("privacy_consent", false);
        }

        public void setEnhancedPrivacyApplicability(Boolean applicability) {
            if (applicability == null) prefs.edit().remove("privacy_applies").apply();
            else prefs.edit().putBoolean("privacy_applies", applicability).apply();
        }

        public Boolean getEnhancedPrivacyApplicability() {
            return prefs.contains("privacy_applies") ? prefs.getBoolean("privacy_applies", false) : null;
        }

        public void setCurrentCountry(String country) {
            putCountry("current_country", country);
        }

        public String getCurrentCountry() {
            return prefs.getString("current_country", null);
        }

        public void setHomeCountry(String country) {
            putCountry("home_country", country);
        }

        public String getHomeCountry() {
            return prefs.getString("home_country", null);
        }

        // A country is an ISO 3166 two-letter code; null clears it.
        private void putCountry(String key, String country) {
            if (country == null) {
                prefs.edit().remove(key).apply();
                return;
            }
            if (!country.matches("[A-Za-z]{2}")) throw new IllegalArgumentException("not a two-letter country code: " + country);
            prefs.edit().putString(key, country.toUpperCase(java.util.Locale.ROOT)).apply();
        }
    }
}
