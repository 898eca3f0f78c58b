/*
 * Downloads the departures for one stop from the realtime URL and turns each one whose route
 * appears in the local table into a ScheduledTrip carrying that route's id, abbreviation, color
 * and name, sorted before return. Route directions come in two shapes: `Departures` with
 * `/Date(ms)/` timestamps parsed by MsDateParser, and `HeadwayDepartures` with a clock time or
 * "DUE", read only for loop directions. Clock times are placed on the current New York date and
 * moved a day forward when they fall more than six hours in the past. Only the first element of
 * the response array is read.
 */
package app.feed.cache;

import app.bus.Route;
import app.model.ScheduledTrip;

import androidx.collection.LongSparseArray;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Downloader for the departures at a stop. */
public class DepartureFeed {

   /**
    * Accepts one or two hour digits, up to two minute digits and AM/PM, e.g. "7:05 PM"; other
    * strings fall to the "DUE" check.
    */
   public static final Pattern timePattern = Pattern.compile("[0-9]{1,2}:[0-9]{0,2} (AM|PM)");

   public static ScheduledTrip[] getDepartures(long id, LongSparseArray<Route> routes) throws IOException, JSONException {

      final String path = "/rest/StopDepartures/get/" + id;

      final long now = System.currentTimeMillis();

      final UrlLoader.Response response =
       UrlLoader.fetchJsonArray(BusDataRepository.getRealtimeUrl() + path, 2097152, 10000, 10000);

      // Reports the elapsed milliseconds of the fetch under this label.
      UrlLoader.reportLoadTime(response, "StopDeparturesDownload", System.currentTimeMillis() - now);

      final JSONArray responses = (JSONArray) response.body;
      // An empty array or a null first element gives an empty result.
      if (responses.length() > 0 && !responses.isNull(0)) {
         final JSONObject stopDepartures = responses.getJSONObject(0);
         if (stopDepartures == null || stopDepartures.isNull("RouteDirections")) {
            return new ScheduledTrip[0];
         }
         final JSONArray routeDirections = stopDepartures.getJSONArray("RouteDirections");

         final List<ScheduledTrip> scheduledTrips = new ArrayList<>();

         final int numRoutes = routeDirections.length();

         // Dates are formatted and parsed in the New York zone, so a bare clock time is combined
         // with New York's current date, not the device's.
         final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
         final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd h:mm aa");
         final TimeZone nyTimeZone = TimeZone.getTimeZone("America/New_York");
         dateFormat.setTimeZone(nyTimeZone);
         timeFormat.setTimeZone(nyTimeZone);
         final String date = dateFormat.format(new Date());

         for (int i = 0; i < numRoutes; ++ i) {
            final JSONObject routeDirection = routeDirections.getJSONObject(i);

            final long routeId = routeDirection.getLong("RouteId");
            final Route routeMetaData = routes.get(routeId);
            // Directions of routes missing from the local table are skipped.
            if (routeMetaData == null) {
               continue;
            }

            if (!routeDirection.isNull("Departures")) {
               final JSONArray departures = routeDirection.getJSONArray("Departures");

               for (int j = 0; j < departures.length(); ++ j) {
                  final JSONObject departure = departures.getJSONObject(j);

                  // A string that does not match the date pattern gives null and that departure is
                  // dropped.
                  final Long departureTime = MsDateParser.parseDate(departure.getString("EDT"));
                  if (departureTime != null) {
                     final ScheduledTrip scheduledTrip = new ScheduledTrip();
                     // The trip's `time` field holds the route id and `count` holds the route
                     // color.
                     scheduledTrip.time = routeId;
                     scheduledTrip.note = routeMetaData.abbreviation;
                     scheduledTrip.count = routeMetaData.color;
                     scheduledTrip.label = routeMetaData.name;
                     scheduledTrip.date = new Date(departureTime);
                     scheduledTrips.add(scheduledTrip);
                  }
               }
            } else if (!routeDirection.isNull("HeadwayDepartures")) {
               // A non-loop headway direction is skipped; later routes are still read.
               if (routeDirection.isNull("Direction") || !"Loop".equalsIgnoreCase(routeDirection.getString
                (
                 "Direction"))) { continue; }
               final JSONArray departures = routeDirection.getJSONArray("HeadwayDepartures");
               for (int j = 0; j < departures.length(); ++ j) {
                  final JSONObject departure = departures.getJSONObject(j);

                  final String s = departure.getString("NextDeparture");
                  if (timePattern.matcher(s).matches()) {
                     try {
                        // Example: at 11:30 PM, "12:10 AM" parses to 12:10 AM today, 23 h 20 min
                        // in the past; that is more than six hours, so a day is added, giving
                        // 12:10 AM tomorrow.
                        long departureTime = timeFormat.parse(date + " " + s).getTime();
                        // times more than six hours in the past are taken as the next day's
                        if (departureTime < System.currentTimeMillis() - 6 * 3600000L) departureTime += 24 * 3600000L;
                        final ScheduledTrip scheduledTrip = new ScheduledTrip();
                        scheduledTrip.time = routeId;
                        scheduledTrip.note = routeMetaData.abbreviation;
                        scheduledTrip.count = routeMetaData.color;
                        scheduledTrip.label = routeMetaData.name;
                        scheduledTrip.date = new Date(departureTime);
                        scheduledTrips.add(scheduledTrip);
                     } catch (final ParseException e) {
                        // A time that matched the pattern but failed to parse is logged and that
                        // departure is dropped.
                        e.printStackTrace();
                     }
                  } else if ("DUE".equalsIgnoreCase(s)) {
                     final ScheduledTrip scheduledTrip = new ScheduledTrip();
                     scheduledTrip.time = routeId;
                     scheduledTrip.note = routeMetaData.abbreviation;
                     scheduledTrip.count = routeMetaData.color;
                     scheduledTrip.label = routeMetaData.name;
                     // "DUE" is stamped with the current time.
                     scheduledTrip.date = new Date(System.currentTimeMillis());
                     scheduledTrips.add(scheduledTrip);
                  }
               }

            }
         }

         // Uses ScheduledTrip's natural ordering.
         Collections.sort(scheduledTrips);

         return scheduledTrips.toArray(new ScheduledTrip[scheduledTrips.size()]);
      }
      return new ScheduledTrip[0];
   }

}
