package app.bus.map;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MarkerManager {
  public final c.c.b.b.j.b_2 map;
  public final c.c.b.b.j.b.a_2 adapter;
  public Map<String, c.c.b.b.j.b.d_2> markers;

  public MarkerManager(c.c.b.b.j.b_2 map, c.c.b.b.j.b.a_2 adapter) {
    this.map = map;
    this.adapter = adapter;
  }

  /**
   * Rebuilds the id-to-marker map. Markers with a known id are updated in place, new ids get new
   * markers, and markers whose id is missing from the input are removed from the map.
   */
  public void updateMarkers(List<c.c.b.b.j.b.e_2> markerData) {
    Map<String, c.c.b.b.j.b.d_2> updated =
        new HashMap<String, c.c.b.b.j.b.d_2>(markerData.size());
    if (markers != null) {
      int size = markerData.size();
      Set<String> ids = new HashSet<String>(size);
      for (c.c.b.b.j.b.e_2 data : markerData) {
        // Ids are collected first so the removal pass can tell which old markers are stale.
        ids.add(data.b);
        c.c.b.b.j.b.d_2 marker = markers.get(data.b);
        if (marker != null) {
          // Existing marker: update snippet and position in place.
          String snippet = data.c_4;
          try {
            marker.a.setSnippet(snippet);
          } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
          }
          LatLng position = data.a;
          // A null position throws before the marker is moved, but the snippet has already been
          // changed by then.
          if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
          }
          try {
            marker.a.setPosition(position);
          } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
          }
          boolean infoWindowShown;
          try {
            infoWindowShown = marker.a.isInfoWindowShown();
          } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
          }
          // An info window that is already showing is refreshed so it displays the new snippet.
          if (infoWindowShown) {
            marker.b();
          }
          updated.put(marker.a(), marker);
        } else {
          data.d = adapter;
          updated.put(data.b, map.a(data));
        }
      }

      // Remove markers that are no longer present.
      Iterator<c.c.b.b.j.b.d_2> old = markers.values().iterator();
      while (old.hasNext()) {
        c.c.b.b.j.b.d_2 element = old.next();
        if (!ids.contains(element.a())) {
          try {
            element.a.remove();
          } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
          }
          old.remove();
        }
      }
    } else {
      // On the first call nothing exists yet, so every entry becomes a new marker.
      for (c.c.b.b.j.b.e_2 data : markerData) {
        data.d = adapter;
        updated.put(data.b, map.a(data));
      }
    }

    markers = updated;
  }
}
