package org.evvetor.busview.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import b.b.a.n;
import b.k.a.Q;
import b.k.a.z;

import c.c.b.b.b.c_2;
import c.c.c.j.a_2;

import com.google.ads.consent.ConsentInformation;

import app.busview.listeners.ConfigItemAdapter;
import app.busview.listeners.ConfigSuccessListener;

import java.net.MalformedURLException;
import java.net.URL;

import org.evvetor.busview.R;

public class ConfigDetailsActivity extends n {

    public static String shortenUrl(String url) {
        try {
            URL urlObj = new URL(url);
            return urlObj.getProtocol() + " " + urlObj.getHost();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * One title and value row in the debug list; a null value marks a header row.
     */
    public static class DebugRow {
        public final String title;
        public final String value;

        public DebugRow(String title, String value) {
            this.title = title;
            this.value = value;
        }
    }

    public static class DebugInfoFragment extends Q {
        public a_2 remoteConfig;

        @Override
        public void b(Bundle bundle) {
            super.b(bundle);

            remoteConfig = a_2.b();
            remoteConfig.a(R.xml.remote_config_defaults);
            // Cache expiry of 1 second so this screen fetches nearly fresh values; the rows below
            // still read whatever is currently active.
            remoteConfig.a(1L).a(new ConfigSuccessListener(this));

            final String debugTitle = w().getString(R.string.debugging_title_text);
            final String realtimeUrl = shortenUrl(remoteConfig.i_3.getString("realtime_url"));
            final String timetableUrl = shortenUrl(remoteConfig.i_3.getString("timetable_url"));
            final String staticUrl = shortenUrl(remoteConfig.i_3.getString("timetable_live_url_prefix"));
            final boolean useExtendedTimeouts = remoteConfig.i_3.getBoolean("use_app_socket_timeouts");
            final long reloadTime = remoteConfig.i_3.getLong("vehicle_reload_time");

            final ConsentInformation consentInfo = ConsentInformation.a(l());
            // Consent status is shown only when the user is in the EEA or location is unknown.
            final boolean isEeaOrUnknown = consentInfo.e();
            final String gdprValue = new StringBuilder()
                    .append("EEAorUnknown: ").append(isEeaOrUnknown)
                    .append(isEeaOrUnknown ? new StringBuilder(", Personalized Ads Consent: ").append(consentInfo.a()).toString() : "")
                    .toString();

            // The debug title appears as both the first and last row, each with a null value.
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

            a(new ConfigItemAdapter(this, e(), android.R.layout.simple_list_item_2, android.R.id.text1, data));
        }
    }
    
    @Override
    public void onCreate(Bundle bundle) {
        setTheme(R.style.Theme_Busapp);
        super.onCreate(bundle);
        setContentView(R.layout.frame);
        k().c(true); //"Up" navigation
        k().e(true);

        // Adds the fragment only when the container is empty, so recreation keeps the restored
        // one.
        if(e().a(R.id.main) == null) {
            DebugInfoFragment listFragment = new DebugInfoFragment();
            z transaction = e().a();
            transaction.a(R.id.main, listFragment);
            transaction.a();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics reporting is paired with onStop and skipped when flag i is set.
        c_2 analytics = c_2.a((Context) this);
        if (!analytics.i) {
            analytics.a(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        c_2 analytics = c_2.a((Context) this);
        if (!analytics.i) {
            analytics.b(this);
        }
    }
}
