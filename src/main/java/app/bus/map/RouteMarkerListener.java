package app.bus.map;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import app.model.Waypoint;
import app.ui.stops.StopDialogFragment;

/**
 * Marker listener tied to the route loader callbacks that own it: a tap on a stop's info window
 * opens that stop's departures.
 */
public class RouteMarkerListener implements GoogleMap.OnInfoWindowClickListener {
  public final MapController.RouteLoaderCallbacks callbacks;

  public RouteMarkerListener(MapController.RouteLoaderCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  @Override
  public void onInfoWindowClick(Marker marker) {
    if (callbacks.track == null) {
      return;
    }
    // Vehicle markers match no stop and are left alone.
    for (RouteStops route : callbacks.track.stops) {
      for (Waypoint stop : route.stops) {
        if (stop.location.equals(marker.getPosition())) {
          Bundle args = new Bundle();
          args.putParcelable("stop", stop);
          StopDialogFragment dialog = new StopDialogFragment();
          dialog.setArguments(args);
          dialog.show(callbacks.activity().getSupportFragmentManager(), "stop");
          return;
        }
      }
    }
  }
}
