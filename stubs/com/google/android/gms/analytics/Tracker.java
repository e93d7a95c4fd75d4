/*
 * Stand-in for the Google Analytics Tracker (com.google.android.gms.analytics.Tracker, see
 * GoogleAnalytics in this folder). It sends nothing; it keeps the values set on it, so the app
 * runs without the service. Only the members the app calls are here.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;

public class Tracker {

    private final HashMap<String, String> values = new HashMap<String, String>();

    Tracker(String trackingId) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    /**
     * A parameter sent with every later hit, e.g. "&cd1" for custom dimension 1.
     */
    public void set(String key, String value) {
        values.put(key, value);
    }
}
