package org.evvetor.busview.activities;

import android.app.Application;
import android.content.Context;

import c.c.b.b.b.c_2;
import c.c.b.b.b.j;
import c.c.b.b.q.e_2;
import c.c.c.j.a_2;

import com.google.android.gms.internal.ads.zzabe;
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

    public static final e_2<Void> fetchListener = new VoidSuccessListener();
    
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

    public final Map<TrackerName, j> trackers = new HashMap<TrackerName, j>();

    /**
     * Synchronized so concurrent callers cannot each create a tracker for the same name.
     */
    synchronized public j getTracker2(TrackerName trackerName) {
        // A null tracker is stored too, so a name is only set up once even when no tracker
        // results.
        if (!trackers.containsKey(trackerName)) {
            c_2 analytics = c_2.a(this);
            analytics.j_2 = false;
            // Local hits dispatch every 45 * 60 = 2700 seconds, i.e. 45 minutes.
            analytics.d.zzcs().setLocalDispatchPeriod(45 * 60);

            j t;
            String message = "getTracker(TrackerName): Create Tracker " + trackerName;
            if (trackerName == TrackerName.APP_TRACKER) {
                t = analytics.a(R.xml.analytics);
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
        remoteConfig = a_2.b();
        // Defaults are set before the fetch so lookups have values before any fetch completes.
        remoteConfig.a(R.xml.remote_config_defaults);
        // Fetched values may be reused for 7200 seconds, i.e. two hours.
        long cacheExpiration = 7200L;
        remoteConfig.a(cacheExpiration).a(BusApplication.fetchListener);
        zzabe mobileAds = zzabe.zzqf();
        mobileAds.zza(appContext, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX", null, null);
    }

    public a_2 remoteConfig;

    public a_2 getRemoteConfig() {
        // Every call requests a fetch, limited by the same two hour cache expiry.
        remoteConfig.a(7200L).a(fetchListener);
        return remoteConfig;
    }
}
