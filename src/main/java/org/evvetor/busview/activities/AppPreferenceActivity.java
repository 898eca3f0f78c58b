package org.evvetor.busview.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import b.b.a.n;

import c.c.b.b.b.c_2;

import org.evvetor.busview.R;

/**
 * Hosts the user preferences layout with Up navigation.
 */
public class AppPreferenceActivity extends n {

    @Override
    public void onCreate(Bundle bundle) {
        setTheme(R.style.Theme_Busapp);
        super.onCreate(bundle);
        setContentView(R.layout.user_preferences);
        k().c(true); //"Up" navigation
        k().e(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Up finishes this screen and returns to whichever screen opened it.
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
