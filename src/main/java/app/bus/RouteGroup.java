package app.bus;

import android.database.Cursor;

import app.busview.route.provider.RouteContract.Identified;
import app.busview.route.provider.RouteContract.RouteGroupEdit;

/**
 * A named set of routes; which fields are filled depends on the constructor.
 */
public class RouteGroup implements Identified, RouteGroupEdit {

    public long id, routeCount;
    public String name;
    public long[] routeIds;
    public int groupNumber;

    public RouteGroup(long id, String name, int groupNumber) {
        this.id = id;
        this.name = name;
        this.groupNumber = groupNumber;
    }

    /**
     * Expects cursor columns id, route count, name; the group number and route ids stay unset.
     */
    public RouteGroup(Cursor c) {
        id = c.getLong(0);
        routeCount = c.getLong(1);
        name = c.getString(2);
    }

    public RouteGroup(String name, long[] routeIds) {
        this.name = name;
        this.routeIds = routeIds;
    }

    public void setRouteIds(long[] routeIds) {
        this.routeIds = routeIds;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getRank() {
        // Groups use their route count as rank.
        return routeCount;
    }
}
