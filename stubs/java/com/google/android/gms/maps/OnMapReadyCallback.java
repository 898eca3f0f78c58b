/* Stand-in for the maps SDK's map-ready callback. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
