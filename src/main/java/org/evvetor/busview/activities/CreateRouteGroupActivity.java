/*
 * Edits route groups through a multi-choice list of every route, a name field, and save, undo and
 * delete buttons. The launch intent selects the mode: with a name, route ids and a positive group
 * id it edits that group; otherwise it creates a new one, with undo and delete disabled. Save
 * validates the input, inserts or updates through RouteContract and finishes. Undo restores the
 * original name and checks, and delete asks for confirmation before handing off to
 * RouteGroupDeleteListener. The route cursor opened in onCreate stays open until onDestroy.
 */
package org.evvetor.busview.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;

import app.busview.listeners.RouteGroupDeleteListener;
import app.busview.listeners.RouteGroupNameWatcher;
import app.busview.route.provider.RouteContract;
import app.bus.RouteCheckAdapter;
import app.bus.RouteGroup;

import org.evvetor.busview.R;

public class CreateRouteGroupActivity extends ListActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Read from the launch intent; they are null or -1 when absent, and together they decide
     * isEditing and what undo restores.
     */
    public String originalName;
    public long routeGroupId;
    public long[] routeIds;

    public boolean isEditing;

    public EditText nameField;
    public ListView listView;
    public RouteCheckAdapter adapter;
    public View undoButton;

	public Cursor cursor = null;

    /**
     * Static getters for the fields; nameField and undoButton stay null unless the activity is
     * editing.
     */
    public static String getOriginalName(CreateRouteGroupActivity activity) {
        return activity.originalName;
    }

    public static EditText getNameField(CreateRouteGroupActivity activity) {
        return activity.nameField;
    }

    public static View getUndoButton(CreateRouteGroupActivity activity) {
        return activity.undoButton;
    }

    public static long getRouteGroupId(CreateRouteGroupActivity activity) {
        return activity.routeGroupId;
    }

    @Override
    public void onCreate(Bundle bundle) {
        setTheme(R.style.Theme_Busapp);
        super.onCreate(bundle);
        setContentView(R.layout.route_group_editor);
        
        //Set up listView
        listView = getListView();
        // Disabling item focus lets row taps reach the list's item click, and multiple-choice mode
        // makes the list track which rows are checked; save reads them with getCheckedItemIds.
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);

        SharedPreferences sharedPref = getSharedPreferences("USERPREFS", Context.MODE_PRIVATE);
        // The sort key is null when the user never chose an order; RouteSort.fromKey maps that key
        // to an order.
        String sortKey = sharedPref.getString("routes_sort_order_pref", null);
        RouteContract.Routes.RouteSort sortOrder = RouteContract.Routes.RouteSort.fromKey(sortKey);
		// Kept in a field because the adapter reads from it for the whole life of the activity; it
		// is closed in onDestroy.
		cursor = RouteContract.Routes.queryRoutes(this.getContentResolver(), sortOrder);
        
        Intent intent = getIntent();
        originalName = intent.getStringExtra("ROUTEGROUP_NAME");
        routeIds = intent.getLongArrayExtra("ROUTEGROUP_IDS");
        routeGroupId = intent.getLongExtra("ROUTEGROUP_ID", -1);

        // All three values are required; for example, a name with id -1 or 0 still opens in create
        // mode.
        isEditing = originalName != null && routeIds != null && routeGroupId > 0;

        adapter = new RouteCheckAdapter(
                getApplicationContext(),
                cursor,
                R.layout.route_list_item_checkbox,
                listView,
                routeIds);
        
        setListAdapter(adapter);
        // Called after setListAdapter so the list already has rows to mark as checked.
        adapter.restoreCheckedItems();
        
        findViewById(R.id.save).setOnClickListener(this);
        if(isEditing) {
            // Keeps the keyboard hidden at start so that the route list, not the name field, is in
            // view.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            nameField = (EditText)findViewById(R.id.name);
            nameField.setText(originalName);
            nameField.addTextChangedListener(new RouteGroupNameWatcher(this));
            undoButton = findViewById(R.id.undochanges);
            undoButton.setOnClickListener(this);
            // Undo stays disabled until the name changes or a row is tapped.
            undoButton.setEnabled(false);
            findViewById(R.id.delete).setOnClickListener(this);
        }
        else {
            // In create mode no listeners are attached and nameField and undoButton stay null, so
            // onClick never receives undo or delete here.
            findViewById(R.id.undochanges).setEnabled(false);
            findViewById(R.id.delete).setEnabled(false);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long[] checked = listView.getCheckedItemIds();
        String message = "# checked: " + checked.length;

        if(isEditing) {
            // Any tap enables undo in edit mode, even a tap that brings the checks back to their
            // original state.
            undoButton.setEnabled(true);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.save:
            long[] checked = listView.getCheckedItemIds();
            String name = ((EditText)findViewById(R.id.name)).getText().toString();
            // Whitespace-only names are rejected. When both checks fail, one dialog lists both
            // problems, each on its own dash line.
            boolean enteredName = name.trim().length() > 0;
            boolean selectedRoutes = checked != null && checked.length > 0;

            if(!selectedRoutes || !enteredName) {
                StringBuilder message = new StringBuilder(getString(R.string.fix_following_problems));
                if(!enteredName) {
                    message.append("\n - ").append(getString(R.string.routegroup_error_enter_name));
                }
                if(!selectedRoutes) {
                    message.append("\n - ").append(getString(R.string.routegroup_error_select_route));
                }

                new AlertDialog.Builder(this)
                .setTitle(R.string.could_not_save)
                .setMessage(message.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
            }
            else {
                // Updates use the routeGroupId from the intent, and inserts create a new group.
                // The activity finishes only on this path; a failed validation leaves the editor
                // open.
                if(isEditing) {
                    ContentResolver resolver = getContentResolver();
                    RouteGroup updated = new RouteGroup(name, checked);
                    RouteContract.RouteGroups.updateRouteGroup(resolver, updated, routeGroupId);
                }
                else {
                    RouteGroup newGroup = new RouteGroup(name, checked);
                    RouteContract.RouteGroups.insertRouteGroup(getContentResolver(), newGroup);
                }

                finish();
            }
            break;
        case R.id.undochanges:
            undoButton.setEnabled(false);
            nameField.setText(originalName);
            // Clears every check, restores the original ones, then redraws the rows so the
            // checkboxes match the list's state.
            if(adapter.checkable) {
            	adapter.listView.clearChoices();
            	adapter.restoreCheckedItems();
            	adapter.listView.invalidateViews();
            }
            break;
        case R.id.delete:
            // Deletion needs confirmation; "no" only closes the dialog.
            new AlertDialog.Builder(this)
            .setTitle(R.string.deleteroutegroup)
            .setIcon(android.R.drawable.ic_menu_delete)
            .setMessage(R.string.deleteroutegroup_warn)
            .setPositiveButton(android.R.string.yes, new RouteGroupDeleteListener(this))
            .setNegativeButton(android.R.string.no, null)
            .show();
            break;
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Releases the cursor opened in onCreate, which the adapter used until now.
        cursor.close();
	}

    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop reporting are paired across onStart and onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
