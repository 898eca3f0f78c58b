/* Stand-in for Google Analytics' Tracker: a hit is kept by its GoogleAnalytics instance. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void send(Map<String, String> params) {
        synchronized (analytics) {
            analytics.hits.add(new HashMap<>(params));
        }
    }
}
