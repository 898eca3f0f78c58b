/*
 * Menu item handler that opens the drawer fragment's route group editor for its stored group and
 * id. Despite its name it is an ordinary click listener, and it always reports the click as
 * handled.
 */
package app.ui.stops;

import android.view.MenuItem;

import app.bus.RouteGroup;

import org.evvetor.busview.fragments.DrawerListFragment;

public class DrawerMenuItemLongListener implements MenuItem.OnMenuItemClickListener {
    
    public final DrawerListFragment fragment;
    public final RouteGroup routeGroup;
    public final long groupId;
    
    public DrawerMenuItemLongListener(DrawerListFragment fragment, RouteGroup routeGroup, long groupId) {
        this.fragment = fragment;
        this.routeGroup = routeGroup;
        this.groupId = groupId;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        fragment.openRouteGroupEditor(this.routeGroup, this.groupId);
        return true;
    }

}
