/*
 * Shows an about screen as a two-row list: the first row opens the bundled HTML about page and the
 * second opens the Play services open-source licenses screen. The activity adds the list fragment
 * into the frame layout once, finishes when the action-bar home button is pressed, and reports its
 * visible lifetime to Google Analytics from onStart and onStop.
 */
package org.evvetor.busview.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.GoogleAnalytics;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.evvetor.busview.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate so that it applies to every view inflated
        // afterwards.
        setTheme(R.style.Theme_Busapp);
        super.onCreate(bundle);
        setContentView(R.layout.frame);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //"Up" navigation
        getSupportActionBar().setHomeButtonEnabled(true);

        // After a configuration change the fragment manager restores the earlier fragment into
        // R.id.main, so this check stops a second list from being stacked on top of it.
        if(getSupportFragmentManager().findFragmentById(R.id.main) == null) {
            AboutListFragment listFragment = new AboutListFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main, listFragment);
            transaction.commit();
        }
    }

    /**
     * Static nested so that the framework can re-create the fragment through its no-argument
     * constructor.
     */
    public static class AboutListFragment extends ListFragment {
        @Override
        public void onActivityCreated(Bundle bundle) {
            super.onActivityCreated(bundle);
            // ArrayAdapter uses the row position as the item id, so the array order fixes the ids
            // tested in onListItemClick: 0 for "about this app" and 1 for the licenses.
            setListAdapter(new ArrayAdapter<String>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    new String[]{getResources().getString(R.string.about_this_app), getResources().getString(R.string.open_source_licenses)}));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            String text = "Item clicked: " + id;
            // Id 0 opens AboutHtmlActivity and id 1 opens the licenses menu; any other id does
            // nothing.
            if(id == 0) {
                startActivity(new Intent(getActivity(), AboutHtmlActivity.class));
            } else if(id == 1) {
                startActivity(new Intent(getActivity(), OssLicensesMenuActivity.class));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Home finishes the activity, which returns to whichever screen launched it.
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
