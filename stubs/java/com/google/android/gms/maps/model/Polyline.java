/* Stand-in for the maps SDK's Polyline: a drawn line that its map keeps until cleared. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

    private final PolylineOptions options;
    private Object tag;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public int getColor() {
        return options.getColor();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
