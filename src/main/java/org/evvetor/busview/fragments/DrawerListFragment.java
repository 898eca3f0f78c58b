/*
 * Shows routes and route groups together in a drawer list, fed by one cursor loader whose sort
 * orders are read from the "USERPREFS" shared preferences. A tapped row is rebuilt from its cursor
 * columns as a Route or a RouteGroup and passed to whichever listener the host has set. A long
 * press builds a context menu: group actions call back into this fragment to view or edit the
 * group, and route items are handled in onContextItemSelected. The toolbar's menu items open the
 * group creation screen or the sort settings screen. A sort result flagged SORT_CHANGED restarts
 * the loader, so onCreateLoader runs again and picks up the new order.
 */
package org.evvetor.busview.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.bus.Route;
import app.bus.RouteAdapter;
import app.bus.RouteGroup;
import app.busview.route.provider.RouteContract;
import app.ui.stops.DeleteRouteGroupMenuListener;
import app.ui.stops.DrawerMenuItemListener;
import app.ui.stops.DrawerMenuItemLongListener;

import org.evvetor.busview.R;
import org.evvetor.busview.activities.CreateRouteGroupActivity;
import org.evvetor.busview.activities.RouteSortPreferencesActivity;
import org.evvetor.busview.activities.TimeTableViewer;

public class DrawerListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, Toolbar.OnMenuItemClickListener {
    /**
     * Stays null until the host calls setRouteListener; while it is null, taps on route rows are
     * ignored.
     */
    public RouteListener routeListener;
    public RouteGroupListener routeGroupListener;
    /**
     * Created empty in onActivityCreated, then given each new cursor in onLoadFinished and
     * released in onLoaderReset.
     */
    public RouteAdapter adapter;
    /**
     * Assigned in onActivityCreated, before initLoader runs, because onCreateLoader reads both
     * sort keys from it.
     */
    public SharedPreferences sharedPreferences;

    public DrawerListFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize user preferences
        this.sharedPreferences = getActivity().getSharedPreferences("USERPREFS", Context.MODE_PRIVATE);

        // Put in our customized text in the "no content" text view.
        setEmptyText(getString(R.string.loading_routes));
        // The list is shown at once, so the "loading" empty text stays visible until the first
        // cursor reaches the adapter.
        setListShown(true);
        getListView().setDividerHeight(0);

        // Create an empty adapter we will use to display the loaded data.
        // The cursor is set in onLoadFinished()
        adapter = new RouteAdapter(getActivity());
        setListAdapter(adapter);

        // Long presses on rows now reach this fragment's onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one if none exists.
        getLoaderManager().initLoader(0, null, this);

    }

    /**
     * Restarting loader id 0 replaces the existing loader and calls onCreateLoader again, which
     * re-reads the sort preferences; initLoader would simply reconnect to the old loader.
     */
    public void restartRouteLoader() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderIcon(android.R.drawable.ic_menu_directions);

        // Route group rows carry their id offset by 10000, route rows
        // carry the plain row id
        if (info.id > 10000L) {
            // Example: a row id of 10003 gives route group 3.
            long routeGroupId = info.id - 10000L;
            getActivity().onCreateContextMenu(menu, v, menuInfo);
            menu.setHeaderIcon(android.R.drawable.ic_menu_manage);

            // The group is looked up by the derived id. Its name becomes the menu title, and each
            // of the three items gets a listener that holds this fragment.
            RouteGroup group = RouteContract.RouteGroups.getRouteGroup(getActivity().getContentResolver(), routeGroupId);

            // Now, add the menu action options
            MenuItem viewroutegroup = menu.add(R.string.viewroutegroup);
            viewroutegroup.setOnMenuItemClickListener(new DrawerMenuItemListener(this, group));
            MenuItem editroutegroup = menu.add(R.string.editroutegroup);
            editroutegroup.setOnMenuItemClickListener(new DrawerMenuItemLongListener(this, group, routeGroupId));
            MenuItem deleteroutegroup = menu.add(R.string.deleteroutegroup);
            deleteroutegroup.setOnMenuItemClickListener(new DeleteRouteGroupMenuListener(this, routeGroupId));
            menu.setHeaderTitle(group.name);
        } else {
            // if bus...

            // Get the bus name
            Route route = RouteContract.Routes.getRoute(getActivity().getContentResolver(), info.id);
            // The inflated items for route rows are handled by their ids in onContextItemSelected.
            menu.setHeaderTitle(route.name);
            getActivity().getMenuInflater().inflate(R.menu.busselect_context_menu, menu);
        }

    }

    /**
     * Called when a new Loader needs to be created.  There is
     * only one Loader, so the ID is not used.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id,
                                         Bundle args) {
        FragmentActivity activity = getActivity();
        // The route sort comes from the stored key; if the preference was never written, null is
        // passed to fromKey.
        RouteContract.Routes.RouteSort sort = RouteContract.Routes.RouteSort.fromKey(sharedPreferences.getString("routes_sort_order_pref", null));
        String rgSort = sharedPreferences.getString("routegroups_sort_order_pref", null);
        // DATE_CREATED is the default group sort. The loop replaces it with the first constant
        // whose label equals the stored string, so a missing or unmatched value keeps the default.
        RouteContract.RouteGroups.RouteGroupSort rgs = RouteContract.RouteGroups.RouteGroupSort.DATE_CREATED;
        for (RouteContract.RouteGroups.RouteGroupSort rgsort : RouteContract.RouteGroups.RouteGroupSort.values()) {
            if (rgsort.label.equals(rgSort)) {
                rgs = rgsort;
                break;
            }
        }

        // Both sort orders go to a single loader that returns the combined drawer rows.
        return RouteContract.DrawerRoutes.createRouteListLoader(activity, sort, rgs);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        FragmentActivity activity;
        // If the fragment is detached, getActivity() is null and the click is reported as
        // unhandled.
        if ((activity = getActivity()) != null) {
            if (item.getItemId() == R.id.addroutegroup) {
                Intent intent = new Intent(activity.getApplicationContext(), CreateRouteGroupActivity.class);
                startActivity(intent);
                return true;
            } else if (item.getItemId() == R.id.change_sort_order) {
                // Started for a result so onActivityResult can tell this screen's return apart by
                // ROUTE_SORT_REQ_CODE.
                startActivityForResult(new Intent(activity.getApplicationContext(), RouteSortPreferencesActivity.class), ROUTE_SORT_REQ_CODE);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static final int ROUTE_SORT_REQ_CODE = 105;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ROUTE_SORT_REQ_CODE) {
            // The list reloads only when the sort screen returns data with SORT_CHANGED set to
            // true; a null or unflagged result leaves it as it is.
            if (data != null && data.getBooleanExtra("SORT_CHANGED", false)) {
                restartRouteLoader();
            }
        }
    }

    /**
     * Opens the group creation activity with the group's id, name and route id array as extras;
     * the context menu's edit item reaches this method through its listener.
     */
    public final void openRouteGroupEditor(RouteGroup info, long groupId) {
        Intent intent = new Intent(getActivity().getApplicationContext(), CreateRouteGroupActivity.class);

        long[] routes = info.routeIds;

        intent.putExtra("ROUTEGROUP_ID", groupId);
        intent.putExtra("ROUTEGROUP_NAME", info.name);
        intent.putExtra("ROUTEGROUP_IDS", routes);
        startActivity(intent);
    }

    public final void loadRouteGroup(RouteGroup info) {
        routeGroupListener.onRouteGroupSelected(info);
    }

    public final void loadRoute(Route info) {
        routeListener.onRouteSelected(info);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long rowid) {
        // Get the cursor, positioned to the corresponding row in the result set
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        // Column 1 flags whether the row is a route group
        boolean isRouteGroup = cursor.getInt(1) == 1;

        // Exactly one of these two is filled, depending on the row type.
        Route info = null;
        RouteGroup routeGroupInfo = null;
        if (isRouteGroup) {
            // Columns are read by position: 0 is the id (offset by 10000 for groups), 7 and 8 are
            // the group's name and route count, and 3, 4 and 5 are the route's name, color and
            // abbreviation. Any change to the loader's column order must keep this mapping.
            long routeGroupId = cursor.getLong(0) - 10000L;
            String routeGroupName = cursor.getString(7);
            int numRoutes = cursor.getInt(8);

            routeGroupInfo = new RouteGroup(routeGroupId, routeGroupName, numRoutes);
        } else {
            long routeId = cursor.getLong(0);
            String routeName = cursor.getString(3);
            int color = cursor.getInt(4);
            String abbreviation = cursor.getString(5);

            info = new Route(routeId, routeName, abbreviation, color);
        }

        // The selection is dropped if the matching listener has not been set.
        if (isRouteGroup) {
            if (routeGroupListener != null) {
                loadRouteGroup(routeGroupInfo);
            }
        } else {
            if (routeListener != null) {
                loadRoute(info);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The route is fetched by the row id before the switch, because both items act on it.
        Route route = RouteContract.Routes.getRoute(getActivity().getContentResolver(), info.id);
        switch (item.getItemId()) {
            case R.id.view_route:
                String message = "Loading route: " + route.name;
                routeListener.onRouteSelected(route);
                return true;
            case R.id.view_schedule:
                Intent intent = new Intent(getActivity(), TimeTableViewer.class);
                // The Route object itself travels as an extra, which requires it to be Parcelable
                // or Serializable.
                intent.putExtra("ROUTE", route);
                startActivity(intent);
                return true;
            default:
                return false;
        }
    }

    /**
     * Called when the Loader has finished loading its results.
     * In listfragment, we just assign result to our adapter.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
        // when the cursor is loaded here, the cursor is assigned to the list view.
        adapter.swapCursor(result);
    }

    /**
     * Called when the Loader is reset; the adapter drops its cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null lets the adapter let go of the cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    public void setRouteListener(RouteListener routeListener) {
        this.routeListener = routeListener;
    }

    public void setRouteGroupListener(RouteGroupListener routeGroupListener) {
        this.routeGroupListener = routeGroupListener;
    }

    /**
     * Implemented by the host to receive a route chosen by a tap or by the "view route" context
     * item.
     */
    public interface RouteListener {
        void onRouteSelected(Route info);
    }

    /**
     * Implemented by the host to receive a group chosen by a tap or by the "view route group"
     * context item.
     */
    public interface RouteGroupListener {
        void onRouteGroupSelected(RouteGroup info);
    }
}
