/*
 * Creates and opens the SQLite database routeFeedDB at schema version 1. It holds routes, stops, a
 * route-stop link table, and cached route XML and timetable HTML with etag and lmd text columns.
 * getInstance shares one helper built on the application context, and onOpen enables the foreign
 * keys that make the cascades work.
 */
package app.net.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static DatabaseHelper instance;

    /**
     * Synchronized so that two first callers cannot create two helpers; the application context
     * keeps the helper from holding a shorter-lived context.
     */
    public static final synchronized SQLiteOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public DatabaseHelper(Context context) {
        super(context, "routeFeedDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // routeId and abbreviation are UNIQUE because the other tables' foreign keys reference
        // them, and SQLite requires a unique parent key.
        db.execSQL("CREATE TABLE route(" +
                " _id BIGINT PRIMARY KEY NOT NULL," +
                "routeId BIGINT NOT NULL UNIQUE," +
                "abbreviation VARCHAR(2) NOT NULL UNIQUE," +
                "name VARCHAR(300) NOT NULL," +
                "color INTEGER NOT NULL," +
                "traceFileName VARCHAR(100) NOT NULL" +
                ");");

        db.execSQL("CREATE TABLE stop(" +
                " _id BIGINT PRIMARY KEY NOT NULL," +
                "stopId BIGINT NOT NULL UNIQUE," +
                "name VARCHAR(300) NOT NULL," +
                "latitude DOUBLE NOT NULL," +
                "longitude DOUBLE NOT NULL" +
                ");");

        // The composite key allows each route-stop pair once, and deleting a route or stop removes
        // its links.
        db.execSQL("CREATE TABLE routestop(" +
                " routeId BIGINT NOT NULL," +
                "stopId BIGINT NOT NULL," +
                " PRIMARY KEY (routeId,stopId)," +
                "FOREIGN KEY(routeId) REFERENCES route(routeId) ON DELETE CASCADE ON UPDATE CASCADE," +
                "FOREIGN KEY(stopId) REFERENCES stop(stopId) ON DELETE CASCADE ON UPDATE CASCADE" +
                ");");

        db.execSQL("CREATE TABLE routeXml(" +
                " routeId BIGINT PRIMARY KEY NOT NULL," +
                "routeXml CLOB NOT NULL," +
                "etag TEXT," +
                "lmd TEXT," +
                "FOREIGN KEY(routeId) REFERENCES route(routeId) ON DELETE CASCADE ON UPDATE CASCADE" +
                ");");

        // Keyed by abbreviation, so renaming a route's code cascades to its cached timetable.
        db.execSQL("CREATE TABLE timetableHtml(" +
                " routeAbbreviation VARCHAR(2) NOT NULL UNIQUE," +
                "html CLOB NOT NULL," +
                "etag TEXT," +
                "lmd TEXT," +
                "FOREIGN KEY(routeAbbreviation) REFERENCES route(abbreviation) ON DELETE CASCADE ON UPDATE CASCADE" +
                ");");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The message is built but not logged anywhere; no schema migration is done
        String message = "Upgrading DB routeFeedDB from version " + oldVersion + " to " + newVersion
                + ". DB Read-Only: " + db.isReadOnly();
    }
}
