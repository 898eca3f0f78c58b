package org.evvetor.busview.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import b.b.a.n;
import b.k.a.Q;
import b.k.a.z;

import c.c.b.b.b.c_2;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.evvetor.busview.R;

/**
 * Screen with the about menu; it opens the about page or the open source licenses list.
 */
public class AboutActivity extends n {

    @Override
    public void onCreate(Bundle bundle) {
        setTheme(R.style.Theme_Busapp);
        super.onCreate(bundle);
        setContentView(R.layout.frame);
        k().c(true); //"Up" navigation
        k().e(true);

        // Adds the list fragment only when the container is empty, so a recreated activity keeps
        // its restored fragment instead of stacking a second one.
        if(e().a(R.id.main) == null) {
            AboutListFragment listFragment = new AboutListFragment();
            z transaction = e().a();
            transaction.a(R.id.main, listFragment);
            transaction.a();
        }
    }

    public static class AboutListFragment extends Q {
        @Override
        public void b(Bundle bundle) {
            super.b(bundle);
            // The two rows, in this order, are what the click handler's ids 0 and 1 refer to.
            a(new ArrayAdapter<String>(
                    e(),
                    android.R.layout.simple_list_item_1,
                    new String[]{w().getString(R.string.about_this_app), w().getString(R.string.open_source_licenses)}));
        }

        @Override
        public void a(ListView l, View v, int position, long id) {
            String text = "Item clicked: " + id;
            // Row ids follow the array order: 0 is the about page, 1 the licenses list; any other
            // id does nothing.
            if(id == 0) {
                a(new Intent(e(), AboutHtmlActivity.class));
            } else if(id == 1) {
                a(new Intent(e(), OssLicensesMenuActivity.class));
            }
        }
    }

    /**
     * Home, the Up arrow, simply finishes this activity rather than building a new parent.
     */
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
        // Analytics reporting runs from onStart to onStop and is skipped when the analytics flag i
        // is set.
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
