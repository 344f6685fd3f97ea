/* Stand-in for Crashlytics (served by no registry): keeps the log lines, keys and exceptions in memory and writes them to the Android log. */
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    public static final List<String> logs = new ArrayList<>();
    public static final List<Throwable> exceptions = new ArrayList<>();
    public static final Map<String, String> keys = new LinkedHashMap<>();
    public static String userIdentifier;

    /**
     * Crashlytics.log(String) only adds the line to crash reports. This stub also writes it to
     * logcat.
     */
    public static synchronized void log(String message) {
        logs.add(message);
        Log.i(TAG, message);
    }

    public static synchronized void logException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w(TAG, throwable);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
