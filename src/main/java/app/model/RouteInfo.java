package app.model;

/**
 * Immutable route data; the route id and colour are stored as given, with no checks.
 */
public class RouteInfo {
  public final String name;
  public final String abbreviation;
  public final long routeId;
  public final int color;
  public final String traceFileName;

  public RouteInfo(String name, String abbreviation, long routeId, int color, String traceFileName) {
    this.name = name;
    this.abbreviation = abbreviation;
    this.routeId = routeId;
    this.color = color;
    this.traceFileName = traceFileName;
  }
}
