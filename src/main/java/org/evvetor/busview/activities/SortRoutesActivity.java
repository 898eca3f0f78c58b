/*
 * Shows a drag-and-drop list for ordering either routes or route groups by hand, chosen by the
 * "editType" extra. onCreate opens a cursor in the user sort order, picks a matching adapter and
 * attaches the drop listener; onDestroy closes the cursor. A help dialog appears on opening unless
 * "sort_show_help_dialog" is false, and the menu can reopen it.
 */
package org.evvetor.busview.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.google.android.gms.analytics.GoogleAnalytics;

import app.bus.AllRoutesAdapter;
import app.bus.RouteCheckAdapter;
import app.busview.listeners.CancelDialogListener;
import app.busview.listeners.SortHelpDialogCancelListener;
import app.busview.listeners.SortRoutesDropListener;
import app.busview.route.provider.RouteContract;

import org.evvetor.android.widget.DragNDropListView;
import org.evvetor.busview.R;

public class SortRoutesActivity extends ListActivity {
    /**
     * Built at construction; onCreate attaches it to the list, which must be a DragNDropListView.
     */
    public DragNDropListView.DropListener dropListener = new SortRoutesDropListener(SortRoutesActivity.this);
    public SharedPreferences prefs;
    /**
     * True for the route list (editType 0) and false for route groups; isDefaultSortFor exposes
     * it.
     */
    public boolean isDefaultSort = false;
    /**
     * Read once from preferences in onCreate; the help dialog's checkbox starts as its opposite.
     */
    public boolean showHelp;

    public Cursor cursor = null;

    public static SharedPreferences getPrefs(SortRoutesActivity activity) {
        return activity.prefs;
    }

    public static boolean isDefaultSortFor(SortRoutesActivity activity) {
        return activity.isDefaultSort;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Busapp);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_list_custom_sort);

        // A missing extra gives -1, which like any value other than 0 or 1 finishes the activity
        // at once.
        final int editType = getIntent().getIntExtra("editType", -1);
        ListView listView = getListView();
        CursorAdapter adapter;
        switch (editType) {
            case 0:
                // Routes come back in their user order and get a checkable adapter.
                this.cursor = RouteContract.Routes.queryRoutes(
                        getContentResolver(),
                        RouteContract.Routes.RouteSort.USER
                );
                adapter = new RouteCheckAdapter(this, cursor);
                this.isDefaultSort = true;
                break;
            case 1:
                // Route groups are queried with no projection or filter, ordered ascending by the
                // user sort column.
                this.cursor = getContentResolver().query(
                        RouteContract.RouteGroups.routeGroupsUri,
                        null,
                        null,
                        null,
                        RouteContract.RouteGroups.RouteGroupSort.USER.column + " ASC"
                );
                adapter = new AllRoutesAdapter(this, cursor);
                isDefaultSort = false;
                break;
            default:
                // Returning here skips the adapter and preference setup, leaving cursor and prefs
                // null.
                finish();
                return;
        }
        // The cast on the next line fails unless the layout's list view is a DragNDropListView.
        listView.setAdapter(adapter);
        ((DragNDropListView)listView).setDropListener(dropListener);

        prefs = getSharedPreferences("USERPREFS", Context.MODE_PRIVATE);
        // The help dialog shows by default while the preference has never been written.
        showHelp = prefs.getBoolean("sort_show_help_dialog", true);
        if(showHelp) {
            showHelpDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.sortroutes_options, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //no cursor is opened when the activity finishes early
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.show_help:
                showHelpDialog();
                return true;

            default:
                // Unhandled items return false rather than the superclass result.
                return false;
        }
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

    public final void showHelpDialog() {

        // The wrapper context applies the AboutDialog style to the inflated view and the dialog.
        final Context context = new ContextThemeWrapper(SortRoutesActivity.this, R.style.AboutDialog);

        //inflate the custom dialog view.
        View helpView = View.inflate(context, R.layout.do_not_show_again_dialog, null);
        Checkable dontShowCheckbox = (Checkable) helpView.findViewById(R.id.checkbox);
        // The "don't show again" box starts ticked when help is currently off.
        dontShowCheckbox.setChecked(!showHelp); //initialize the state of the checkbox

        // Cancelling hands the checkbox to the cancel listener, while OK uses a separate listener
        // holding this activity.
        new AlertDialog.Builder(context)
                .setView(helpView)
                .setOnCancelListener(new SortHelpDialogCancelListener(
                        SortRoutesActivity.this,
                        dontShowCheckbox
                ))
                .setTitle(R.string.custom_sort_order)
                .setMessage(R.string.sort_help_message)
                .setPositiveButton(android.R.string.ok, new CancelDialogListener(SortRoutesActivity.this))
                .create()
                .show();
    }
}
