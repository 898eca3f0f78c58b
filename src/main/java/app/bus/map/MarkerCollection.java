/*
 * Holds the current per-route marker managers keyed by abbreviation. It is empty until setMarkers
 * is called and read-only afterwards.
 */
package app.bus.map;

import java.util.Collections;
import java.util.Map;

public class MarkerCollection {
  public Map<String, MarkerManager> markers;

  public MarkerCollection() {
    markers = Collections.emptyMap();
  }

  public void setMarkers(Map<String, MarkerManager> markers) {
    this.markers = Collections.unmodifiableMap(markers);
  }
}
