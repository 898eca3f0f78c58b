/*
 * Qualified with stop because stopId also exists in routestop when the two are joined.
 */
package app.net.db;

public final class StopColumns {
    public static final String[] stopColumns = {"stop.stopId", "stop.name", "stop.latitude", "stop.longitude"};
}
