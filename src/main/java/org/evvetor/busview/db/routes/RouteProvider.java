/*
 * Serves routes, route groups and group membership rows from the SQLite database opened by
 * BusViewDatabaseHelper, and dispatches every operation on URI_MATCHER's integer codes. Query
 * cursors are registered for change notification on their URI. Insert, update and delete each
 * notify both the affected URI and the drawer list URI, so the combined drawer cursor built by a
 * raw UNION query refreshes whenever either table changes. Table-wide updates can also move one
 * row's userrank and renumber the rows between, and a bulk insert of group data first clears that
 * group's earlier rows inside one transaction.
 */
package org.evvetor.busview.db.routes;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import app.busview.route.provider.BusViewDatabaseHelper;
import app.busview.route.provider.RouteContract;

public class RouteProvider extends ContentProvider
{
    // Match codes: 1 routes, 2 single route, 3 route groups, 4 single route group,
    // 6 data of one route group, 7 drawer list
    public static final UriMatcher URI_MATCHER;
    /**
     * The # pattern matches a numeric path segment, which is later read with ContentUris.parseId;
     * a URI that matches no pattern yields NO_MATCH, and each switch sends that to its default
     * branch.
     */
    static
    {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URI_MATCHER.addURI("org.evvetor.busview.routes", "routes", 1);
        URI_MATCHER.addURI("org.evvetor.busview.routes", "routes/#", 2);
        URI_MATCHER.addURI("org.evvetor.busview.routes", "routegroups", 3);
        URI_MATCHER.addURI("org.evvetor.busview.routes", "routegroups/#", 4);
        URI_MATCHER.addURI("org.evvetor.busview.routes", "routegroupsdata/#", 6);
        URI_MATCHER.addURI("org.evvetor.busview.routes", "drawerlist", 7);
    }

    /**
     * Set in onCreate; the database itself is opened lazily on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate()
    {
        dbHelper = new BusViewDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        // Collection URIs get directory types and single-row URIs get item types; an unmatched URI
        // throws.
        switch (URI_MATCHER.match(uri))
        {
            case 1:
                return "vnd.android.cursor.dir/vnd.redtownbusview.routes";

            case 2:
                return "vnd.android.cursor.item/vnd.redtownbusview.routes";

            case 3:
                return "vnd.android.cursor.dir/vnd.redtownbusview.routegroups";

            case 4:
                return "vnd.android.cursor.item/vnd.redtownbusview.routegroups";

            case 6:
                return "vnd.android.cursor.dir/vnd.redtownbusview.routegroupsdata";

            case 7:
                return "vnd.android.cursor.dir/vnd.redtownbusview.drawerlist";

            default:
                throw new IllegalArgumentException("Unknown URI");
        }
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        String rawSql = null;
        // Table and id filters go on the builder, and the caller's selection is combined with them
        // when the builder runs the query.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri))
        {
            case 2:
                queryBuilder.setTables("routes");
                // parseId reads the trailing numeric segment, so routes/7 restricts the query to
                // _id=7.
                queryBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;

            case 3:
                queryBuilder.setTables("routegroups");
                break;

            case 4:
                queryBuilder.setTables("routegroups");
                queryBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;

            case 6:
                queryBuilder.setTables("routegroupsdata");
                // Code 6 filters by group id, so it returns every membership row of that group,
                // not a single row.
                queryBuilder.appendWhere("route_groups_id=" + ContentUris
                        .parseId(uri));
                break;

            case 1:
                queryBuilder.setTables("routes");
                break;

            case 7:
                // Route groups (ids offset by 10000) followed by the routes, as one list
                rawSql =
                        "select (_id + 10000) as _id, 1 AS TBL_ORDER, NULL AS R_USERRANK, "
                        + "NULL AS R_NAME, NULL AS R_COLOR, NULL AS R_ABBREVIATION, "
                        + "USERRANK AS RG_USERRANK, NAME AS RG_NAME, count(_id) as RG_COUNT "
                        + "FROM routegroups LEFT JOIN routegroupsdata "
                        + "ON routegroups._id = routegroupsdata.route_groups_id GROUP BY _id "
                        + "UNION ALL "
                        + "select _id, 2 AS TBL_ORDER, USERRANK AS R_USERRANK, NAME AS R_NAME, "
                        + "COLOR AS R_COLOR, ABBREVIATION AS R_ABBREVIATION, "
                        + "NULL AS RG_USERRANK, NULL AS RG_NAME, NULL AS RG_COUNT "
                        + "FROM routes ORDER BY TBL_ORDER ASC, " + sortOrder;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor;

        // A non-null rawSql holds the complete drawer-list SQL.
        if (rawSql == null)
        {
            cursor = queryBuilder
                    .query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }

        else
        {
            // The drawer SQL already carries its own ordering, so no arguments are bound.
            cursor = db.rawQuery(rawSql, null);
        }
        // Get ready to be informed about updates to the URI

        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Bulk insert routes, or the data of a route group, replacing any prior records
     * for that route group
     *
     * @param uri    the URI of the routes or route groups data table
     * @param values the column values to insert
     *
     * @return The number of inserted rows
     */

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        int match = URI_MATCHER.match(uri);

        int rowsAffected;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (match)
        {
            case 1:
                // The inherited bulkInsert calls insert once per value, and the surrounding
                // transaction commits all of those rows together or none of them.
                db.beginTransaction();
                try
                {
                    rowsAffected = super.bulkInsert(uri, values);
                    db.setTransactionSuccessful();
                }
                finally
                {
                    // Commit the transaction
                    db.endTransaction();
                    // The notification sits in finally, so observers are told even when an insert
                    // throws and the transaction rolls back.
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;

            case 6:

                // Open a new transaction
                db.beginTransaction();
                try
                {
                    // Delete any rows for the given id
                    if (values.length > 0)
                    {
                        // Only the group named by the first value's route_groups_id is cleared, so
                        // the values in one call are expected to share that group; an empty array
                        // deletes nothing.
                        delete(ContentUris.withAppendedId(RouteContract.RouteGroupsData.routeGroupsDataUri,
                                values[0].getAsLong("route_groups_id")), null,
                                null);
                    }

                    // Insert the route data
                    rowsAffected = super.bulkInsert(uri, values);

                    // Commit the transaction
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }

                break;

            default:
                // Other URIs are inserted row by row without a shared transaction, and insert
                // throws for any URI it does not handle.
                rowsAffected = super.bulkInsert(uri, values);
                break;
        }

        return rowsAffected;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsAffected;

        switch (URI_MATCHER.match(uri))
        {
            case 1:
            case 3:

                String table;
                // Cases 1 and 3 differ only in the table name.
                if (URI_MATCHER.match(uri) == 1)
                {
                    table = "routes";
                }
                else
                {
                    table = "routegroups";
                }

                try
                {
                    // The transaction keeps the three rank statements together, so a failure
                    // cannot leave the ranks half-moved.
                    db.beginTransaction();
                    // Only manage userrank
                    if (values != null && values.size() == 3 &&
                            values.containsKey("fromuserrank"))
                    {
                        // A rank move is recognized only when values holds exactly three keys
                        // including fromuserrank; touserrank and _id are read from the same
                        // values.
                        long fromUserRank = values.getAsLong("fromuserrank");
                        long toUserRank = values.getAsLong("touserrank");

                        // When moving up (to less than from), ranks from to through from minus 1
                        // go up by one; for example, moving from 5 to 2 turns ranks 2, 3 and 4
                        // into 3, 4 and 5.
                        db.execSQL("UPDATE " + table + " SET userrank = userrank + 1 WHERE userrank > " +
                                (toUserRank - 1) + " AND userrank < " +
                                fromUserRank);

                        // When moving down (to greater than from), ranks from from plus 1 through
                        // to drop by one; for example, moving from 2 to 5 turns 3, 4 and 5 into 2,
                        // 3 and 4. For any one move, only one of the two statements can match
                        // rows.
                        db.execSQL("UPDATE " + table + " SET userrank = userrank - 1 WHERE userrank < " +
                                (toUserRank + 1) + " AND userrank > " +
                                fromUserRank);
                        // The moved row then takes the target rank, filling the slot that the
                        // shift freed.
                        db.execSQL("UPDATE " + table + " SET userrank = " +
                                toUserRank + " WHERE _id = " + values
                                .getAsLong("_id"));
                        // A rank move reports 0 rows, not a count.
                        rowsAffected = 0;
                    }
                    else
                    {

                        // Any other values are applied as a plain update of the table with the
                        // caller's selection.
                        rowsAffected = db.update(table, values, selection, selectionArgs);
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    // Commit the transaction
                    db.endTransaction();
                }

                break;

            case 2:
                rowsAffected = db.update("routes", values,
                        "_id=" + ContentUris.parseId(uri), null);
                getContext().getContentResolver().notifyChange(uri, null);
                getContext().getContentResolver()
                        .notifyChange(RouteContract.DrawerRoutes.drawerListUri, null);
                // Single-row updates return here after notifying, so they skip the shared
                // notification at the end.
                return rowsAffected;

            case 4:
                rowsAffected = db.update("routegroups", values,
                        "_id=" + ContentUris.parseId(uri), null);
                getContext().getContentResolver().notifyChange(uri, null);
                getContext().getContentResolver()
                        .notifyChange(RouteContract.DrawerRoutes.drawerListUri, null);
                return rowsAffected;

            default:
                throw new UnsupportedOperationException("Cannot update URI: " + uri);
        }

        // Only the whole-table cases 1 and 3 reach this point.
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver()
                .notifyChange(RouteContract.DrawerRoutes.drawerListUri, null);

        return rowsAffected;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri resultUri;

        switch (URI_MATCHER.match(uri))
        {
            case 1:
            case 3:
                String tableName;

                if (URI_MATCHER.match(uri) == 1)
                {
                    tableName = "routes";
                }
                else
                {
                    tableName = "routegroups";
                }

                ContentValues cv = new ContentValues();
                // The name column is the null-column hack, so an empty values set still inserts a
                // row.
                long id = db.insert(tableName, "name", values);
                if (id < 0)
                {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                // A new route or group starts with userrank equal to its row id; for example, row
                // 12 gets userrank 12, so each new row starts with a distinct rank.
                cv.put("userrank", id);
                db.update(tableName, cv, "_id = ?", new String[]{id + ""});
                // The returned URI ends in the new id, for example routes/12.
                resultUri = ContentUris.withAppendedId(uri, id);
                break;

            case 6:
                // replace overwrites a row that conflicts on a unique key. A failed replace returns
                // -1 and throws.
                long dataId = db.replace("routegroupsdata", null, values);
                if (dataId < 0)
                {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                resultUri = ContentUris.withAppendedId(uri, dataId);
                break;

            default:
                throw new IllegalArgumentException("Cannot insert into URI: " + uri);
        }

        // Observers of the new row's URI and of the drawer list are both told about the insert.
        getContext().getContentResolver().notifyChange(resultUri, null);
        getContext().getContentResolver()
                .notifyChange(RouteContract.DrawerRoutes.drawerListUri, null);

        return resultUri;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs)
    {
        int deleteCount;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (URI_MATCHER.match(uri))
        {
            case 1:
                // Whole-table deletes pass the caller's filter through unchanged, and a null where
                // deletes every row.
                deleteCount = db.delete("routes", where, selectionArgs);
                break;

            case 2:
                long accountId = ContentUris.parseId(uri);
                // The id restriction is always applied, and the caller's where is ANDed in
                // parentheses, for example _id=3 AND (name=?).
                deleteCount = db.delete("routes",
                        TextUtils.isEmpty(where) ? "_id=" + accountId
                                : "_id=" + accountId + " AND (" + where + ")",
                        selectionArgs);
                break;

            case 3:
                deleteCount = db.delete("routegroups", where, selectionArgs);
                break;

            case 4:
                accountId = ContentUris.parseId(uri);
                String dataTableDeleteWhere = "route_groups_id=" + accountId;
                String groupTableDeleteWhere = TextUtils.isEmpty(where) ? "_id=" + accountId
                        : "_id=" + accountId + " AND (" + where + ")";
                // The group's membership rows are removed first, by id alone and regardless of
                // where, and then the group row itself; deleteCount counts only group rows.
                db.delete("routegroupsdata", dataTableDeleteWhere, null);
                deleteCount = db.delete("routegroups", groupTableDeleteWhere, selectionArgs);
                break;

            case 6:
                accountId = ContentUris.parseId(uri);
                // Clears the membership rows of one group; bulkInsert relies on this to replace a
                // group's data.
                deleteCount = db.delete("routegroupsdata",
                        TextUtils.isEmpty(where) ? "route_groups_id=" + accountId
                                : "route_groups_id=" + accountId + " AND (" + where + ")",
                        selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Cannot delete from URI: " + uri);
        }

        // notify all listeners of changes and return itemCount
        getContext().getContentResolver()
                .notifyChange(uri, null);
        // The drawer list is also notified, because it combines both tables.
        getContext().getContentResolver()
                .notifyChange(RouteContract.DrawerRoutes.drawerListUri,
                        null);

        return deleteCount;
    }
}
