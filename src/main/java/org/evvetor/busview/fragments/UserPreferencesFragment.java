package org.evvetor.busview.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.bus.core.AppHelpers;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.evvetor.busview.R;

public class UserPreferencesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the preference to a shared preferences with our defined name
        // this will the name of the preferences xml file.
        getPreferenceManager().setSharedPreferencesName("USERPREFS");

        // Load the preferences from an XML resource
        // This must be called after setting preference name above
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 17 is the code passed to requestPermissions in onSharedPreferenceChanged.
        if (requestCode == 17) {
            // An empty result means the request was cancelled; it is treated as denial and the
            // switch is turned back off so it never shows on without the permission.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                SwitchPreference pref = (SwitchPreference) findPreference("show_location_preference");
                pref.setChecked(false);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Every key is read as boolean; a non-boolean preference stored in this file would throw
        // here.
        boolean newValue = sharedPreferences.getBoolean(key, false);
        Activity activity = getActivity();

        // Asks only when the location switch turns on and the permission is missing; turning it
        // off asks nothing.
        if (newValue && key.equals("show_location_preference") &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // In order to access location, we need to ask for permission, and
            // we need to show rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                Toast.makeText(activity, getResources().getString(R.string.show_my_location_denied), Toast.LENGTH_LONG).show();
            }
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 17);
        }
        // Log a settings change for google analytics.
        Tracker mTracker = AppHelpers.getTracker(activity);
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.set("&ec", "settings");
        builder.set("&ea", "option_toggle");
        builder.set("&el", key);
        builder.setValue(newValue ? 1L : 0L);
        mTracker.send(builder.build());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, paired with onStop, so changes are not handled while the
        // screen is hidden.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }
}
