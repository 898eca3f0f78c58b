/*
 * Saves an edited route group. It updates the name on the group row with the given id, and only if
 * exactly one row changed does it bulk-insert join rows for the group's current routeIds under
 * that same id.
 */
package app.busview.route.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import app.bus.RouteGroup;
import app.busview.route.provider.RouteContract.RouteGroups;
import app.busview.route.provider.RouteContract.RouteGroupsData;

public final class RouteGroupUpdate implements Runnable {

    private final ContentResolver resolver;
    private final RouteGroup routeGroup;
    /**
     * Id of the row to update; routeGroup supplies the new name and the route ids.
     */
    private final long routeGroupId;

    public RouteGroupUpdate(ContentResolver resolver, long routeGroupId, RouteGroup routeGroup){
        this.resolver = resolver;
        this.routeGroupId = routeGroupId;
        this.routeGroup = routeGroup;
    }

    @Override
    public void run() {

        final long rowId = routeGroupId;

        //Update Route Group Table
        Uri uri = ContentUris.withAppendedId(RouteGroups.routeGroupsUri, rowId);
        ContentValues values = RouteGroups.toRouteGroupValues(resolver, routeGroup);
        // update returns the number of rows changed, so zero means no group has this id.
        int rowsAffected = resolver.update(uri, values, null, null);

        // The data insert is skipped when the group row update did not affect exactly one row.
        if (rowsAffected != 1){
            StringBuilder builder = new StringBuilder();
            builder.append("Error saving Route Group with id ").append(rowId).append(".Rows Affected: ").append(rowsAffected);
            return;
        }

        //Insert Route Group data
        int rowsInserted = resolver.bulkInsert(ContentUris.withAppendedId(RouteGroupsData.routeGroupsDataUri, rowId),
                RouteGroupsData.toRouteGroupDataValues(routeGroup, rowId));

        // Success means one inserted row per route id, so three ids with two rows inserted takes
        // this error branch.
        if (rowsInserted != routeGroup.routeIds.length){
            StringBuilder builder = new StringBuilder();
            builder.append("Error saving Route Group with id ").append(rowId).append(".Rows Affected: ").append(rowsInserted);
        }



    }
}
