// Stand-in for the peltabex SDK's push registration (no push backend here): keeps the device's
// FCM token in the SDK's preferences.
package com.peltabex.android.googlepushservices;

import android.content.Context;

import com.peltabex.android.PeltabexContext;

public class PeltabexGooglePushServices {
    public static void registerFCMToken(PeltabexContext peltabex, String token) {
        peltabex.getSharedPreferences("peltabex_push", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    }
}
