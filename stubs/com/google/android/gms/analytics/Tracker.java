/* Stand-in for Google Analytics' Tracker (served by no registry here): keeps every hit that is sent, with its screen name. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public static final List<Map<String, String>> hits = new ArrayList<>();
    public final String trackingId;
    public String appId;
    public String appVersion;
    public String appName;
    public String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Kept but never sent, unlike Google Analytics, which adds it to hits.
     */
    public void setAppId(String value) {
        appId = value;
    }

    public void setAppVersion(String value) {
        appVersion = value;
    }

    public void setAppName(String value) {
        appName = value;
    }

    public void setScreenName(String value) {
        screenName = value;
    }

    /**
     * Keeps the hit in memory rather than dispatching it.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&cd", screenName);
        hit.put("&tid", trackingId);
        synchronized (hits) {
            hits.add(hit);
        }
    }
}
