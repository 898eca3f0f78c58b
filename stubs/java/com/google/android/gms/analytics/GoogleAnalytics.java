/*
 * Stand-in for Google Analytics (not served from a public registry): keeps the trackers and their
 * hits in this process instead of sending them to a collection service.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /** Every hit of every tracker, oldest first. */
    public final List<java.util.Map<String, String>> hits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * The config resource is ignored; the real tracker takes its settings from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public void dispatchLocalHits() {
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
