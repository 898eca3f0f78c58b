package app.bus.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import app.bus.Route;
import app.busview.route.provider.RouteContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's current selection: its title, icon and routes. Read once from the saved preferences;
 * the map keeps it up to date and DrawerActivity saves it when paused.
 */
public class AppSettings {
    /**
     * Set once by getInstance and shared by the map, the loaders and DrawerActivity.
     */
    public static AppSettings instance;

    public final SharedPreferences prefs;
    public String title;
    public String iconAbbrev;
    public int iconColor;
    public Route[] stops;

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("USERPREFS", Context.MODE_PRIVATE);
        title = prefs.getString("title", "");
        iconAbbrev = prefs.getString("iconAbbrev", null);
        iconColor = prefs.getInt("iconColor", Color.BLACK);

        // The saved ids are joined with commas; a route that no longer exists is left out.
        List<Route> routes = new ArrayList<Route>();
        // Saved preferences are read only here, so later changes to them are not seen. "" splits
        // to [""], which the length check skips, as it does the empty piece of "3,,7".
        for (String id : prefs.getString("routes", "").split(",")) {
            if (id.length() > 0) {
                // One provider query per id on the calling thread. A non-numeric id throws
                // NumberFormatException.
                Route route = RouteContract.Routes.getRoute(context.getContentResolver(), Long.parseLong(id));
                if (route != null) {
                    routes.add(route);
                }
            }
        }
        stops = routes.toArray(new Route[routes.size()]);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            // The application context, so the shared instance never holds an activity.
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }
}
