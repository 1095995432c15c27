/*
 * Stand-in for UpsightLogger of the Upsight SDK (not served by any registry): keeps the log
 * levels set per tag and logs the change.
 */
package com.upsight.android.logger;

import android.util.Log;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class UpsightLogger {
    public enum Level {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    private final Map<String, EnumSet<Level>> levels = new HashMap<>();

    public void setLogLevel(String tag, EnumSet<Level> levels) {
        this.levels.put(tag, EnumSet.copyOf(levels));
        Log.d(tag, "log levels " + levels);
    }
}
