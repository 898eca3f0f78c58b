package app.bus.core.map.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import app.bus.Route;
import app.bus.map.AppSettings;
import app.feed.cache.BusDataRepository;
import app.model.Waypoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.evvetor.busview.datafeed.ex.DataFeedException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Works out the bounds of the selected routes' traces and stops and, with "show stops" on, a marker
 * for each stop. Null when nothing could be loaded.
 */
public class BoundsLoader extends AsyncTaskLoader<MapBounds> {
  public final Tracker analytics;

  public BoundsLoader(Context context, Tracker analytics) {
    super(context);
    this.analytics = analytics;
  }

  @Override
  public void onStartLoading() {
    forceLoad();
  }

  @Override
  public MapBounds loadInBackground() {
    Route[] routes = AppSettings.getInstance(getContext()).stops;
    boolean showStops = getContext().getSharedPreferences("USERPREFS", Context.MODE_PRIVATE)
        .getBoolean("route_show_stops_preference", true);

    LatLngBounds.Builder builder = LatLngBounds.builder();
    boolean empty = true;
    List<MarkerOptions> shapes = new ArrayList<MarkerOptions>();
    for (Route route : routes) {
      try {
        for (List<LatLng> points : RouteShapes.parseTrace(BusDataRepository.getRouteName(getContext(), route.abbreviation))) {
          for (LatLng point : points) {
            builder.include(point);
            empty = false;
          }
        }
        if (showStops) {
          for (Waypoint stop : BusDataRepository.loadRouteStops(getContext(), route.abbreviation)) {
            builder.include(stop.location);
            empty = false;
            shapes.add(new MarkerOptions().position(stop.location).title(stop.label)
                .snippet(route.abbreviation + " - Stop #" + stop.time));
          }
        }
      } catch (DataFeedException | XmlPullParserException | IOException e) {
        analytics.send(new HitBuilders.ExceptionBuilder()
            .set("&exd", "Bounds load failed for " + route.abbreviation + ": " + e.getMessage())
            .setFatal(false).build());
      }
    }
    return empty ? null : new MapBounds(builder.build(), shapes);
  }
}
