/*
 * Column names for route queries, leaving out _id.
 */
package app.net.db;

public final class RouteColumns {
    public static final String[] routeColumns = {"routeId", "abbreviation", "name", "color", "traceFileName"};
}
