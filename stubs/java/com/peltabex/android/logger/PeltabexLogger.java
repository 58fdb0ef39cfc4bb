// Stand-in for the peltabex SDK's logger: per-tag log levels over android.util.Log.
package com.peltabex.android.logger;

import android.util.Log;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class PeltabexLogger {
    public enum Level { VERBOSE, DEBUG, INFO, WARN, ERROR }

    private final Map<String, EnumSet<Level>> levels = new HashMap<>();

    public synchronized void setLogLevel(String tag, EnumSet<Level> enabled) {
        levels.put(tag, EnumSet.copyOf(enabled));
    }

    public synchronized void e(String tag, String message) {
        EnumSet<Level> enabled = levels.get(tag);
        if (enabled == null || enabled.contains(Level.ERROR)) Log.e(tag, message);
    }
}
