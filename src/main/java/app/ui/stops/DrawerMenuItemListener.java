/*
 * Menu item handler that loads its stored route group into the drawer fragment when clicked, then
 * returns true to mark the click as consumed.
 */
package app.ui.stops;

import android.view.MenuItem;

import app.bus.RouteGroup;

import org.evvetor.busview.fragments.DrawerListFragment;

public class DrawerMenuItemListener implements MenuItem.OnMenuItemClickListener {
    
    public final DrawerListFragment fragment;
    public final RouteGroup routeGroup;
    
    public DrawerMenuItemListener(DrawerListFragment fragment, RouteGroup routeGroup) {
        this.fragment = fragment;
        this.routeGroup = routeGroup;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        fragment.loadRouteGroup(this.routeGroup);
        return true;
    }

}
