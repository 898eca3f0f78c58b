package app.bus.core.map.loader;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import app.bus.Route;
import app.bus.map.AppSettings;
import app.bus.map.RouteStops;
import app.feed.cache.BusDataRepository;
import app.model.Waypoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.evvetor.busview.datafeed.ex.DataFeedException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads the traces of the selected routes as lines in each route's colour and, with "show stops"
 * on, their stops. With "show closest stop" on and one route selected, that route's stops are read
 * and tracked whatever "show stops" says.
 */
public class RouteLoader extends AsyncTaskLoader<RouteShapes> {
  public final Tracker analytics;

  public RouteLoader(Context context, Tracker analytics) {
    super(context);
    this.analytics = analytics;
  }

  @Override
  public void onStartLoading() {
    // Loads on every start; no earlier result is reused.
    forceLoad();
  }

  @Override
  public RouteShapes loadInBackground() {
    return load(getContext(), analytics, AppSettings.getInstance(getContext()).stops);
  }

  /** The traces and stops of the routes; a route that fails to load is left out and reported. */
  public static RouteShapes load(Context context, Tracker analytics, Route[] routes) {
    SharedPreferences prefs = context.getSharedPreferences("USERPREFS", Context.MODE_PRIVATE);
    boolean showStops = prefs.getBoolean("route_show_stops_preference", true);
    // Closest-stop tracking needs exactly one selected route.
    boolean tracking = routes.length == 1 && prefs.getBoolean("show_closest_stop_preference", true);

    List<RouteShapes.Segment> segments = new ArrayList<RouteShapes.Segment>();
    List<RouteStops> stops = new ArrayList<RouteStops>();
    for (int i = 0; i < routes.length; i++) {
      Route route = routes[i];
      try {
        // Each segment becomes its own polyline, so gaps between segments are not drawn as lines.
        for (List<LatLng> points : RouteShapes.parseTrace(BusDataRepository.getRouteXml(context, route.abbreviation))) {
          PolylineOptions options = new PolylineOptions().color(route.color);
          for (LatLng point : points) {
            options.add(point);
          }
          segments.add(new RouteShapes.Segment(options, route));
        }
        if (showStops || tracking) {
          // Read after the trace, so a route whose trace fails has no stops either.
          Waypoint[] routeStops = BusDataRepository.loadRouteStops(context, route.abbreviation);
          // Holds the index into routes, which BoundsLoader uses to find the abbreviation.
          stops.add(new RouteStops(routeStops, i));
        }
      } catch (DataFeedException | XmlPullParserException | IOException e) {
        // Only these errors are reported, and the remaining routes still load. Runtime exceptions,
        // such as a bad number in a trace, end the whole load.
        analytics.send(new HitBuilders.ExceptionBuilder()
            .set("&exd", "Route load failed for " + route.abbreviation + ": " + e.getMessage())
            .setFatal(false).build());
      }
    }

    // stops.size() == 1 means the single route's stops did load. If they failed, nothing is
    // tracked.
    RouteStops tracked = tracking && stops.size() == 1 ? stops.get(0) : null;
    // With "show stops" off, stops read for tracking are kept only in tracked.
    return new RouteShapes(segments, showStops ? stops.toArray(new RouteStops[stops.size()]) : new RouteStops[0], tracked);
  }
}
