/*
 * Deletes one route group by appending its id to the group URI and passing that URI to the
 * provider's delete, packaged as a Runnable for a background thread.
 */
package app.busview.route.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;

import app.busview.route.provider.RouteContract.RouteGroups;

public final class RouteGroupDelete implements Runnable {

    private final ContentResolver resolver;
    private final long routeGroupId;

    public RouteGroupDelete(ContentResolver resolver,  long routeGroupId ){
        this.resolver = resolver;
        this.routeGroupId = routeGroupId;
    }

    @Override
    public void run() {

        Uri uri = ContentUris.withAppendedId(RouteGroups.routeGroupsUri, routeGroupId);

        int rowsDeleted = resolver.delete(uri, null, null);

        // Only exactly one deleted row counts as success; zero, as for an id that no longer
        // exists, takes the error branch.
        if (rowsDeleted != 1){
            StringBuilder builder = new StringBuilder();
            builder.append("Error occurred when deleting Route Group ").append(routeGroupId);
        }

    }
}
