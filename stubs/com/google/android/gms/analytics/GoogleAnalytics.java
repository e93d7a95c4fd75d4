/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics from
 * play-services-analytics, whose implementation part is not served). A usage-reporting service:
 * it sends nothing and only hands out Trackers, so the app runs without it. Only the members
 * the app calls are here.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
