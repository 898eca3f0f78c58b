/*
 * Holds a named, ranked group of routes, carrying either its member route ids or just a route
 * count, depending on which constructor built it. The cursor constructor and the id/name/count
 * constructor leave routeIds null, and the name/ids constructor leaves the id, rank and count at
 * zero.
 */
package app.bus;

import android.database.Cursor;

import app.busview.route.provider.RouteContract.Identified;
import app.busview.route.provider.RouteContract.RouteGroupEdit;

public class RouteGroup implements Identified, RouteGroupEdit {

    public long id, userRank;
    public String name;
    public long[] routeIds;
    public int routeCount;

    public RouteGroup(long id, String name, int routeCount) {
        this.id = id;
        this.name = name;
        this.routeCount = routeCount;
    }

    /**
     * Expects cursor columns id, user rank, name; the route count and route ids stay unset.
     */
    public RouteGroup(Cursor c) {
        id = c.getLong(0);
        userRank = c.getLong(1);
        name = c.getString(2);
    }

    public RouteGroup(String name, long[] routeIds) {
        this.name = name;
        this.routeIds = routeIds;
    }

    /**
     * Replaces the array reference only; routeCount is not updated to match.
     */
    public void setRouteIds(long[] routeIds) {
        this.routeIds = routeIds;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getRank() {
        return userRank;
    }
}
