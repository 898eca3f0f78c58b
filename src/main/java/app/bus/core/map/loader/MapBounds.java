package app.bus.core.map.loader;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * The box around everything the selection shows, and the markers of its stops.
 */
public class MapBounds {
  /**
   * Built only from at least one point. stopMarkers is empty when "show stops" is off.
   */
  public final LatLngBounds bounds;
  public final List<MarkerOptions> stopMarkers;

  public MapBounds(LatLngBounds bounds, List<MarkerOptions> stopMarkers) {
    this.bounds = bounds;
    this.stopMarkers = stopMarkers;
  }
}
