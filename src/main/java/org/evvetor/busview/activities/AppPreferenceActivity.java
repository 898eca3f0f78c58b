/*
 * Hosts the user preferences layout under the app theme, with an action-bar home button that
 * finishes the activity. It also reports its visible lifetime to Google Analytics in onStart and
 * onStop.
 */
package org.evvetor.busview.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.evvetor.busview.R;

public class AppPreferenceActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle bundle) {
        setTheme(R.style.Theme_Busapp);
        super.onCreate(bundle);
        // All preference content comes from R.layout.user_preferences; this activity adds no
        // fragments of its own.
        setContentView(R.layout.user_preferences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //"Up" navigation
        getSupportActionBar().setHomeButtonEnabled(true);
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
