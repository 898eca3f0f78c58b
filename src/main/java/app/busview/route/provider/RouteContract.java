/*
 * Defines the content URIs, projections and sort choices that clients use with the route provider,
 * plus helpers that query it through a ContentResolver. Routes and route groups are read
 * synchronously into Route and RouteGroup objects; a group takes two queries, its own row and then
 * its route ids from the join-table URI. Group inserts, updates and deletes go to Runnable classes
 * started on new threads. DrawerRoutes builds a loader for the combined drawer list with a two-key
 * sort.
 */
package app.busview.route.provider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import app.bus.Route;
import app.bus.RouteGroup;

import java.util.ArrayList;

public final class RouteContract {

    public static final Uri contentUri = Uri.parse("content://org.evvetor.busview.routes");

    private abstract static class BaseContract{

    }

    public interface SortOrder {

    }

    public interface RouteGroupEdit {

    }

    public static interface Identified{
        long getId();
        long getRank();
    }


    public static final class Routes extends BaseContract {

        public final static Uri routesUri = Uri.withAppendedPath(contentUri, "routes");

        public final static String[] routeProjection = {
                "_id", "userrank", "name",
                "abbreviation", "color"
        };

        /**
         * column is the SQL column used in ORDER BY; label is the string key that fromKey matches
         * on.
         */
        public enum RouteSort implements SortOrder {
            ABBREVIATION("abbreviation", "abbreviation"),
            NAME("name", "name"),
            USER("userrank", "custom");

            public final String column;
            public final String label;

            private RouteSort(String column, String label){
                this.column = column;
                this.label = label;
            }

            /**
             * Returns the constant whose label equals the key, so "custom" gives USER; an unknown
             * or null key falls back to ABBREVIATION rather than failing.
             */
            public static RouteSort fromKey(String key) {

                for (RouteSort sort : RouteSort.values()){
                    if (sort.label.equals(key)){
                        return sort;
                    }
                }

                return RouteSort.ABBREVIATION;

            }
        }

        /**
         * The sort column goes straight into the ORDER BY text, so USER gives "userrank ASC".
         */
        public static Cursor queryRoutes(ContentResolver resolver, RouteSort sort) {
            return resolver.query(routesUri, routeProjection, null,
                    null, sort.column + " ASC");
        }

        /**
         * Appends the id to the routes URI and builds the Route from the cursor's current row.
         * Returns null when the cursor is null or empty, and closes the cursor in either case.
         */
        public static Route getRoute(ContentResolver resolver, long id) {

            Uri contentUri = ContentUris.withAppendedId(routesUri, id);
            Cursor cursor = resolver.query(contentUri, routeProjection, null, null, null);//default sort
            Route route = null;
            if (cursor != null){
                if (cursor.moveToFirst()){
                    route = new Route(cursor);
                }
                cursor.close();
            }
            return route;
        }

        /**
         * abbreviation is UNIQUE in the schema, so at most one row matches; the value is passed as
         * a bound argument.
         */
        public static Route getRouteByAbbreviation(ContentResolver resolver, String abbreviation) {
            //get route via abbreviation
            String whereClause = "abbreviation=?";
            String [] selectionArgs = {abbreviation};
            Cursor cursor = resolver.query(routesUri, routeProjection, whereClause, selectionArgs, null);
            Route route = null;
            if (cursor != null){
                if (cursor.moveToFirst()){
                    route = new Route(cursor);
                }
                cursor.close();
            }
            return route;
        }
    }

    public static final class RouteGroups extends BaseContract {

        public final static Uri routeGroupsUri = Uri.withAppendedPath(contentUri, "routegroups");

        public enum RouteGroupSort implements SortOrder {
            DATE_CREATED("_id", "date"),
            NAME("name", "name"),
            USER("userrank", "custom");

            public final String column;
            public final String label;

            private RouteGroupSort(String column, String label){
                this.column = column;
                this.label = label;
            }
        }

        /**
         * Reads the group row with every column (null projection), then fills routeIds with a
         * second query on the join table; returns null if the group row is missing.
         */
        public static RouteGroup getRouteGroup(ContentResolver resolver, long id) {

            Uri contentUri = ContentUris.withAppendedId(routeGroupsUri, id);
            Cursor cursor = resolver.query(contentUri, null, null, null, null);//default sort
            RouteGroup routeGroup= null;
            if (cursor != null){
                if (cursor.moveToFirst()){
                    routeGroup = new RouteGroup(cursor);
                    long[] routeIds = RouteGroupsData.getRouteIds(resolver, routeGroup.id);
                    routeGroup.routeIds = routeIds;
                }
                cursor.close();
            }
            return routeGroup;
        }

        /**
         * Each call starts a new thread and returns at once, so callers get no result, and two
         * calls, such as an insert followed by a delete, are not ordered against each other.
         */
        public static void runAsync(Runnable task){
            new Thread(task).start();
        }

        public static void updateRouteGroup(ContentResolver resolver,  final RouteGroup routeGroup, long oldRouteGroupId) {
            runAsync(new RouteGroupUpdate(resolver, oldRouteGroupId, routeGroup));

        }

        public static void insertRouteGroup(ContentResolver resolver,  final RouteGroup routeGroup) {
            runAsync(new RouteGroupInsert(resolver, routeGroup));
        }

        public static void deleteRouteGroup(ContentResolver resolver,  long routeGroupId) {
          runAsync(new RouteGroupDelete(resolver, routeGroupId));
        }

        /**
         * Only the name goes into the values; route membership is written separately through
         * RouteGroupsData.
         */
        public static ContentValues toRouteGroupValues(ContentResolver resolver, final RouteGroup routeGroup){
            ContentValues values = new ContentValues();
            values.put("name", routeGroup.name);
            return values;
        }

    }

    public static final class RouteGroupsData extends BaseContract {

        public final static Uri routeGroupsDataUri = Uri.withAppendedPath(contentUri, "routegroupsdata");

        public static final String [] routeIdProjection = {"route_id"};


        //get the route ids of a route group, ordered by route id
        public static long[] getRouteIds(ContentResolver resolver, long routeGroupId) {

           // The group id is appended to the join-table URI; a null cursor or no rows yields an
           // empty array, never null.
           ArrayList<Long> listRouteIds = new ArrayList<>();

            Uri uri = ContentUris.withAppendedId(routeGroupsDataUri, routeGroupId);
            Cursor cursor = resolver.query(uri, routeIdProjection, null, null, "route_id ASC");

            if (cursor != null){

                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()){
                    listRouteIds.add(cursor.getLong(0));
                }

                cursor.close();

            }

            int n = listRouteIds.size();
            long [] routeIds = new long[n];
            for (int i = 0; i < n; i++){
                routeIds[i] = listRouteIds.get(i);
            }
            return routeIds;
        }

        /**
         * Builds one row per route id, all keyed to rowId, so routeIds [4, 9] with rowId 2 give
         * (2, 4) and (2, 9); an empty routeIds gives an empty array.
         */
        public static ContentValues[] toRouteGroupDataValues(final RouteGroup routeGroup, long rowId){

            ArrayList<ContentValues> listContentValues = new ArrayList<>();

            for (long routeId : routeGroup.routeIds){
                ContentValues values = new ContentValues();
                values.put("route_groups_id", rowId);
                values.put("route_id", routeId);
                listContentValues.add(values);
            }

            int n = listContentValues.size();
            ContentValues [] values = new ContentValues[n];
            values = listContentValues.toArray(values);
            return values;

        }



    }




    public static final class DrawerRoutes {

        public static final Uri drawerListUri = Uri.withAppendedPath(contentUri, "drawerlist");

        public static CursorLoader createRouteListLoader(Activity context,
                                                         Routes.RouteSort routeSort, RouteGroups.RouteGroupSort routeGroupSort) {

            // DATE_CREATED sorts by bare _id while other group sorts use an RG_ prefix, and the
            // route sort always uses R_. NAME with USER gives "R_name ASC, RG_userrank ASC", and
            // ABBREVIATION with DATE_CREATED gives "R_abbreviation ASC, _id ASC". These names must
            // exist in the cursor that the drawerlist URI returns.
            String groupSortColumn = (routeGroupSort == RouteGroups.RouteGroupSort.DATE_CREATED) ?
                    routeGroupSort.column : "RG_" + routeGroupSort.column;

            String sortOrder = String.format("%s ASC, %s ASC",
                    "R_" + routeSort.column, groupSortColumn);

            return new CursorLoader(context, drawerListUri, null, null, null, sortOrder);
        }
    }



}
