// Stand-in for the Appboy (Braze) SDK's Appboy (push and session analytics; no Braze server here):
// one instance per process that keeps the registered push token in preferences, where it can be read
// back, and counts the sessions the lifecycle listener opens and closes.
package com.appboy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.appboy.support.AppboyLogger;

public class Appboy {
	private static final String TAG = AppboyLogger.getAppboyLogTag(Appboy.class);
	static final String PREFERENCES = "com.appboy";
	static final String PUSH_TOKEN = "push_token";
	private static Appboy sInstance;

	private final SharedPreferences mPreferences;
	private int mStartedActivities;
	private long mSessionStart;

	private Appboy(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static synchronized Appboy getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Appboy(context.getApplicationContext());
		}
		return sInstance;
	}

	public void registerAppboyPushMessages(String registrationId) {
		mPreferences.edit().putString(PUSH_TOKEN, registrationId).apply();
		AppboyLogger.log(Log.INFO, TAG, "Push token registered: " + registrationId);
	}

	/** A session lasts while at least one activity is started. */
	synchronized void activityStarted() {
		if (mStartedActivities++ == 0) {
			mSessionStart = System.currentTimeMillis();
			AppboyLogger.log(Log.DEBUG, TAG, "Session opened");
		}
	}

	synchronized void activityStopped() {
		if (mStartedActivities > 0 && --mStartedActivities == 0) {
			AppboyLogger.log(Log.DEBUG, TAG, "Session closed after "
					+ (System.currentTimeMillis() - mSessionStart) + " ms");
		}
	}
}
