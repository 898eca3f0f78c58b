/*
 * Saves a new route group in two provider calls: the group row first, then its join rows keyed by
 * the id that the first insert returns.
 */
package app.busview.route.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;

import app.bus.RouteGroup;
import app.busview.route.provider.RouteContract.RouteGroups;
import app.busview.route.provider.RouteContract.RouteGroupsData;

public final class RouteGroupInsert implements Runnable {

    private final ContentResolver resolver;
    private final RouteGroup routeGroup;

    public RouteGroupInsert(ContentResolver resolver,  RouteGroup routeGroup){
        this.resolver = resolver;
        this.routeGroup = routeGroup;
    }

    @Override
    public void run() {

        Uri uri = resolver.insert(RouteGroups.routeGroupsUri, RouteGroups.toRouteGroupValues(resolver, routeGroup));

        // A null URI means the group row was not created, so no join rows are written; otherwise
        // the id is parsed from the URI's last path segment.
        if (uri != null){
            long id = ContentUris.parseId(uri);
            String message = "Row: " + id;


            //Bulk insert
            resolver.bulkInsert(ContentUris.withAppendedId(RouteGroupsData.routeGroupsDataUri, id),
                    RouteGroupsData.toRouteGroupDataValues(routeGroup, id));
        }




    }
}
