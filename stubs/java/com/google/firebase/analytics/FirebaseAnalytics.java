/* Stand-in for Firebase Analytics (not served from a public registry): keeps the logged events. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** Logged events as name and parameters, oldest first. */
    public final List<Object[]> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Object[]{name, params});
    }
}
