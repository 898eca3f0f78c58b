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
    /** The activities reported started and not yet stopped. */
    public final List<Activity> startedActivities = new ArrayList<>();
    public boolean dryRun = true;
    public int localDispatchPeriod;
    public int dispatchCount;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void setLocalDispatchPeriod(int seconds) {
        this.localDispatchPeriod = seconds;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public synchronized void dispatchLocalHits() {
        dispatchCount++;
    }

    public synchronized void reportActivityStart(Activity activity) {
        startedActivities.add(activity);
    }

    public synchronized void reportActivityStop(Activity activity) {
        startedActivities.remove(activity);
    }
}
