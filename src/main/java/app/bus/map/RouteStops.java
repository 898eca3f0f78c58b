/*
 * Holds one route's stop waypoints together with an integer index.
 */
package app.bus.map;

import app.model.Waypoint;

public class RouteStops {
  public final int index;
  public final Waypoint[] stops;

  public RouteStops(Waypoint[] stops, int index) {
    this.index = index;
    this.stops = stops;
  }
}
