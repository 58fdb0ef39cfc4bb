// Stand-in for the Appboy (Braze) SDK's AppboyLogger: the SDK's log tags and the level below which
// its own messages are dropped.
package com.appboy.support;

import android.util.Log;

public final class AppboyLogger {
	private static int sLogLevel = Log.INFO;

	private AppboyLogger() {
	}

	public static void setLogLevel(int logLevel) {
		sLogLevel = logLevel;
	}

	public static String getAppboyLogTag(Class<?> cls) {
		return "Appboy " + cls.getSimpleName();
	}

	/** Writes the SDK's own message when its priority reaches the level set. */
	public static void log(int priority, String tag, String message) {
		if (priority >= sLogLevel) {
			Log.println(priority, tag, message);
		}
	}
}
