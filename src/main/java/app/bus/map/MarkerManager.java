/*
 * Keeps one route's vehicle markers on the map in step with each new list of marker options,
 * matching them by title. A title that appears again has its existing marker moved and given the
 * new snippet in place. New titles are added with the route's icon, and titles that no longer
 * appear are removed from the map. The first update adds every entry.
 */
package app.bus.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MarkerManager {
  public final GoogleMap map;
  public final BitmapDescriptor icon;
  public Map<String, Marker> markers;

  public MarkerManager(GoogleMap map, BitmapDescriptor icon) {
    this.map = map;
    this.icon = icon;
  }

  /**
   * For example, with markers A and B on the map and data for B and C, B is moved, C is added and
   * A is removed, so markers ends as {B, C}.
   */
  public void updateMarkers(List<MarkerOptions> markerData) {
    Map<String, Marker> updated =
        new HashMap<String, Marker>(markerData.size());
    if (markers != null) {
      int size = markerData.size();
      Set<String> ids = new HashSet<String>(size);
      for (MarkerOptions data : markerData) {
        ids.add(data.getTitle());
        Marker marker = markers.get(data.getTitle());
        if (marker != null) {
          // Existing marker: update snippet and position in place.
          String snippet = data.getSnippet();
          marker.setSnippet(snippet);
          LatLng position = data.getPosition();
          marker.setPosition(position);
          boolean infoWindowShown;
          infoWindowShown = marker.isInfoWindowShown();
          // Showing an already open info window again redraws it, so it displays the new snippet.
          if (infoWindowShown) {
            marker.showInfoWindow();
          }
          updated.put(marker.getTitle(), marker);
        } else {
          data.icon(icon);
          updated.put(data.getTitle(), map.addMarker(data));
        }
      }

      // Remove markers that are no longer present.
      Iterator<Marker> old = markers.values().iterator();
      while (old.hasNext()) {
        Marker element = old.next();
        if (!ids.contains(element.getTitle())) {
          element.remove();
          old.remove();
        }
      }
    } else {
      for (MarkerOptions data : markerData) {
        data.icon(icon);
        updated.put(data.getTitle(), map.addMarker(data));
      }
    }

    markers = updated;
  }
}
