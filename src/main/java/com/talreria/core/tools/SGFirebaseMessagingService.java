/*
 * Receives each new Firebase Cloud Messaging token and hands it to the Appboy SDK so push messages
 * can reach this device, logging the event under the Appboy log tag.
 */
package com.talreria.core.tools;

import android.util.Log;

import com.appboy.Appboy;
import com.appboy.support.AppboyLogger;
import com.google.firebase.messaging.FirebaseMessagingService;

public class SGFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = AppboyLogger.getAppboyLogTag(SGFirebaseMessagingService.class);

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "================");
        Log.i(TAG, "Registering firebase token");
        Log.i(TAG, "================");
        Appboy.getInstance(getApplicationContext()).registerAppboyPushMessages(token);
    }
}
