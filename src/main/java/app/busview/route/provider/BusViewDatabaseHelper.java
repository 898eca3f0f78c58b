/*
 * Creates and migrates the SQLite database behind the route provider: a routes table, a
 * routegroups table, and a routegroupsdata join table linking the two. onCreate builds the current
 * schema on a fresh install. onUpgrade applies a chain of version checks so that an older database
 * receives every later change. onOpen turns on foreign key enforcement so the join table's
 * cascades work. The static helpers add, remove, rename or recolor a route by abbreviation, and
 * the upgrade steps use them on the same handle.
 */
package app.busview.route.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import app.bus.RouteGroup;

import java.util.LinkedList;
import java.util.List;

public class BusViewDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion, and each block there keyed at or below this value then runs.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String BUSVIEW_DB = "busviewDB";

    public BusViewDatabaseHelper(Context context) {
        super(context, BUSVIEW_DB, null, DATABASE_VERSION);

    }

    /**
     * Runs only on a fresh install, so no upgrade block runs there. The join table's composite key
     * allows each group-route pair once, and both foreign keys cascade, so deleting a group or
     * route drops its join rows while enforcement is on. The helpers below look routes up by the
     * UNIQUE abbreviation.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        //Create ROUTE TABLE
        db.execSQL("CREATE TABLE routes(" +
                " _id INTEGER PRIMARY KEY," +
                "userrank INTEGER," +
                "name VARCHAR(255)," +
                "abbreviation VARCHAR(2) UNIQUE," +
                "color INTEGER" +
                ");");

        //Create ROUTE_GROUPS TABLE
        db.execSQL("CREATE TABLE routegroups(" +
                " _id INTEGER PRIMARY KEY," +
                "userrank INTEGER," +
                "name VARCHAR(255)" +
                ");");

        //CREATE ROUTE_GROUPS_DATA Table
        db.execSQL("CREATE TABLE routegroupsdata(" +
                " route_groups_id INTEGER," +
                "route_id INTEGER," +
                "PRIMARY KEY(route_groups_id, route_id)," +
                "FOREIGN KEY(route_groups_id) REFERENCES routegroups(_id) " +
                    "ON DELETE CASCADE ON UPDATE CASCADE," +
                "FOREIGN KEY(route_id) REFERENCES routes(_id) ON DELETE CASCADE ON UPDATE CASCADE" +
                ");");



    }

    /**
     * SQLite leaves foreign key enforcement off on each new connection, so it is turned on here.
     * SQLiteOpenHelper calls onOpen after onCreate and onUpgrade, so cascades are not yet active
     * while an upgrade runs. A read-only handle is skipped.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()){
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }



    /**
     * A block runs when the stored version is below its threshold, in the order written, so a
     * database at version 5 runs both oldVersion < 6 blocks and every later one. Later blocks
     * depend on earlier ones: the color and name updates only find routes that earlier blocks
     * inserted.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StringBuilder message = new StringBuilder();
        message.append("Upgrading DB ").append(BUSVIEW_DB).append(" from version ").append(oldVersion)
                .append(" to ").append(newVersion).append(". DB Read-Only: ").append(db.isReadOnly());


        // Rebuilds routes through a temporary copy with the same columns, then moves group
        // membership out of the old layout, where a group's route ids sat in one routeids text
        // column, into the routegroupsdata join table.
        if (oldVersion < 6) {
            //Step 0: Replace routes field with route ids
            //Back up ROUTES table
            db.execSQL("CREATE TEMPORARY TABLE routes_backup (" +
                    " _id INTEGER PRIMARY KEY," +
                    "userrank INTEGER," +
                    "name VARCHAR(255)," +
                    "abbreviation VARCHAR(2) UNIQUE," +
                    "color INTEGER" +
                    ");");
            db.execSQL("INSERT INTO routes_backup " +
                    "SELECT _id,userrank,name,abbreviation,color " +
                    " FROM routes");
            db.execSQL("DROP TABLE routes");

            //Recreate Table
            db.execSQL("CREATE TABLE routes(" +
                    " _id INTEGER PRIMARY KEY," +
                    "userrank INTEGER," +
                    "name VARCHAR(255)," +
                    "abbreviation VARCHAR(2) UNIQUE," +
                    "color INTEGER" +
                    ");");

            //Restore Table
            db.execSQL("INSERT INTO routes " +
                    "SELECT _id,userrank,name,abbreviation,color " +
                    " FROM routes_backup");
            db.execSQL("DROP TABLE routes_backup");

            //Step 1: Get all of the old route groups

            //Get all of the Route Groups
            Cursor cursor = db.query("routegroups", new String []{"name", "routeids"},
                    null, null,null, null, "userrank ASC");
            // The list keeps the cursor's userrank order, so the groups are reinserted in that
            // order into the empty new table and get ascending _id values, which Step 4 then
            // copies into userrank.
            List<RouteGroup> oldRouteGroups = new LinkedList<RouteGroup>();

            if (cursor != null){
                long [] routeIds;

                boolean hasItem;


                // Each row's routeids string is split on commas and parsed, so "3,7,12" becomes
                // [3, 7, 12]; an empty string splits to one empty piece and parseLong throws,
                // aborting the upgrade.
                for (hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()){



                    String [] routeIdStrings = cursor.getString(1).split(",");
                    int n = routeIdStrings.length;
                    routeIds = new long[n];
                    for (int i = 0; i < n; i++){
                        routeIds[i] = Long.parseLong(routeIdStrings[i]);
                    }

                    oldRouteGroups.add(new RouteGroup(cursor.getString(0), routeIds));

                }

                cursor.close();

            }

            //Step 2: Delete all tables

            db.execSQL("DROP TABLE routegroups");

            //Create ROUTE_GROUPS TABLE
            db.execSQL("CREATE TABLE routegroups(" +
                    " _id INTEGER PRIMARY KEY," +
                    "userrank INTEGER," +
                    "name VARCHAR(255)" +
                    ");");

            //CREATE ROUTE_GROUPS_DATA Table
            db.execSQL("CREATE TABLE routegroupsdata(" +
                    " route_groups_id INTEGER," +
                    "route_id INTEGER," +
                    "PRIMARY KEY(route_groups_id, route_id)," +
                    "FOREIGN KEY(route_groups_id) REFERENCES routegroups(_id) " +
                    "ON DELETE CASCADE ON UPDATE CASCADE," +
                    "FOREIGN KEY(route_id) REFERENCES routes(_id) ON DELETE CASCADE ON UPDATE CASCADE" +
                    ");");

            //Insert old route data
            //Step 3: Add each route group

            for (RouteGroup routeGroup : oldRouteGroups){

                ContentValues values = new ContentValues();
                values.put("name", routeGroup.name);
                long rowId = db.insert("routegroups", "name", values);

                for (long aRouteId : routeGroup.routeIds){
                    values = new ContentValues();
                    values.put("route_groups_id", rowId);
                    values.put("route_id", aRouteId);
                    // A route id repeated within one group would break the composite key;
                    // SQLiteDatabase.insert reports that by returning -1 rather than throwing, so
                    // the repeat is dropped.
                    db.insert("routegroupsdata", null, values);
                }

            }

            //Step 4: Set user rank equal to row id
            db.execSQL("UPDATE routegroups "+
                    " SET userrank = _id");
        }

        // For a database older than 4 this runs after the rebuild above and gives both groups and
        // routes a custom order equal to their id order.
        if (oldVersion < 4){
            //Set user ranks equal to row ids
            db.execSQL("UPDATE routegroups "+
                    " SET userrank = _id");
            db.execSQL("UPDATE routes "+
                    " SET userrank = _id");
        }

        //Remove route group data for routes AP and Z
        if (oldVersion < 2){
            // Removes only group membership for these two routes; the route rows stay.
            db.execSQL("DELETE FROM routegroupsdata WHERE route_id "
                    + " \tIN (SELECT _id FROM routes WHERE abbreviation='AP' "
                    + " OR abbreviation='Z');");
        }

        //Add RE, XB and XG routes, remove X
        if (oldVersion < 6){

            insertRoute(db, "RE", "Westerly Parkway Plaza", Color.parseColor("#000000"));
            insertRoute(db, "XB", "Bellefonte", Color.parseColor("#66FF99"));
            insertRoute(db, "XG", "Pleasant Gap", Color.parseColor("#00FFFF"));
            deleteRouteByAbbreviation(db, "X");

            // Deleting routes can leave a group with no join rows; this removes every group whose
            // id no longer appears in routegroupsdata, since GROUP BY with count(*) > 0 lists each
            // id present at least once.
            db.execSQL("DELETE FROM routegroups WHERE _id "
                    + " NOT IN (SELECT route_groups_id FROM routegroupsdata GROUP BY route_groups_id having count(*) > 0);");
        }

        if (oldVersion < 7){
            //Add RC and RP routes, remove RE

            insertRoute(db, "RC", "Waupelani Drive - Campus", Color.parseColor("#339900"));
            insertRoute(db, "RP", "Waupelani - Downtown", Color.parseColor("#000000"));
            deleteRouteByAbbreviation(db, "RE");

            // Same cleanup, for groups left empty by removing RE.
            db.execSQL("DELETE FROM routegroups WHERE _id "
                    + " NOT IN (SELECT route_groups_id FROM routegroupsdata GROUP BY route_groups_id having count(*) > 0);");
        }

        //Add Route WE
        if (oldVersion < 8){
            insertRoute(db, "WE", "Valley Vista Express", Color.parseColor("#FF0066"));
        }

        //Add VN, Update WE Route
        if (oldVersion < 9){
            insertRoute(db, "VN", "Toftrees / Vairo / Martin", Color.parseColor("#00FFFF"));
            updateRouteName(db, "WE", "Havershire Blvd Express");
        }

        //Update route colors
        if (oldVersion < 10){

            // Each call recolors at most one route because abbreviation is UNIQUE; an abbreviation
            // with no row is a silent no-op.
            updateRouteColor(db, "GL", Color.parseColor("#00B050"));
            updateRouteColor(db, "WE", Color.parseColor("#00FFFF"));
            updateRouteColor(db, "HP", Color.parseColor("#FF9800"));
            updateRouteColor(db, "NE", Color.parseColor("#FF0066"));
            updateRouteColor(db, "UT", Color.parseColor("#9866FF"));
            updateRouteColor(db, "XB", Color.parseColor("#CC3300"));
            updateRouteColor(db, "XG", Color.parseColor("#66FD99"));
            updateRouteColor(db, "F", Color.parseColor("#990000"));
            updateRouteColor(db, "VN", Color.parseColor("#D7C3FF"));
            updateRouteColor(db, "DT", Color.parseColor("#005382"));
            updateRouteColor(db, "SA", Color.parseColor("#C00000"));

        }

        if (oldVersion < 11){

            // M and HP are deleted before the empty-group cleanup at the end of this block, so
            // groups that held only those routes are removed as well.
            updateRouteColor(db, "GL", Color.parseColor("#009900"));
            //REMOVE M
            deleteRouteByAbbreviation(db, "M");
            //ADD HM
            insertRoute(db, "HM", "Toftrees / Nittany Mall", Color.parseColor("#FF9999"));
            //REname WE
            updateRouteName(db, "WE", "Valley Vista Express");
            //REMOVE HP
            deleteRouteByAbbreviation(db, "HP");
            //ADD P, HC
            insertRoute(db, "P", "Tussey Mt", Color.parseColor("#FF9900"));
            insertRoute(db, "HC", "Toftrees Express", Color.parseColor("#CCFF99"));
            //UPDATE UT, XG, B, F, VN
            updateRouteColor(db, "UT", Color.parseColor("#9966FF"));
            updateRouteColor(db, "XG", Color.parseColor("#66FF99"));
            updateRouteColor(db, "B", Color.parseColor("#669966"));
            updateRouteColor(db, "F", Color.parseColor("#980000"));
            updateRouteColor(db, "VN", Color.parseColor("#D73CFF"));
            //UPDATE DT, SA
            updateRouteName(db, "DT", "Downtown Football Shuttle");
            updateRouteName(db, "SA", "South Atherton Football Shuttle");

            db.execSQL("DELETE FROM routegroups WHERE _id "
                    + " NOT IN (SELECT route_groups_id FROM routegroupsdata GROUP BY route_groups_id having count(*) > 0);");

        }




    }


    /**
     * Takes two statements: the insert returns the new row id, and an update writes that id into
     * userrank, so new id 42 gets userrank 42. If the abbreviation already exists, the UNIQUE
     * constraint makes insert return -1, and the follow-up update on _id = -1 matches no row.
     */
    public static void insertRoute(SQLiteDatabase db, String abbr, String name, int color){

        ContentValues values = new ContentValues();

        values.put("name", name);
        values.put("abbreviation", abbr);
        values.put("color", color);
        long i = db.insert("routes", "name", values);

        // Clearing reuses the object so the update writes userrank alone rather than repeating
        // name, abbreviation and color.
        values.clear();

        //Set user rank equal to the new row id
        values.put("userrank", i);

        db.update("routes", values, "_id = "+ i, null);

    }

    /**
     * Join rows are deleted first and explicitly, so membership goes even when foreign keys are
     * not enforced, as during onUpgrade. The subquery must run while the route row still exists,
     * or it would find no id to match.
     */
    public static void deleteRouteByAbbreviation(SQLiteDatabase db, String abbr){
        //Delete route group data that contains route
        db.execSQL("DELETE FROM routegroupsdata WHERE route_id "
                + " \tIN (SELECT _id FROM routes WHERE abbreviation=?);", new Object[]{abbr});
        //Delete Route
        db.execSQL("DELETE FROM routes WHERE abbreviation = ?", new Object[]{abbr});

    }

    /**
     * Matches by abbreviation through a bound argument; zero matching rows is not an error.
     */
    public static void updateRouteName(SQLiteDatabase db, String abbr, String name){

        ContentValues values = new ContentValues();
        values.put("name", name);

        db.update("routes", values, "abbreviation = ?" , new String[]{
                abbr
        });

    }

    public static void updateRouteColor(SQLiteDatabase db, String abbr, int color){

        ContentValues values = new ContentValues();
        values.put("color", color);

        db.update("routes", values, "abbreviation = ?" , new String[]{
                abbr
        });

    }


}
