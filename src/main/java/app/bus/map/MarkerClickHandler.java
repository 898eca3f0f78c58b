package app.bus.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Leaves marker taps to the map, which shows the marker's info window.
 */
public class MarkerClickHandler implements GoogleMap.OnMarkerClickListener {
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default, which moves to the marker and opens its info
        // window.
        return false;
    }
}
