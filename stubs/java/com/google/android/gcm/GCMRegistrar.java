// Stand-in for the GCM helper library's GCMRegistrar (no Google server here): keeps the device's
// registration id, which GCMBaseIntentService stores, and whether the app's server knows it, in
// preferences. A registration request goes straight to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Asks for a registration id; the app's GCMIntentService makes it and reports it (onRegistered). */
	public static void register(Context context, String... senderIds) {
		context.startService(new Intent(GCMBaseIntentService.ACTION_REGISTER)
				.setClassName(context, context.getPackageName() + ".GCMIntentService"));
	}

	/** The stored registration id, or "" while the device is not registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
	}

	/** A new id (or "" when unregistered) is not yet known to the app's server. */
	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId)
				.putBoolean(PROPERTY_ON_SERVER, false).apply();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
