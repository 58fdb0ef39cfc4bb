package com.talreria.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Reports the push registration steps: each message is logged and broadcast inside the app, for a
 * screen that wants to show it.
 */
public final class CommonUtilities {

	public static final String DISPLAY_MESSAGE_ACTION = "com.talreria.core.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";
	private static final String TAG = "CommonUtilities";

	static void displayMessage(Context context, String message) {
		Log.i(TAG, message);
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
