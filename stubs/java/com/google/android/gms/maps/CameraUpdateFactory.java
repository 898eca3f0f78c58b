/* Stand-in for the maps SDK's camera move factory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds, width, height, padding);
    }
}
