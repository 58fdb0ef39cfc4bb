/*
 * Static entry points for user identity, session info, privacy consent and country settings, each
 * forwarding to the analytics extension's API. Every method looks the extension up afresh from the
 * given context under the key "com.peltabex.extension.analytics", so the class keeps no state of
 * its own. When the lookup gives null, the method logs an error under tag "Peltabex" and then
 * either does nothing or returns a fallback: PeltabexUserSessionInfo.NONE, null, or false. Nothing
 * here catches exceptions, so those in the throws clauses reach the caller straight from the API
 * call.
 */
package com.peltabex.android.analytics.session;

import android.support.annotation.Nullable;

import com.peltabex.android.PeltabexAnalyticsExtension;
import com.peltabex.android.PeltabexContext;

public class PeltabexUser {
    /**
     * Passes userID and setForNewUser to the API unchanged, so any check on them, and the declared
     * exceptions, come from that API. With no extension the call only logs and returns normally.
     */
    public static void setUserID(PeltabexContext peltabex, String userID, boolean setForNewUser) throws IllegalStateException, IllegalArgumentException {
        // The cast assumes that whatever is registered under this key is a
        // PeltabexAnalyticsExtension; any other type would raise ClassCastException here.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().setUserID(userID, setForNewUser);
            // Returning here is what keeps the error log below for the case where no extension was
            // found.
            return;
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
    }

    /**
     * Uses the same lookup-and-forward steps as setUserID; without the extension nothing is
     * cleared and only an error is logged.
     */
    public static void clearUserID(PeltabexContext peltabex) throws IllegalStateException {
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().clearUserID();
            return;
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
    }

    /**
     * The reason string goes to the API untouched; without the extension no deletion is requested
     * and the method returns after logging.
     */
    public static void deleteUser(PeltabexContext peltabex, String reason) throws IllegalStateException, IllegalArgumentException {
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().deleteUser(reason);
            return;
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
    }

    public static PeltabexUserSessionInfo getCurrentUserSessionInfo(PeltabexContext peltabex) {
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            return extension.getApi().getCurrentUserSessionInfo();
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
        // Returning NONE rather than null means callers on this path get a non-null session info.
        return PeltabexUserSessionInfo.NONE;
    }

    /**
     * Null is what the missing-extension path returns, so a null result does not by itself show
     * that the API reported no user ID.
     */
    @Nullable
    public static String getCurrentUserID(PeltabexContext peltabex) {
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            return extension.getApi().getCurrentUserID();
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
        return null;
    }

    public static void setEnhancedPrivacyConsentGranted(PeltabexContext peltabex, boolean enhancedPrivacyConsentGranted) {
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().setEnhancedPrivacyConsentGranted(enhancedPrivacyConsentGranted);
            return;
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
    }

    /**
     * An unregistered extension yields false, which reads the same as consent not granted.
     */
    public static boolean isEnhancedPrivacyConsentGranted(PeltabexContext peltabex) {
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            return extension.getApi().isEnhancedPrivacyConsentGranted();
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
        return false;
    }

    /**
     * The boxed Boolean is forwarded as given, including null, so its three states all reach the
     * API.
     */
    public static void setEnhancedPrivacyApplicability(PeltabexContext peltabex, @Nullable Boolean applicability) {
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().setEnhancedPrivacyApplicability(applicability);
            return;
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
    }

    /**
     * Null is also the missing-extension result here, so callers cannot tell that case apart from
     * a null the API returns.
     */
    @Nullable
    public static Boolean getEnhancedPrivacyApplicability(PeltabexContext peltabex) {
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            return extension.getApi().getEnhancedPrivacyApplicability();
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
        return null;
    }

    /**
     * The possibly null country is handed over as is; no check is made here, so any
     * IllegalArgumentException comes from the API.
     */
    public static void setCurrentCountry(PeltabexContext peltabex, @Nullable String country) throws IllegalArgumentException {
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().setCurrentCountry(country);
            return;
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
    }

    @Nullable
    public static String getCurrentCountry(PeltabexContext peltabex) {
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            return extension.getApi().getCurrentCountry();
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
        return null;
    }

    /**
     * Works like setCurrentCountry but forwards to setHomeCountry.
     */
    public static void setHomeCountry(PeltabexContext peltabex, @Nullable String country) throws IllegalArgumentException {
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().setHomeCountry(country);
            return;
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
    }

    /**
     * Mirrors getCurrentCountry for the home country, with null as the fallback.
     */
    @Nullable
    public static String getHomeCountry(PeltabexContext peltabex) {
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) peltabex.getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            return extension.getApi().getHomeCountry();
        }
        peltabex.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered in your Android Manifest");
        return null;
    }
}
