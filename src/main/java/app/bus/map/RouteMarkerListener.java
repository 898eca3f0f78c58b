package app.bus.map;

/**
 * Marker listener tied to the route loader callbacks that own it.
 */
public class RouteMarkerListener implements c.c.b.b.j.b_2.b_3 {
  public final MapController.RouteLoaderCallbacks callbacks;

  public RouteMarkerListener(MapController.RouteLoaderCallbacks callbacks) {
    this.callbacks = callbacks;
  }
}
