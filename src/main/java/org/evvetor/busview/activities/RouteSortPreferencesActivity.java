/*
 * Lets the user choose the sort order of routes and of route groups through two list preferences
 * stored in "USERPREFS". Both share one change listener, and each summary is set to its current
 * entry when the screen opens.
 */
package org.evvetor.busview.activities;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import app.busview.listeners.SortOrderChangeListener;

import org.evvetor.busview.R;

public class RouteSortPreferencesActivity extends PreferenceActivity {

    /**
     * Built at construction with this activity; one instance serves both lists.
     */
    public final Preference.OnPreferenceChangeListener sortChangeListener =
            new SortOrderChangeListener(RouteSortPreferencesActivity.this);
    public ListPreference routeGroupsSortPref;
    public ListPreference routesSortPref;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Busapp);
        super.onCreate(savedInstanceState);
        final PreferenceManager preferenceManager = getPreferenceManager();
        // The file name is set before inflating so both lists read and write "USERPREFS".
        preferenceManager.setSharedPreferencesName("USERPREFS");
        addPreferencesFromResource(R.layout.sort_prefs);

        routeGroupsSortPref =
                (ListPreference) findPreference("routegroups_sort_order_pref");
        routeGroupsSortPref.setOnPreferenceChangeListener(sortChangeListener);
        //need to manually update the summary
        routeGroupsSortPref.setSummary(routeGroupsSortPref.getEntry());

        routesSortPref =
                (ListPreference) findPreference("routes_sort_order_pref");
        routesSortPref.setOnPreferenceChangeListener(sortChangeListener);
        // getEntry gives the label of the stored value, or null when none matches.
        routesSortPref.setSummary(routesSortPref.getEntry());
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
