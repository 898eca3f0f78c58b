/*
 * Serves route lists, route stops, timetables and route XML from the local SQLite store behind
 * DatabaseHelper, downloading through AppHelpers and storing the result when the store has no
 * copy; live vehicles and stop departures are always downloaded, with the local route table used
 * only to map route ids to abbreviations and display data. Cache-then-download lookups hold a
 * per-abbreviation lock from `KeyedLocks` for the whole check-and-fill, so callers for the same
 * route wait for one download. Every download path first calls `initRemoteConfig`, which lazily
 * fills the shared `remoteConfig` and `analytics` statics that `getRealtimeUrl` reads. Network and
 * parse failures are rethrown as DataFeedException.
 */
package app.feed.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import androidx.collection.LongSparseArray;

import app.bus.core.AppHelpers;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.bus.Route;
import app.net.db.DatabaseHelper;
import app.model.RouteInfo;
import app.model.ScheduledTrip;
import app.model.StopDetails;
import app.model.Waypoint;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.evvetor.busview.R;
import org.evvetor.busview.datafeed.ex.DataFeedException;
import org.xmlpull.v1.XmlPullParserException;

public class BusDataRepository {

   /**
    * Separate lock sets keep route, meta and timetable lookups for the same key from blocking each
    * other.
    */
   public static final KeyedLocks<String> routeLocks = new KeyedLocks<>();
   /**
    * Guards `getRouteXml`, the route-XML counterpart of `routeLocks`.
    */
   public static final KeyedLocks<String> metaLocks = new KeyedLocks<>();
   /**
    * Guards `loadTimetable`.
    */
   public static final KeyedLocks<String> timetableLocks = new KeyedLocks<>();

   /**
    * Returns one list per requested abbreviation, filled with the live vehicles of that route;
    * abbreviations that are not in the route table still get an empty list.
    */
   public static Map<String, List<StopDetails>> loadVehicles(Context context, String[] ids) throws DataFeedException {
      final SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
      final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
      builder.setTables("route");
      final Cursor cursor;
      final String[] columns = {"abbreviation", "routeId"};
      StringBuilder where = new StringBuilder("abbreviation=?");
      // One placeholder per id, so three ids give `abbreviation=? OR abbreviation=? OR
      // abbreviation=?`, bound to `ids` in order.
      for (int i = 1, idLength = ids.length; i < idLength; ++ i) where.append(" OR ").append("abbreviation=?");
      cursor = builder.query(database, columns, where.toString(), ids, null, null, null);

      // Keyed by routeId so each downloaded vehicle can be traced back to the abbreviation the
      // caller asked for.
      final Map<Long, String> lookup = new HashMap<>();
      while (cursor.moveToNext()) {
         lookup.put(cursor.getLong(1), cursor.getString(0));
      }
      cursor.close();

      // A TreeMap, so the result iterates in abbreviation order.
      final Map<String, List<StopDetails>> tripMap = new TreeMap<>();

      for (String id : ids) {
         tripMap.put(id, new ArrayList<>());
      }

      // When none of the ids matched a stored route, no download is made and every list stays
      // empty.
      if (lookup.size() > 0) {
         try {
            initRemoteConfig(context);
            for (StopDetails busTrip : AppHelpers.downloadVehicles(lookup.keySet())) {
               // The vehicle's `time` field is used as its route id; that id maps to an
               // abbreviation and then to the list pre-created above.
               tripMap.get(lookup.get(busTrip.time)).add(busTrip);
            }
         } catch (IOException e) {
            throw new DataFeedException("Connection error when downloading vehicles", e);
         } catch (JSONException e) {
            throw new DataFeedException("Unknown JSON error when downloading vehicles", e);
         } catch (Exception e) {
            throw new DataFeedException("Unknown error when downloading vehicles " + e.getMessage(), e);
         }
      }
      return tripMap;
   }

   /**
    * Builds the full routeId-to-Route table from the local store and hands it to DepartureFeed,
    * which drops departures whose route is not in it.
    */
   public static ScheduledTrip[] loadDepartures(Context context, long stopId) throws DataFeedException {
      final SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
      final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
      builder.setTables("route");
      final String[] columns = {"abbreviation", "routeId", "name", "color"};
      final Cursor cursor = builder.query(database, columns, null, null, null, null, null);

      LongSparseArray<Route> routes = new LongSparseArray<>();
      while (cursor.moveToNext()) {
         // Column order is abbreviation, routeId, name, color, so the Route gets name,
         // abbreviation and color, with Long.MIN_VALUE as its first argument.
         routes.put(cursor.getLong(1), new Route(Long.MIN_VALUE, cursor.getString(2),
          cursor.getString(0), cursor.getInt(3)));
      }
      cursor.close();
      try {
         initRemoteConfig(context);
         return DepartureFeed.getDepartures(stopId, routes);
      } catch (IOException e) {
         throw new DataFeedException("Connection error when downloading stops", e);
      } catch (JSONException e) {
         throw new DataFeedException("Unknown JSON error when downloading stops", e);
      }
   }

   /**
    * Returns the stored route XML for `abbr`, or downloads it via `loadRouteXml`; the meta lock
    * spans both, so a second caller waits and then finds the stored copy.
    */
   public static String getRouteXml(final Context context, final String abbr) throws DataFeedException {
      final SQLiteOpenHelper scheduleDb = DatabaseHelper.getInstance(context);
      final Lock metaLock = metaLocks.lock(abbr);
      try {
         final String routeXml = AppHelpers.cachedRouteXml(scheduleDb, abbr);
         return routeXml == null ? loadRouteXml(context, abbr) : routeXml;
      } finally {
         metaLock.unlock();
      }
   }

   /**
    * Stops need the numeric route id from the stored route table, so `loadRoutes` must have stored
    * the routes first.
    */
   public static Waypoint[] loadRouteStops(final Context context, final String abbr) throws DataFeedException {
      final SQLiteOpenHelper scheduleDb = DatabaseHelper.getInstance(context);

      final Lock routeLock = routeLocks.lock(abbr);
      try {
         Waypoint[] stops = AppHelpers.cachedStops(scheduleDb, abbr);
         if (stops == null) {
            final long rawRouteId = AppHelpers.cachedRouteId(scheduleDb, abbr);
            // Long.MIN_VALUE from `cachedRouteId` marks an abbreviation with no stored route.
            if (rawRouteId == Long.MIN_VALUE) {
               throw new DataFeedException("Route Data for '" + abbr + "' not loaded");
            }
            stops = downloadRouteStops(context, rawRouteId);
         }
         return stops;
      } finally {
         routeLock.unlock();
      }
   }

   /**
    * Same lock-check-download pattern as `getRouteXml`, with `fetchText` doing the download.
    */
   public static String loadTimetable(final Context context, String abbr) throws DataFeedException {
      final SQLiteOpenHelper scheduleDb = DatabaseHelper.getInstance(context);
      final Lock timetableLock = timetableLocks.lock(abbr);
      try {
         String timetable = AppHelpers.cachedTimetable(scheduleDb, abbr);
         return timetable == null ? fetchText(context, abbr) : timetable;
      } finally {
         timetableLock.unlock();
      }
   }

   /** Hands out one lock per key; entries whose lock is no longer referenced are dropped. */
   private static final class KeyedLocks<L> {

      /**
       * Carries the key so an entry polled from the queue after its lock is collected can find its
       * map slot again.
       */
      private static final class LockRef<L> extends WeakReference<Lock> {

         public final L key;

         public LockRef(L key, Lock lock, ReferenceQueue queue) {
            super(lock, queue);
            this.key = key;
         }
      }

      /**
       * Guarded by `lockMonitor`; values are weak, so a key's lock lives only while some caller
       * still holds it.
       */
      public final HashMap<L, LockRef<L>> locks = new HashMap<>();
      public final Object lockMonitor = new Object();

      public final ReferenceQueue<L> queue = new ReferenceQueue<>();

      public KeyedLocks() {}

      /**
       * Returns the lock for `key` already acquired; the caller must unlock it, normally in a
       * finally block. Being reentrant, the same thread may lock the same key again without
       * deadlock.
       */
      public Lock lock(L key) {
         Lock lock;
         synchronized (lockMonitor) {
            LockRef polledRef;
            // Entries whose lock was collected are purged first, so the map does not grow without
            // bound; an entry already replaced by a new lock stays.
            while ((polledRef = (LockRef< L>) queue.poll()) != null) {
               // Removes the entry only if it is still this exact reference.
               if (locks.get(polledRef.key) == polledRef) {
                  locks.remove(polledRef.key);
               }
            }

            WeakReference<Lock> lockRef;
            // A present entry whose lock was already collected yields null and is replaced below.
            lock = ((lockRef = locks.get(key)) != null ? lockRef.get() : null);
            if (lock == null) {
               lock = new ReentrantLock();
               locks.put(key, new LockRef<>(key, lock, queue));
            }
         }
         // Acquired outside the monitor, so a thread waiting on a busy key does not stop other
         // threads from getting locks for other keys.
         lock.lock();
         return lock;
      }
   }

   /**
    * When false, `initRemoteConfig` does nothing, leaving `remoteConfig` and `analytics` as they
    * are (null unless set earlier).
    */
   public static boolean remoteConfigEnabled = true;

   /**
    * Passes the stored timetable with its tags to the download; a null result returns the stored
    * text and writes nothing, otherwise the new text and tags replace the stored entry.
    */
   public static String fetchText(Context context, String abbr) throws DataFeedException {
      try {
         initRemoteConfig(context);
         final SQLiteOpenHelper scheduleDb = DatabaseHelper.getInstance(context);
         final CachedText existingText = AppHelpers.cachedTimetableText(scheduleDb, abbr);
         final CachedText cacheableText = AppHelpers.downloadTimetable(abbr, existingText);

         if (cacheableText == null) {
            return existingText.text;
         }

         AppHelpers.storeTimetable(scheduleDb, abbr, cacheableText);

         return cacheableText.text;
      } catch (IOException e) {
         throw new DataFeedException(e);
      }
   }


   public static FirebaseRemoteConfig remoteConfig;
   public static FirebaseAnalytics analytics;

   /**
    * Serialises the lazy setup in `initRemoteConfig` so concurrent callers create each instance
    * once.
    */
   public static final Object configLock = new Object();

   /**
    * Needs `remoteConfig` set by `initRemoteConfig`; before that this call fails on null.
    */
   public static String getRealtimeUrl() {
      return remoteConfig.getString("realtime_url");
   }

   /**
    * Fails when the route's metadata is not stored, since the download needs its trace file name
    * and color.
    */
   public static String loadRouteXml(Context context, String abbr) throws DataFeedException {
      try {
         initRemoteConfig(context);
         final SQLiteOpenHelper scheduleDb = DatabaseHelper.getInstance(context);

         RouteInfo routeInfo = AppHelpers.cachedRoute(scheduleDb, abbr);
         if (routeInfo == null) {
            throw new DataFeedException("Couldn't find route meta data for route '" + abbr + "'");
         }

         // Cached text is keyed by the route id, not by abbr.
         CachedText prev = AppHelpers.cachedRouteXmlText(scheduleDb, routeInfo.routeId);
         CachedText next = AppHelpers.downloadRouteXml(routeInfo.traceFileName, routeInfo.color, prev);
         // Null means the stored copy is returned unchanged and nothing is written.
         if (next == null) {
            return prev.text;
         } else {
            AppHelpers.storeRouteXml(scheduleDb, routeInfo.routeId, next);
            return next.text;
         }

      } catch (IOException | XmlPullParserException e) {
         throw new DataFeedException(e);
      }
   }

   /**
    * Always downloads and overwrites the stored stops; it does not check the store first.
    */
   public static Waypoint[] downloadRouteStops(Context context, long routeId) throws DataFeedException {
      try {
         initRemoteConfig(context);
         final Waypoint[] waypoints = AppHelpers.downloadStops(routeId);
         AppHelpers.storeStops(DatabaseHelper.getInstance(context), routeId, waypoints);
         return waypoints;
      } catch (IOException | JSONException e) {
         throw new DataFeedException(e);
      }
   }

   /**
    * Downloads the full route list and stores it; other lookups here read the route table this
    * fills.
    */
   public static RouteInfo[] loadRoutes(Context context) throws DataFeedException {
      try {
         initRemoteConfig(context);
         final RouteInfo[] routeInfos = AppHelpers.downloadRoutes();
         AppHelpers.storeRoutes(DatabaseHelper.getInstance(context), routeInfos);
         return routeInfos;
      } catch (IOException | JSONException e) {
         throw new DataFeedException(e);
      }
   }

   /**
    * Runs on every download; only the first call with the flag set creates the instances, but the
    * provider check below repeats each time.
    */
   public static void initRemoteConfig(Context context) {
      if (remoteConfigEnabled) {
         synchronized(configLock) {
            if (remoteConfig == null) {
               remoteConfig = FirebaseRemoteConfig.getInstance();
               remoteConfig.setDefaults(R.xml.remote_config_defaults);
               // The argument is the cache expiry in seconds (7200 s, two hours); the listener
               // activates the fetched values only on success, so until then the XML defaults
               // apply.
               remoteConfig.fetch(7200L).addOnSuccessListener(new RemoteConfigListener());
            }
            if (analytics == null) {
               analytics = FirebaseAnalytics.getInstance(context);
            }

            if (remoteConfigEnabled) {

               try { // forces the google play services provider to be up-to-date if it's out of date.
                  // Zero is ConnectionResult.SUCCESS, so the provider update is attempted only
                  // when Play services is available; its exceptions are ignored and never reach
                  // callers.
                  if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0) {
                     ProviderInstaller.installIfNeeded(context);
                  }
               } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                  // do nothing
               }

            }
         }
      }
   }

}
