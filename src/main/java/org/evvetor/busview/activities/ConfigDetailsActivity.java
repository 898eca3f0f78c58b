/*
 * Shows a debugging list of Remote Config values, ad consent state and the app version and code.
 * The activity hosts DebugInfoFragment in its frame and guards against adding it twice. The
 * fragment applies defaults, starts a fetch, reads the currently active values, builds a DebugRow
 * array framed by title rows and hands it to ConfigItemAdapter. ConfigSuccessListener receives the
 * fragment so that it can act on the fetch result.
 */
package org.evvetor.busview.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.ads.consent.ConsentInformation;

import app.busview.listeners.ConfigItemAdapter;
import app.busview.listeners.ConfigSuccessListener;

import java.net.MalformedURLException;
import java.net.URL;

import org.evvetor.busview.R;

public class ConfigDetailsActivity extends AppCompatActivity {

    public static String shortenUrl(String url) {
        try {
            URL urlObj = new URL(url);
            return urlObj.getProtocol() + " " + urlObj.getHost();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * A title and value pair for one list row; header rows carry a null value.
     */
    public static class DebugRow {
        public final String title;
        public final String value;

        public DebugRow(String title, String value) {
            this.title = title;
            this.value = value;
        }
    }

    public static class DebugInfoFragment extends ListFragment {
        public FirebaseRemoteConfig remoteConfig;

        @Override
        public void onActivityCreated(Bundle bundle) {
            super.onActivityCreated(bundle);

            // Defaults are set first so the getters return them for keys that were never fetched.
            // The fetch uses a one-second cache expiration and runs asynchronously, so the getters
            // below read the values active now, not the result of this fetch.
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            remoteConfig.fetch(1L).addOnSuccessListener(new ConfigSuccessListener(this));

            final String debugTitle = getResources().getString(R.string.debugging_title_text);
            final String realtimeUrl = shortenUrl(remoteConfig.getString("realtime_url"));
            final String timetableUrl = shortenUrl(remoteConfig.getString("timetable_url"));
            final String staticUrl = shortenUrl(remoteConfig.getString("timetable_live_url_prefix"));
            final boolean useExtendedTimeouts = remoteConfig.getBoolean("use_app_socket_timeouts");
            final long reloadTime = remoteConfig.getLong("vehicle_reload_time");

            final ConsentInformation consentInfo = ConsentInformation.getInstance(getContext());
            final boolean isEeaOrUnknown = consentInfo.isRequestLocationInEeaOrUnknown();
            // The value is "EEAorUnknown: false", or, when that flag is true, the same text
            // followed by ", Personalized Ads Consent: " and the consent status.
            final String gdprValue = new StringBuilder()
                    .append("EEAorUnknown: ").append(isEeaOrUnknown)
                    .append(isEeaOrUnknown ? new StringBuilder(", Personalized Ads Consent: ").append(consentInfo.getConsentStatus()).toString() : "")
                    .toString();

            // Nine rows in all: the debug title at each end with a null value, and seven data rows
            // between them.
            final DebugRow[] data = new DebugRow[] {
                    new DebugRow(debugTitle, null),
                    new DebugRow("realtime_url", realtimeUrl),
                    new DebugRow("timetable_url", timetableUrl),
                    new DebugRow("timetable_live_url_prefix", staticUrl),
                    new DebugRow("use_app_socket_timeouts", "" + useExtendedTimeouts),
                    new DebugRow("vehicle_reload_time", "" + reloadTime),
                    new DebugRow("GDPR", gdprValue),
                    new DebugRow("App Version / Code", "1.3.30 / 71"),
                    new DebugRow(debugTitle, null)
            };

            // Rows use the two-line built-in layout with text1 as the primary text view; the
            // adapter also receives this fragment.
            setListAdapter(new ConfigItemAdapter(this, getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, data));
        }
    }
    
    @Override
    public void onCreate(Bundle bundle) {
        setTheme(R.style.Theme_Busapp);
        super.onCreate(bundle);
        setContentView(R.layout.frame);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //"Up" navigation
        getSupportActionBar().setHomeButtonEnabled(true);

        // Skips adding the fragment when the fragment manager has already restored one into
        // R.id.main after re-creation.
        if(getSupportFragmentManager().findFragmentById(R.id.main) == null) {
            DebugInfoFragment listFragment = new DebugInfoFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main, listFragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Home finishes the activity and returns to the screen that opened it.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics reporting is paired with onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
