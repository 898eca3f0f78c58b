package app.bus.core.map.loader;

import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import app.bus.map.RouteStops;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * What the route loader drew: each route's trace as lines tagged with the route, the stops of the
 * routes, and the route whose closest stop is tracked (or null).
 */
public class RouteShapes {

  public static final class Segment {
    public final PolylineOptions options;
    /**
     * RouteLoader puts the segment's Route here.
     */
    public final Object tag;

    public Segment(PolylineOptions options, Object tag) {
      this.options = options;
      this.tag = tag;
    }
  }

  public final List<Segment> segments;
  public final RouteStops[] stops;
  public final RouteStops trackedRoute;

  public RouteShapes(List<Segment> segments, RouteStops[] stops, RouteStops trackedRoute) {
    this.segments = segments;
    this.stops = stops;
    this.trackedRoute = trackedRoute;
  }

  public RouteStops getTrackedRoute() {
    return trackedRoute;
  }

  /**
   * Reads a route trace: a trace element holding segment elements, each a run of point elements
   * with lat and lng attributes. Returns one list of points per segment.
   */
  public static List<List<LatLng>> parseTrace(String xml) throws XmlPullParserException, IOException {
    List<List<LatLng>> segments = new ArrayList<List<LatLng>>();
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader(xml));
    List<LatLng> segment = null;
    // Names are matched wherever they nest, and the trace element itself is not checked. Points
    // before the first segment are ignored, and an empty segment stays as an empty list.
    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      if (event == XmlPullParser.START_TAG) {
        if ("segment".equals(parser.getName())) {
          segment = new ArrayList<LatLng>();
          segments.add(segment);
        } else if ("point".equals(parser.getName()) && segment != null) {
          // A missing lat or lng gives Double.parseDouble a null and throws NullPointerException;
          // a non-number throws NumberFormatException.
          segment.add(new LatLng(Double.parseDouble(parser.getAttributeValue(null, "lat")),
              Double.parseDouble(parser.getAttributeValue(null, "lng"))));
        }
      }
    }
    return segments;
  }
}
