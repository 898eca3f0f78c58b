/*
 * Loads live vehicle positions for a set of routes off the main thread and turns them into map
 * markers. doInBackground sends the routes' abbreviations to BusDataRepository, builds one
 * MarkerOptions per vehicle with an HTML status snippet, and groups the markers by the
 * repository's keys. onPostExecute hides the progress view and then either reports a connection
 * error through the NotificationController or hands each route's list to its MarkerManager.
 * connectionFailed carries a failure from the background thread to that UI-thread step.
 */
package app.bus;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;

import app.feed.cache.BusDataRepository;
import app.bus.map.MarkerCollection;
import app.bus.map.MarkerManager;
import app.bus.map.NotificationController;
import app.model.StopDetails;

import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.evvetor.busview.R;
import org.evvetor.busview.datafeed.ex.DataFeedException;

public class VehicleLoadTask extends AsyncTask<Route, Integer, Object> {

  public MarkerCollection routeList;
  public NotificationController callback;
  public Activity activity;
  public View progressWheel;

  public boolean connectionFailed = false;

  public VehicleLoadTask(Activity activity, MarkerCollection routeList, NotificationController callback) {
    this.activity = activity;
    this.routeList = routeList;
    this.callback = callback;
    // The progress view is looked up once here; it may be null if the activity's layout lacks it,
    // and the show and hide calls allow for that.
    progressWheel = activity.findViewById(R.id.progress_wheel);
  }

  /**
   * Builds an HTML fragment of up to four lines joined by <br>: the schedule note, the direction,
   * the rider count and the last update time. Only the rider count line is always present.
   */
  public static String buildStatusText(Resources resources, StopDetails stop, DateFormat df) {

    StringBuilder status = new StringBuilder();

    // note and schedule
    if (stop.note != null) {
      String detail, note;
      String colorHex = "#D00000";
      // The sign of sequence is dropped. For example, sequence -3 with note LATE gives the
      // late-minutes plural for 3, while 0 gives the plain late text.
      int min = Math.abs(stop.sequence);
      note = stop.note;
      // Matching ignores case. An unrecognized note is shown as given, in the default color, and
      // LATE also keeps that color.
      if ("ON TIME".equalsIgnoreCase(note)) {
        note = resources.getString(R.string.vehicle_status_ontime);
        colorHex = "#007500";
      } else if ("LATE".equalsIgnoreCase(note)) {
        if (min != 0) {
          note = resources.getQuantityString(R.plurals.vehicle_status_late_mins, min, min);
        } else {
          note = resources.getString(R.string.vehicle_status_late);
        }
      } else if ("EARLY".equalsIgnoreCase(note)) {
        if (min != 0) {
          note = resources.getQuantityString(R.plurals.vehicle_status_early_mins, min, min);
        } else {
          note = resources.getString(R.string.vehicle_status_early);
        }
        colorHex = "#0000D0";
      }
      detail = String.format("<font color=\"%s\">%s</font>", colorHex, note);
      detail = resources.getString(R.string.vehicle_status_base, detail);
      if (status.length() > 0) {
        status.append("<br>");
      }
      status.append(detail);
    }

    // direction
    if (stop.headsign != null) {
      String headsign;
      headsign = stop.headsign;
      // Unrecognized headsigns pass through unchanged into the direction template.
      if ("INBOUND".equalsIgnoreCase(headsign)) {
        headsign = resources.getString(R.string.vehicle_direction_inbound);
      } else if ("OUTBOUND".equalsIgnoreCase(headsign)) {
        headsign = resources.getString(R.string.vehicle_direction_outbound);
      } else if ("LOOP".equalsIgnoreCase(headsign)) {
        headsign = resources.getString(R.string.vehicle_direction_loop);
      }
      headsign = resources.getString(R.string.vehicle_direction_base, headsign);
      if (status.length() > 0) {
        status.append("<br>");
      }
      status.append(headsign);
    }

    // rider count
    String count = resources.getString(R.string.vehicle_onboard_count, stop.count);
    if (status.length() > 0) {
      status.append("<br>");
    }
    status.append(count);

    // last update time
    if (stop.date != null) {
      String updated = resources.getString(R.string.vehicle_time_last_updated, df.format(stop.date));
      if (status.length() > 0) {
        status.append("<br>");
      }
      status.append(updated);
    }

    return status.toString();
  }

  @Override public Object doInBackground(Route... routes) {
    String[] abbrev = new String[routes.length];
    for (int i = 0; i < routes.length; i++) {
      abbrev[i] = routes[i].abbreviation;
    }

    Map<String, List<MarkerOptions>> markers = new TreeMap<>();

    try {
      // Follows the device's 24-hour setting, while the zone stays fixed to America/New_York
      // whatever zone the device uses.
      String timeFormat = android.text.format.DateFormat.is24HourFormat(activity.getApplicationContext())
          ? "HH:mm:ss"
          : "h:mm:ss aa";
      DateFormat df = new SimpleDateFormat(timeFormat);
      df.setTimeZone(TimeZone.getTimeZone("America/New_York"));
      Map<String, List<StopDetails>> apiMarkers = BusDataRepository.loadVehicles(activity, abbrev);
      Resources resources = activity.getResources();
      for (Map.Entry<String, List<StopDetails>> entry : apiMarkers.entrySet()) {
        String key = entry.getKey();
        List<MarkerOptions> vehicles = new ArrayList<>();
        for (StopDetails stop : entry.getValue()) {
          MarkerOptions options = new MarkerOptions();
          options.position(stop.location);
          options.visible(true);
          // For example, key "10" and label 42 give the title "10 - Bus #42".
          options.title(key + " - Bus #" + stop.label);
          options.snippet(buildStatusText(resources, stop, df));
          vehicles.add(options);
        }
        markers.put(key, vehicles);
      }
    } catch (DataFeedException ex) {
      connectionFailed = true;
    }
    return markers;
  }

  @Override public void onPostExecute(Object o) {
    Map<String, List<MarkerOptions>> markers = (Map<String, List<MarkerOptions>>) o;
    if (progressWheel != null) progressWheel.setVisibility(View.GONE);
    if (connectionFailed) {
      callback.show(activity.getString(R.string.connection_error));
    } else {
      StringBuilder sb = new StringBuilder();
      // Walks the routes already on the map, so keys in the result with no matching MarkerManager
      // are ignored, and managers with no key in the result keep their markers.
      for (Map.Entry<String, MarkerManager> entry : routeList.markers.entrySet()) {
        String key = entry.getKey();
        List<MarkerOptions> vehicles = markers.get(key);
        if (vehicles != null) {
          MarkerManager mgr = entry.getValue();
          mgr.updateMarkers(vehicles);
          // A route that came back with an empty list is still passed to its manager, and its key
          // is also collected for the no-buses message.
          if (vehicles.size() == 0) {
            sb.append(key);
            sb.append(", ");
          }
        }
      }
      if (sb.length() > 2) {
        // Drops the trailing separator, turning "A, B, " into "A, B".
        sb.setLength(sb.length() - 2);
        callback.show(activity.getString(R.string.no_buses_for_this_route, sb.toString()));
      }
    }
  }

  @Override public void onPreExecute() {
    if (progressWheel != null) progressWheel.setVisibility(View.VISIBLE);
  }

  @Override public void onProgressUpdate(Integer... values) {
  }
}
