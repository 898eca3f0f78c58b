package org.evvetor.busview.activities;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.busview.listeners.VoidSuccessListener;

import java.util.HashMap;
import java.util.Map;

import org.evvetor.busview.R;

/**
 * This class extends the Application class, and is used for global
 * data initialization i.e. Tracker
 */
public class BusApplication extends Application {

    public static final OnSuccessListener<Void> fetchListener = new VoidSuccessListener();
    
    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     *
     * A single tracker is usually enough for most purposes. In case you do need multiple trackers,
     * storing them all in Application object helps ensure that they are created only once per
     * application instance.
     */
    public enum TrackerName {
        APP_TRACKER
    }

    public final Map<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so concurrent callers cannot each create a tracker for the same name.
     */
    synchronized public Tracker getTracker(TrackerName trackerName) {
        // A null tracker is stored too, so a name is only set up once even when no tracker
        // results.
        if (!trackers.containsKey(trackerName)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setDryRun(false);
            // Local hits dispatch every 45 * 60 = 2700 seconds, i.e. 45 minutes.
            analytics.setLocalDispatchPeriod(45 * 60);

            Tracker t;
            String message = "getTracker(TrackerName): Create Tracker " + trackerName;
            if (trackerName == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.analytics);
            } else {
                t = null;
            }
            trackers.put(trackerName, t);

        }
        return trackers.get(trackerName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context appContext = getApplicationContext();

        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(appContext);

        //Initialize Firebase Remote Config with some useful values
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults are set before the fetch so lookups have values before any fetch completes.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        // Fetched values may be reused for 7200 seconds, i.e. two hours.
        long cacheExpiration = 7200L;
        remoteConfig.fetch(cacheExpiration).addOnSuccessListener(BusApplication.fetchListener);
        MobileAds.initialize(appContext, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
    }

    public FirebaseRemoteConfig remoteConfig;

    public FirebaseRemoteConfig getRemoteConfig() {
        // Every call requests a fetch, limited by the same two hour cache expiry.
        remoteConfig.fetch(7200L).addOnSuccessListener(fetchListener);
        return remoteConfig;
    }
}
