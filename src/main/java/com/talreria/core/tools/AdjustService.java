/*
 * Starts the Adjust SDK in production mode with INFO logging from a token, and passes lifecycle
 * and referrer events on to it. Either init overload sets the shared static initialized flag once
 * it gets a non-empty token. onResume and onPause do nothing until then, so init must run first.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.adjust.sdk.LogLevel;
import com.talreria.core.model.ApplicationConfiguration;

public class AdjustService {
    private static final String TAG = AdjustService.class.getSimpleName() + " [Adjust]";

    private static boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Hands the intent straight to a new AdjustReferrerReceiver, whether or not init has run.
     */
    public static void initReceiver(Context context, Intent intent) {
        Log.i(TAG, "Calling AdjustReferrerReceiver");
        new AdjustReferrerReceiver().onReceive(context, intent);
    }

    public static void init( Context context, ApplicationConfiguration appConf ) {
        String adjustToken = appConf.getAdjustAppToken();
        // An empty token leaves the SDK unconfigured and the flag unchanged; a null token would
        // throw a NullPointerException here.
        if( !adjustToken.isEmpty() ) {
            AdjustConfig config = new AdjustConfig(context, adjustToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
            config.setLogLevel(LogLevel.INFO);
            Adjust.onCreate(config);

            initialized  = true;
            Log.i(TAG, "Configured Adjust SDK");
        }
    }

    /**
     * Follows the same steps as the configuration overload but takes the token directly; the log
     * line after the block runs even when the token is empty.
     */
    public static void init( Context context, String apiKey ) {
        if( !apiKey.isEmpty() ) {
            AdjustConfig config = new AdjustConfig(context, apiKey, AdjustConfig.ENVIRONMENT_PRODUCTION);
            config.setLogLevel(LogLevel.INFO);
            Adjust.onCreate(config);

            initialized  = true;
            Log.i(TAG, "Configured Adjust SDK");
        }

        Log.i(TAG, "Adjust Service appToken " + apiKey);
    }

    public static void onResume() {
        if( initialized ) {
            Adjust.onResume();
            Log.d(TAG, "Adjust.onResume() called.");
        }
    }

    public static void onPause() {
        if( initialized ) {
            Adjust.onPause();
            Log.d(TAG, "Adjust.onPause() called.");
        }
    }
}
