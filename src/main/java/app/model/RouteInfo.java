package app.model;

/**
 * Immutable route data; time and sequence are stored as given, with no checks.
 */
public class RouteInfo {
  public final String name;
  public final String code;
  public final long time;
  public final int sequence;
  public final String headsign;

  public RouteInfo(String name, String code, long time, int sequence, String headsign) {
    this.name = name;
    this.code = code;
    this.time = time;
    this.sequence = sequence;
    this.headsign = headsign;
  }
}
