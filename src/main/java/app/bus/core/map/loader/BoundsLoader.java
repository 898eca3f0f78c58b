package app.bus.core.map.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import app.bus.Route;
import app.bus.map.AppSettings;
import app.bus.map.RouteStops;
import app.model.Waypoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Works out the bounds of the selected routes' traces and stops (as the route loader loads them)
 * and, with "show stops" on, a marker for each stop. Null when nothing could be loaded.
 */
public class BoundsLoader extends AsyncTaskLoader<MapBounds> {
  public final Tracker analytics;

  public BoundsLoader(Context context, Tracker analytics) {
    super(context);
    this.analytics = analytics;
  }

  @Override
  public void onStartLoading() {
    // Loads on every start; no earlier result is reused.
    forceLoad();
  }

  @Override
  public MapBounds loadInBackground() {
    // The same array is passed to load, so route.index below indexes into it.
    Route[] routes = AppSettings.getInstance(getContext()).stops;
    RouteShapes loaded = RouteLoader.load(getContext(), analytics, routes);

    LatLngBounds.Builder builder = LatLngBounds.builder();
    // LatLngBounds.Builder.build throws with no points included, so an empty result returns null
    // instead.
    boolean empty = true;
    for (RouteShapes.Segment segment : loaded.segments) {
      for (LatLng point : segment.options.getPoints()) {
        builder.include(point);
        empty = false;
      }
    }
    // Stops are loaded only with "show stops" on.
    List<MarkerOptions> stopMarkers = new ArrayList<MarkerOptions>();
    for (RouteStops route : loaded.stops) {
      for (Waypoint stop : route.stops) {
        builder.include(stop.location);
        empty = false;
        stopMarkers.add(new MarkerOptions().position(stop.location).title(stop.label)
            .snippet(routes[route.index].abbreviation + " - Stop #" + stop.stopId));
      }
    }
    return empty ? null : new MapBounds(builder.build(), stopMarkers);
  }
}
