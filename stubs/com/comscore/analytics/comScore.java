/* Stand-in for the comScore SDK (served by no registry): keeps the settings and the foreground/activity state that the app reports. */
package com.comscore.analytics;

import android.content.Context;

public class comScore {
    public static Context appContext;
    public static String appName;
    public static boolean secure;
    public static String customerC2;
    public static String publisherSecret;
    public static int foregroundCount;
    public static int uxActiveCount;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static void setSecure(boolean value) {
        secure = value;
    }

    public static void setCustomerC2(String value) {
        customerC2 = value;
    }

    public static void setPublisherSecret(String value) {
        publisherSecret = value;
    }

    /**
     * This stub only counts the calls, never going below zero. The comScore SDK uses these calls
     * for its usage measurement instead.
     */
    public static synchronized void onEnterForeground() {
        foregroundCount++;
    }

    public static synchronized void onExitForeground() {
        foregroundCount = Math.max(0, foregroundCount - 1);
    }

    public static synchronized void onUxActive() {
        uxActiveCount++;
    }

    public static synchronized void onUxInactive() {
        uxActiveCount = Math.max(0, uxActiveCount - 1);
    }
}
