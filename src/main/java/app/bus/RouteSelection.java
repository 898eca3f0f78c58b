/*
 * Immutable description of what the user picked: a label, an abbreviation and a color, plus the
 * routes behind them.
 */
package app.bus;

public final class RouteSelection {

    public final String name, abbreviation;
    public final int color;
    public final Route[] routes;
    public final RouteGroup group;

    public RouteSelection(String name, String abbreviation, int color, Route route) {
        this.name = name;
        this.abbreviation = abbreviation;
        this.color = color;
        // A single route is wrapped in a one-element array and has no group.
        this.routes = new Route[]{route};
        this.group = null;
    }

    public RouteSelection(String name, String abbreviation, int color, Route[] routes, RouteGroup group) {
        this.name = name;
        this.abbreviation = abbreviation;
        this.color = color;
        // The array is stored as given, so later changes the caller makes show through.
        this.routes = routes;
        this.group = group;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public int getColor() {
        return color;
    }
}
