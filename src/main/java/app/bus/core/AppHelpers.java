/*
 * Static helpers for app wiring (the analytics tracker, the updater's foreground notice,
 * consent-aware ad requests, rank moves through a content provider) and for the transit feed. Feed
 * methods come in download, store and cached groups: download methods fetch JSON or text from the
 * realtime base URL, store methods write it to the route, stop, routestop, routeXml and
 * timetableHtml tables of the caller's database helper, and cached methods read it back. Trace and
 * timetable downloads are conditional: the caller passes the previously stored CachedText, gets
 * null when that copy is still current, and otherwise stores the returned text with its new
 * validators. Lookups by abbreviation join through the route table, so routes must be stored
 * before their stops and traces can be found that way.
 */
package app.bus.core;

import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import app.bus.core.map.loader.RouteShapes;
import app.busview.route.provider.RouteContract;
import app.feed.cache.BusDataRepository;
import app.feed.cache.CachedText;
import app.feed.cache.MsDateParser;
import app.feed.cache.TaggedInputStream;
import app.feed.cache.UrlLoader;
import app.model.RouteInfo;
import app.model.StopDetails;
import app.model.Waypoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.evvetor.busview.R;
import org.evvetor.busview.activities.BusApplication;
import org.evvetor.busview.datafeed.ex.NoCacheChangeException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * App helpers: the analytics tracker, the updater's foreground notice, ad requests, user rank
 * moves, and the transit feed with its cache in the routeFeedDB database.
 *
 * The feed answers JSON under the remote config's realtime_url: rest/Routes (the route list),
 * rest/Routes/{routeId}/Stops (a route's stops), rest/Vehicles?routeIds=1,2 (live vehicles) and
 * traces/{file} (a route's trace XML); timetable pages are timetable_url + abbreviation.
 */
public final class AppHelpers {

    /** The app's analytics tracker. */
    public static Tracker getTracker(Context context) {
        // The cast requires the application object to be a BusApplication; any other Application
        // subclass throws ClassCastException here.
        return ((BusApplication) context.getApplicationContext()).getTracker(BusApplication.TrackerName.APP_TRACKER);
    }

    /** Puts the updater service in the foreground with its notice on the general updates channel. */
    public static void startForeground(Service service) {
        // 54 is the notification id; repeated calls reuse it, and with setOnlyAlertOnce the notice
        // is updated without alerting again. This is the call that ServiceLauncher's
        // startForegroundService path expects the started service to make.
        service.startForeground(54, new NotificationCompat.Builder(service, "app_general_updates")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(service.getString(R.string.update_data_channel_name))
                .setContentText(service.getString(R.string.update_data_channel_desc))
                .setOnlyAlertOnce(true)
                .build());
    }

    /** An ad request, asking for non-personalised ads unless the user consented to personalised ones. */
    public static AdRequest newAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        ConsentInformation consent = ConsentInformation.getInstance(context);
        // Personalised ads are requested only when the location is known to be outside the EEA or
        // the status is PERSONALIZED; for example, an unknown location with an UNKNOWN status adds
        // the npa extra.
        if (consent.isRequestLocationInEeaOrUnknown() && consent.getConsentStatus() != ConsentStatus.PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /** Sets up the remote config before the first download; runs on the "init-remote" thread. */
    public static void initRemoteConfig(Activity activity) {
        BusDataRepository.initRemoteConfig(activity);
    }

    /** Moves an item to another user rank; the provider shifts the ranks in between. */
    public static void moveUserRank(ContentResolver resolver, RouteContract.Identified item, long toRank, Uri uri) {
        ContentValues values = new ContentValues();
        // The provider reads both ranks and the row id from the values, which is why the selection
        // arguments are null; moving rank 5 to rank 2 sends fromuserrank=5 and touserrank=2.
        values.put("fromuserrank", item.getRank());
        values.put("touserrank", toRank);
        values.put("_id", item.getId());
        resolver.update(uri, values, null, null);
    }

    // The transit feed

    private static JSONArray fetchArray(String url, String contentType) throws IOException, JSONException {
        long start = System.currentTimeMillis();
        // 2097152 bytes is a 2 MiB cap on the body, and the two 30000 values are millisecond
        // timeouts.
        UrlLoader.Response<JSONArray> response = UrlLoader.fetchJsonArray(url, 2097152, 30000, 30000);
        // The timing is reported only after a successful fetch; a failed one throws before this
        // line and is not reported.
        UrlLoader.reportLoadTime(response, contentType, System.currentTimeMillis() - start);
        return response.body;
    }

    /** Conditional download: null when the copy the validators came from is still current. */
    private static CachedText fetchCachedText(String url, CachedText prev, String contentType) throws IOException {
        long start = System.currentTimeMillis();
        try {
            // 4194304 bytes is a 4 MiB cap. Validators are sent only when a previous copy exists,
            // so the first download of a file is always unconditional.
            UrlLoader.Response<TaggedInputStream> response = UrlLoader.fetchCached(url, 4194304,
                    prev == null ? null : prev.etag, prev == null ? null : prev.lastModified);
            TaggedInputStream body = response.body;
            // The text is read before the load time is reported, so the reported time includes
            // reading the body.
            String text = UrlLoader.readText(body, 4194304);
            UrlLoader.reportLoadTime(response, contentType, System.currentTimeMillis() - start);
            return new CachedText(text, body.getEtag(), body.getLastModified());
        } catch (NoCacheChangeException e) {
            // An unchanged resource surfaces as NoCacheChangeException and maps to null, so the
            // caller keeps its stored copy.
            return null;
        }
    }

    /** Every route of the feed: name, abbreviation, route id, colour and trace file. */
    public static RouteInfo[] downloadRoutes() throws IOException, JSONException {
        JSONArray routes = fetchArray(BusDataRepository.getRealtimeUrl() + "/rest/Routes", "RoutesDownload");
        RouteInfo[] infos = new RouteInfo[routes.length()];
        for (int i = 0; i < infos.length; i++) {
            JSONObject route = routes.getJSONObject(i);
            // A missing field throws JSONException and an unparsable colour makes Color.parseColor
            // throw IllegalArgumentException, so one bad route fails the whole download.
            infos[i] = new RouteInfo(route.getString("Name"), route.getString("Abbreviation"),
                    route.getLong("RouteId"), Color.parseColor(route.getString("Color")),
                    route.getString("TraceFile"));
        }
        return infos;
    }

    /**
     * Upserts every route in one transaction, keyed by routeId. Routes that are absent from the
     * array are kept, not deleted.
     */
    public static void storeRoutes(SQLiteOpenHelper helper, RouteInfo[] routes) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (RouteInfo route : routes) {
                ContentValues values = new ContentValues();
                values.put("routeId", route.routeId);
                values.put("abbreviation", route.abbreviation);
                values.put("name", route.name);
                values.put("color", route.color);
                values.put("traceFileName", route.traceFileName);
                // Updated in place, so the cached trace and stops of a known route stay linked.
                if (db.update("route", values, "routeId=?", new String[]{Long.toString(route.routeId)}) == 0) {
                    // On insert the row id is set to the route id, so both keys of a new row hold
                    // the same number.
                    values.put("_id", route.routeId);
                    db.insertOrThrow("route", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // If any insert throws, the transaction ends without being marked successful, and all
            // routes written in this call are rolled back.
            db.endTransaction();
        }
    }

    /** A route's stops in route order: location, name and stop id. */
    public static Waypoint[] downloadStops(long routeId) throws IOException, JSONException {
        // For route 7, this requests realtimeUrl + "/rest/Routes/7/Stops".
        JSONArray stops = fetchArray(BusDataRepository.getRealtimeUrl() + "/rest/Routes/" + routeId + "/Stops", "StopsDownload");
        Waypoint[] waypoints = new Waypoint[stops.length()];
        for (int i = 0; i < waypoints.length; i++) {
            JSONObject stop = stops.getJSONObject(i);
            waypoints[i] = new Waypoint(new LatLng(stop.getDouble("Latitude"), stop.getDouble("Longitude")),
                    stop.getString("Name"), stop.getLong("StopId"));
        }
        return waypoints;
    }

    /**
     * Replaces the route's stop links in one transaction. Stop rows are shared by every route that
     * lists them, so they are updated or inserted but never deleted. Links are inserted in array
     * order, and cachedStops relies on that order through routestop.rowid.
     */
    public static void storeStops(SQLiteOpenHelper helper, long routeId, Waypoint[] stops) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Old links go first, so a stop dropped from the route loses its link while its stop
            // row stays.
            db.delete("routestop", "routeId=?", new String[]{Long.toString(routeId)});
            for (Waypoint stop : stops) {
                ContentValues values = new ContentValues();
                values.put("stopId", stop.stopId);
                values.put("name", stop.label);
                values.put("latitude", stop.location.latitude);
                values.put("longitude", stop.location.longitude);
                if (db.update("stop", values, "stopId=?", new String[]{Long.toString(stop.stopId)}) == 0) {
                    values.put("_id", stop.stopId);
                    db.insertOrThrow("stop", null, values);
                }
                ContentValues link = new ContentValues();
                link.put("routeId", routeId);
                link.put("stopId", stop.stopId);
                // With CONFLICT_IGNORE, a link that breaks a table constraint is skipped instead
                // of aborting the transaction.
                db.insertWithOnConflict("routestop", null, link, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The cached stops of a route, or null when none are stored. */
    public static Waypoint[] cachedStops(SQLiteOpenHelper helper, String abbreviation) {
        // Ordering by the link table's rowid gives back the order in which storeStops inserted the
        // links, which is the route's stop order.
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT stop.stopId, stop.name, stop.latitude, stop.longitude FROM stop"
                        + " JOIN routestop ON routestop.stopId = stop.stopId"
                        + " JOIN route ON route.routeId = routestop.routeId"
                        + " WHERE route.abbreviation = ? ORDER BY routestop.rowid",
                new String[]{abbreviation});
        try {
            // The row count sizes the array; zero rows yields null rather than an empty array.
            if (cursor.getCount() == 0) {
                return null;
            }
            Waypoint[] stops = new Waypoint[cursor.getCount()];
            // The index advances together with moveToNext, so each row fills the next slot of the
            // array.
            for (int i = 0; cursor.moveToNext(); i++) {
                stops[i] = new Waypoint(new LatLng(cursor.getDouble(2), cursor.getDouble(3)),
                        cursor.getString(1), cursor.getLong(0));
            }
            return stops;
        } finally {
            cursor.close();
        }
    }

    /** The route id of an abbreviation, or Long.MIN_VALUE when the route is not stored. */
    public static long cachedRouteId(SQLiteOpenHelper helper, String abbreviation) {
        RouteInfo route = cachedRoute(helper, abbreviation);
        return route == null ? Long.MIN_VALUE : route.routeId;
    }

    /**
     * Reads the first route row with this abbreviation, or returns null. The colour comes back as
     * the int that storeRoutes stored.
     */
    public static RouteInfo cachedRoute(SQLiteOpenHelper helper, String abbreviation) {
        Cursor cursor = helper.getReadableDatabase().query("route",
                new String[]{"name", "abbreviation", "routeId", "color", "traceFileName"},
                "abbreviation=?", new String[]{abbreviation}, null, null, null);
        try {
            return cursor.moveToFirst() ? new RouteInfo(cursor.getString(0), cursor.getString(1),
                    cursor.getLong(2), cursor.getInt(3), cursor.getString(4)) : null;
        } finally {
            cursor.close();
        }
    }

    /** The cached trace XML of a route, or null. */
    public static String cachedRouteXml(SQLiteOpenHelper helper, String abbreviation) {
        // The abbreviation is resolved to a route id through the route table, so the trace is
        // found only while its route row exists.
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT routeXml.routeXml FROM routeXml JOIN route ON route.routeId = routeXml.routeId"
                        + " WHERE route.abbreviation = ?", new String[]{abbreviation});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Looks up by route id and returns the text with its etag and last-modified values, ready to
     * pass as prev to downloadRouteXml.
     */
    public static CachedText cachedRouteXmlText(SQLiteOpenHelper helper, long routeId) {
        return cachedText(helper.getReadableDatabase().query("routeXml", new String[]{"routeXml", "etag", "lmd"},
                "routeId=?", new String[]{Long.toString(routeId)}, null, null, null));
    }

    /** The text and validators of the cursor's first row, or null; the cursor is closed. */
    private static CachedText cachedText(Cursor cursor) {
        try {
            // Both callers list their columns as text, etag, last-modified, which is the order
            // this constructor expects.
            return cursor.moveToFirst() ? new CachedText(cursor.getString(0), cursor.getString(1), cursor.getString(2)) : null;
        } finally {
            cursor.close();
        }
    }

    /** Downloads a trace file unless the cached copy is current; the trace must parse. */
    public static CachedText downloadRouteXml(String traceFile, int color, CachedText prev) throws IOException, XmlPullParserException {
        // For a trace file named x.xml, this fetches realtimeUrl + "/traces/x.xml".
        CachedText next = fetchCachedText(BusDataRepository.getRealtimeUrl() + "/traces/" + traceFile, prev, "RouteTraceDownload");
        if (next != null) {
            // The parse result is discarded. It runs only so that a trace that does not parse
            // throws here and is never returned for storing.
            RouteShapes.parseTrace(next.text);
        }
        return next;
    }

    /**
     * Writes the trace with its validators; on a key conflict, CONFLICT_REPLACE replaces the old
     * row. The text must not be null, since its fields are read directly.
     */
    public static void storeRouteXml(SQLiteOpenHelper helper, long routeId, CachedText text) {
        ContentValues values = new ContentValues();
        values.put("routeId", routeId);
        values.put("routeXml", text.text);
        values.put("etag", text.etag);
        values.put("lmd", text.lastModified);
        helper.getWritableDatabase().insertWithOnConflict("routeXml", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The cached timetable page of a route, or null. */
    public static String cachedTimetable(SQLiteOpenHelper helper, String abbreviation) {
        CachedText text = cachedTimetableText(helper, abbreviation);
        return text == null ? null : text.text;
    }

    public static CachedText cachedTimetableText(SQLiteOpenHelper helper, String abbreviation) {
        return cachedText(helper.getReadableDatabase().query("timetableHtml", new String[]{"html", "etag", "lmd"},
                "routeAbbreviation=?", new String[]{abbreviation}, null, null, null));
    }

    /** Downloads a route's timetable page unless the cached copy is current. */
    public static CachedText downloadTimetable(String abbreviation, CachedText prev) throws IOException {
        // The encoded abbreviation is appended directly to timetable_url, so "N 1" becomes "N%201"
        // at the end of that URL.
        return fetchCachedText(BusDataRepository.remoteConfig.getString("timetable_url") + Uri.encode(abbreviation),
                prev, "TimetableDownload");
    }

    /**
     * Stores the page by abbreviation with its validators, replacing a conflicting row; the text
     * must not be null.
     */
    public static void storeTimetable(SQLiteOpenHelper helper, String abbreviation, CachedText text) {
        ContentValues values = new ContentValues();
        values.put("routeAbbreviation", abbreviation);
        values.put("html", text.text);
        values.put("etag", text.etag);
        values.put("lmd", text.lastModified);
        helper.getWritableDatabase().insertWithOnConflict("timetableHtml", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The live vehicles of the routes: time = route id, label = bus name, count = riders, note =
     * status, sequence = minutes off schedule, date = last update, headsign = direction.
     */
    public static List<StopDetails> downloadVehicles(Set<Long> routeIds) throws IOException, JSONException {
        // Route ids are joined with commas in the set's iteration order; {3, 7} gives
        // routeIds=3,7.
        StringBuilder ids = new StringBuilder();
        for (Long id : routeIds) {
            if (ids.length() > 0) ids.append(',');
            ids.append(id);
        }
        JSONArray vehicles = fetchArray(BusDataRepository.getRealtimeUrl() + "/rest/Vehicles?routeIds=" + ids, "VehiclesDownload");
        List<StopDetails> details = new ArrayList<StopDetails>(vehicles.length());
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            // parseDate may return null, and the vehicle's date is then left null.
            Long updated = MsDateParser.parseDate(vehicle.getString("LastUpdated"));
            // Name, RouteId, Riders and the coordinates are required and throw JSONException when
            // missing. A missing Status or Direction becomes null, and a missing or non-numeric
            // Deviation becomes 0.
            details.add(new StopDetails(new LatLng(vehicle.getDouble("Latitude"), vehicle.getDouble("Longitude")),
                    vehicle.getString("Name"), vehicle.getLong("RouteId"), 0L, vehicle.getInt("Riders"),
                    vehicle.optString("Status", null), vehicle.optInt("Deviation"),
                    updated == null ? null : new Date(updated), vehicle.optString("Direction", null)));
        }
        return details;
    }
}
