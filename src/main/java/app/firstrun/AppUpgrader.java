/*
 * Brings the app's stored data and preferences up to version 71 when execute runs. A first install
 * is detected by a missing app_initialized flag and handled by initializeAppData. That method
 * seeds the routes provider from a string resource and writes default user preferences. Otherwise
 * the stored VERSION is compared with 71, and a fall-through switch runs each migration step from
 * the old version onward. Both paths end by storing VERSION as 71 and sending an analytics event,
 * so a later run at the same version does nothing.
 */
package app.firstrun;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.bus.Route;
import app.busview.route.provider.RouteContract;
import app.updater.AppUpdater;
import app.updater.UpdateState;

import java.util.UUID;

import org.evvetor.busview.R;

public class AppUpgrader extends AppUpdater {

    public AppUpgrader(Context context, LocalBroadcastManager broadcaster, Tracker tracker) {
        super(context, broadcaster, tracker);
    }

    @Override
    public boolean execute() {

        // Target version written to APPSTORAGE; any stored VERSION that differs from it, lower or
        // higher, enters the migration branch.
        int newVersion = 71;

        SharedPreferences appStore = context.getSharedPreferences("APPSTORAGE",
                                                                  Context.MODE_PRIVATE);
        // Check for first install
        if (!appStore.getBoolean("app_initialized", false)) {
            initializeAppData(appStore);
            appStore.edit().putInt("VERSION", newVersion).apply();
            tracker.send(
                    new HitBuilders.EventBuilder().set("&ec", "Updater").set("&ea", "app_initialize").setValue(newVersion).build());
        } else {
            // A missing VERSION reads as 1, which sends the upgrade to the case 1 rebuild.
            int prevVersion = appStore.getInt("VERSION", 1);
            if (newVersion != prevVersion) {
                String upgradeLogValue = "Upgrading from Version " + prevVersion + " to " + newVersion;
                ContentResolver resolver = context.getContentResolver();
                SharedPreferences userPrefs = context
                        .getSharedPreferences("USERPREFS", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = userPrefs.edit();
                boolean updatedPrefs = false;
                // Cases fall through so every later migration step runs as well
                switch (prevVersion) {
                    // Version 1 data is replaced wholesale: a delete is issued through the routes
                    // URI with an empty selection, then initializeAppData reseeds the routes. The
                    // break means no later step runs, updatedPrefs stays false and prefsEditor is
                    // never applied.
                    case 1:
                        resolver.delete(RouteContract.Routes.routesUri, "", null);
                        initializeAppData(appStore);
                        break;
                    // Adds the two shuttle routes DT and SA to the provider, then falls through.
                    // TimetableUpdater later skips timetable fetches for both abbreviations.
                    case 2:
                        Route dtRoute = new Route("DT", "Game Day Shuttles - Downtown",
                                                  Color.parseColor("#0000FF"));
                        ContentValues dtValues = dtRoute.toContentValues();
                        resolver.insert(RouteContract.Routes.routesUri, dtValues);

                        Route saRoute = new Route("SA", "Game Day Shuttles - South Atherton",
                                                  Color.parseColor("#FF0000"));
                        ContentValues saValues = saRoute.toContentValues();
                        resolver.insert(RouteContract.Routes.routesUri, saValues);
                    case 3:
                        prefsEditor.putBoolean("check_for_updates", true);
                    case 4:
                    case 5:
                    case 6:
                        // The old preference was stored as a string, so a stored "2" becomes the
                        // int 2. A value that is not an integer makes parseInt throw
                        // NumberFormatException, which execute does not catch.
                        int currentRouteSort = Integer.parseInt(
                                userPrefs.getString("route_sort_order", "0"));
                        // The removal of the old key is held in prefsEditor and is saved only by
                        // the final apply.
                        prefsEditor.remove("route_sort_order");
                        // Saved at once: the version 26 step below reads it back from the prefs.
                        userPrefs.edit().putInt("routes_sort_order", currentRouteSort).apply();
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        SharedPreferences.Editor storageEditor = appStore.edit();
                        // A fresh identifier: the low 64 bits of a random UUID, written as a
                        // signed decimal string, so it can begin with a minus sign.
                        storageEditor.putString("uuid", "" + UUID.randomUUID().getLeastSignificantBits());
                        storageEditor.apply();
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                        // Reads the int written by the version 4 to 6 step, or 0 when absent, and
                        // maps it to a label. For routes, 1 gives ABBREVIATION, 2 gives NAME and
                        // anything else USER. For groups, 1 gives NAME, 2 gives USER and anything
                        // else DATE_CREATED. For example, a stored routes_sort_order of 2 becomes
                        // the NAME label in routes_sort_order_pref.
                        int oldRouteSort = userPrefs.getInt("routes_sort_order", 0);
                        int oldRouteGroupSort = userPrefs.getInt("routegroup_sort_order", 0);

                        String routeSortLabel;
                        switch (oldRouteSort) {

                            case 1:
                                routeSortLabel = RouteContract.Routes.RouteSort.ABBREVIATION.label;
                                break;
                            case 2:
                                routeSortLabel = RouteContract.Routes.RouteSort.NAME.label;
                                break;
                            default:
                                routeSortLabel = RouteContract.Routes.RouteSort.USER.label;
                        }

                        String routeGroupSortLabel;
                        switch (oldRouteGroupSort) {

                            case 1:
                                routeGroupSortLabel = RouteContract.RouteGroups.RouteGroupSort.NAME.label;
                                break;
                            case 2:
                                routeGroupSortLabel = RouteContract.RouteGroups.RouteGroupSort.USER.label;
                                break;
                            default:
                                routeGroupSortLabel = RouteContract.RouteGroups.RouteGroupSort.DATE_CREATED.label;
                        }

                        prefsEditor.putString("routes_sort_order_pref", routeSortLabel);
                        prefsEditor.putString("routegroups_sort_order_pref", routeGroupSortLabel);

                        // Setting needs_full_load makes FullLoadTask run its full download on its
                        // next execute.
                        SharedPreferences.Editor appPrefs = appStore.edit();
                        appPrefs.putBoolean("needs_full_load", true);
                        appPrefs.apply();

                        updatedPrefs = true;

                        // deleteDatabase removes the named private database together with its
                        // files; nothing later in this switch reads it.
                        context.deleteDatabase("routeDataDB");
                }
                // prefsEditor is applied only when the last step ran; the case 3 and case 6 steps
                // fall through to it, so their edits to it are saved with it.
                if (updatedPrefs) {
                    prefsEditor.apply();
                }
                // Written for every differing version, including ones no case matches (27 and up),
                // so such an upgrade only records the version and sends the event.
                appStore.edit().putInt("VERSION", newVersion).apply();
                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Updater").set("&ea", "app_upgrade").setValue(newVersion)
                                  .build());
            }
        }

        return true;
    }

    /**
     * Seeds the routes provider and the first-run settings. Each R.array.routes entry must be
     * name|abbreviation|color, split on a literal pipe. An entry with fewer than three fields
     * throws ArrayIndexOutOfBoundsException, and a color that Color.parseColor rejects throws
     * IllegalArgumentException; either happens before any row is inserted, since all rows go in
     * with one bulkInsert after the loop. needs_full_load is not written here, and FullLoadTask
     * treats its absence as true.
     */
    public final void initializeAppData(SharedPreferences storage) {
        // Announced before any route is parsed or inserted.
        broadcastState(UpdateState.CRITICAL_UPDATE);

        Resources resources = context.getResources();
        SharedPreferences.Editor storageEditor = storage.edit();

        String[] rawRoutes = resources.getStringArray(R.array.routes);

        ContentResolver resolver = context.getContentResolver();
        ContentValues[] routeValues = new ContentValues[rawRoutes.length];
        for (int i = 0; i < rawRoutes.length; i++) {

            String[] route = rawRoutes[i].split("\\|");
            String routeName = route[0];
            String routeAbbreviation = route[1];
            int routeColor = Color.parseColor(route[2]);
            routeValues[i] = new Route(routeAbbreviation, routeName, routeColor).toContentValues();
        }
        resolver.bulkInsert(RouteContract.Routes.routesUri, routeValues);

        storageEditor.putBoolean("app_initialized", true);
        storageEditor.putString("uuid", "" + UUID.randomUUID().getLeastSignificantBits());
        storageEditor.apply();

        SharedPreferences userPrefs = context.getSharedPreferences("USERPREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = userPrefs.edit();
        prefsEditor.putBoolean("show_location_preference", false);
        prefsEditor.putBoolean("show_closest_stop_preference", true);
        prefsEditor.putBoolean("route_show_stops_preference", true);
        prefsEditor.putBoolean("check_for_updates", true);
        prefsEditor.putString("routes_sort_order_pref", RouteContract.Routes.RouteSort.ABBREVIATION.label);
        prefsEditor.putString("routegroups_sort_order_pref", RouteContract.RouteGroups.RouteGroupSort.DATE_CREATED.label);
        prefsEditor.apply();
    }
}
