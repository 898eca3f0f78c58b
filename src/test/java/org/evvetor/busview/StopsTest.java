/*
 * Drives the main drawer screen against the local feed. show opens it, taps a route and waits for
 * that route's stop markers and trace; tapStop opens a stop's departures dialog through its
 * marker's info window. The tests check the departure list's order, colours and wording, the empty
 * and connection-error messages, parsing of a realtime reply with headway entries served by a
 * one-off HTTP server, the location permission flow, and the closest-stop marker as simulated GPS
 * fixes arrive. Each test resets the process-wide singletons and seeds the app's data before any
 * activity starts. The static helpers take the activity as an argument and read the map's recorded
 * markers and polylines.
 */
package org.evvetor.busview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.feed.cache.BusDataRepository;
import app.model.ScheduledTrip;
import app.net.db.DatabaseHelper;
import app.ui.stops.StopDeparturesFragment;
import app.ui.stops.StopDialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.evvetor.busview.activities.DrawerActivity;
import org.evvetor.feed.FeedServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Issue 6: stops on the map, their departures, the location layer and the closest stop. */
@RunWith(RobolectricTestRunner.class)
public class StopsTest {
  static FeedServer feed;
  Application app;
  /**
   * USERPREFS holds the user's switches: show_location_preference, route_show_stops_preference and
   * show_closest_stop_preference.
   */
  SharedPreferences prefs;

  @BeforeClass public static void startFeed() throws Exception {
    feed = FeedServer.start();
  }

  @AfterClass public static void stopFeed() {
    feed.stop();
  }

  @Before public void setUp() throws Exception {
    TestSupport.resetProcessState();
    feed.setFeedUp(true);
    app = RuntimeEnvironment.getApplication();
    prefs = app.getSharedPreferences("USERPREFS", Context.MODE_PRIVATE);
    // Seeded after the reset so the data lands in this test's database.
    MainScreenTest.seed(app);
  }

  /** Taps the route in the drawer and waits for its stop markers and trace. */
  static DrawerActivity show(ActivityController<DrawerActivity> controller, String route, String abbr, int stops) throws Exception {
    DrawerActivity activity = MainScreenTest.open(controller);
    MainScreenTest.tap(activity, route);
    GoogleMap map = activity.mapController.map;
    // Markers and trace load asynchronously, so both the stop count and a drawn polyline must hold
    // before the activity is handed back.
    TestSupport.idleUntil(() -> MainScreenTest.markers(map, abbr + " - Stop #").size() == stops && !map.polylines.isEmpty());
    return activity;
  }

  /** Taps the info window of the stop's marker; the dialog that opens, once its list shows. */
  static StopDialogFragment tapStop(DrawerActivity activity, String stop) throws Exception {
    GoogleMap map = activity.mapController.map;
    // Calls the map's registered listener directly, with the first marker matched by the stop
    // name.
    map.onInfoWindowClickListener.onInfoWindowClick(MainScreenTest.markers(map, stop).get(0));
    // departures is null until the dialog fragment exists, and the list's view comes later still,
    // so both are awaited.
    TestSupport.idleUntil(() -> departures(activity) != null && departures(activity).getView() != null);
    return (StopDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("stop");
  }

  static StopDeparturesFragment departures(DrawerActivity activity) {
    StopDialogFragment dialog = (StopDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("stop");
    // The departures list lives in the dialog's child fragment manager under R.id.main; with no
    // "stop" dialog this returns null.
    return dialog == null ? null : (StopDeparturesFragment) dialog.getChildFragmentManager().findFragmentById(R.id.main);
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test public void tappingAStopShowsItsDeparturesInOrderAndOneSelectsItsRoute() throws Exception {
    DrawerActivity activity = show(Robolectric.buildActivity(DrawerActivity.class), "Waupelani Drive - Campus", "RC", 5);
    StopDialogFragment dialog = tapStop(activity, "College Ave & Allen St");
    StopDeparturesFragment list = departures(activity);
    // Three next trips per direction: BL and WL loop, RC runs out and back, WE's Line starts here.
    TestSupport.idleUntil(() -> list.adapter.getCount() == 15);
    assertTrue(dialog.getDialog().isShowing());
    assertEquals("College Ave & Allen St - Stop #1001", shadowOf(dialog.getDialog()).getTitle());

    ListView rows = list.getListView();
    DateFormat clock = android.text.format.DateFormat.getTimeFormat(activity);
    Date previous = new Date(0);
    int weRow = -1;
    // Each trip's date must not be earlier than the one before, starting from the epoch.
    for (int i = 0; i < 15; i++) {
      ScheduledTrip trip = list.adapter.getItem(i);
      View row = list.adapter.getView(i, null, rows);
      assertFalse(trip.date.before(previous));
      previous = trip.date;
      String abbr = text(row, R.id.icon_abbrev);
      // Any abbreviation other than BL, WL or RC, here WE, must use the last colour.
      int colour = Color.parseColor(abbr.equals("BL") ? "#1E50C8" : abbr.equals("WL") ? "#7F7F7F"
          : abbr.equals("RC") ? "#339900" : "#00A0A0");
      assertEquals(colour, ((ColorDrawable) row.findViewById(R.id.icon_abbrev).getBackground()).getColor());
      // The row's text is the failure message, so a mismatch shows what was rendered.
      assertTrue(text(row, R.id.edt), text(row, R.id.edt).matches("Due|in \\d+ min|in \\d+ hr( \\d+ min)?"));
      assertEquals("Estimated departure: " + clock.format(trip.date), text(row, R.id.bottom_text));
      if (abbr.equals("WE")) weRow = i;
    }

    // The wording for a departure due now, in minutes, in whole hours and in hours and minutes.
    long now = System.currentTimeMillis();
    // Each departure is built half a minute past its mark, so the milliseconds before getView
    // cannot drop it below it: 5 min plus 30 s still reads "in 5 min", 125 min reads "in 2 hr 5
    // min".
    String[] expected = {"Due", "in 5 min", "in 1 hr", "in 2 hr 5 min"};
    long[] minutes = {0, 5, 60, 125};
    for (int i = 0; i < 4; i++) {
      ScheduledTrip trip = new ScheduledTrip();
      trip.note = "WE";
      trip.label = "Valley Vista Express";
      trip.date = new Date(now + minutes[i] * 60000 + 30000);
      // Inserted at the top and removed after the check, leaving the adapter as it was for the
      // click below.
      list.adapter.insert(trip, 0);
      assertEquals(expected[i], text(list.adapter.getView(0, null, rows), R.id.edt));
      list.adapter.remove(trip);
    }

    // Tapping a departure closes the dialog and shows its route.
    rows.performItemClick(list.adapter.getView(weRow, null, rows), weRow, weRow);
    TestSupport.idleUntil(() -> MainScreenTest.markers(activity.mapController.map, "WE - Stop #").size() == 4);
    // After dismissal the dialog may be gone or merely hidden.
    assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
    assertEquals("Valley Vista Express", activity.getSupportActionBar().getSubtitle());
    assertEquals("WE", MainScreenTest.tags(activity.mapController.map));
  }

  @Test public void aStopWithoutDeparturesOrWithoutTheFeedSaysSo() throws Exception {
    DrawerActivity activity = show(Robolectric.buildActivity(DrawerActivity.class), "Bellefonte", "XB", 5);
    // The feed's departures at the end of the line are all XB's, a route the app's table lacks.
    DatabaseHelper.getInstance(app).getWritableDatabase().delete("route", "abbreviation = ?", new String[]{"XB"});
    StopDialogFragment dialog = tapStop(activity, "High St & Water St");
    StopDeparturesFragment list = departures(activity);
    TestSupport.idleUntil(() -> emptyText(list).equals(activity.getString(R.string.no_departures_for_stop)));
    assertEquals(0, list.adapter.getCount());

    // Dismissed first so the next lookup by the "stop" tag finds the new dialog.
    dialog.dismiss();
    feed.setFeedUp(false);
    tapStop(activity, "Airport Rd");
    StopDeparturesFragment failed = departures(activity);
    TestSupport.idleUntil(() -> emptyText(failed).equals(activity.getString(R.string.connection_error_departures)));
  }

  /**
   * Route 21 is RC and route 11 is BL; both entries hold only a headway departure, and the result
   * keeps one BL trip and no RC trip.
   */
  @Test public void aLineWithHeadwayTimesSkipsOnlyThatRoute() throws Exception {
    byte[] body = ("[{\"StopId\":1001,\"RouteDirections\":["
        + "{\"RouteId\":21,\"Direction\":\"Outbound\",\"Departures\":null,\"HeadwayDepartures\":[{\"NextDeparture\":\"DUE\"}]},"
        + "{\"RouteId\":11,\"Direction\":\"Loop\",\"Departures\":null,\"HeadwayDepartures\":[{\"NextDeparture\":\"DUE\"}]}]}]")
        .getBytes(StandardCharsets.UTF_8);
    // Port 0 lets the system pick a free port, read back for the property below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String realtime = System.setProperty("remoteconfig.realtime_url", "http://127.0.0.1:" + server.getAddress().getPort());
    try {
      // Cleared after the property is set so the load reads the overridden realtime address.
      BusDataRepository.remoteConfig = null;
      ScheduledTrip[] trips = BusDataRepository.loadDepartures(app, 1001);
      assertEquals(1, trips.length);
      assertEquals("BL", trips[0].note);
    } finally {
      System.setProperty("remoteconfig.realtime_url", realtime);
      // Stops at once, with no delay for open exchanges.
      server.stop(0);
    }
  }

  static String emptyText(StopDeparturesFragment list) {
    // The list's empty view is a TextView holding the message.
    return ((TextView) list.getListView().getEmptyView()).getText().toString();
  }

  @Test public void locationPermissionDenialTurnsTheLayerOffAndGrantTurnsItOn() throws Exception {
    // With the layer switched on before launch, the screen asks for fine location with request
    // code 17.
    prefs.edit().putBoolean("show_location_preference", true).commit();
    DrawerActivity activity = show(Robolectric.buildActivity(DrawerActivity.class), "Blue Loop", "BL", 6);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(17, request.requestCode);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

    // Robolectric does not answer permission requests, so the result is delivered by hand; a
    // denial writes the preference back to false.
    activity.onRequestPermissionsResult(17, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
    assertFalse(prefs.getBoolean("show_location_preference", true));
    assertFalse(activity.mapController.map.isMyLocationEnabled());

    prefs.edit().putBoolean("show_location_preference", true).commit();
    // Granted to the application as well, so the app's own permission check agrees with the
    // granted result.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    activity.onRequestPermissionsResult(17, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    TestSupport.idleUntil(() -> activity.mapController.map.isMyLocationEnabled());
    assertTrue(prefs.getBoolean("show_location_preference", false));
  }

  @Test public void closestStopFollowsTheLocationWhileResumed() throws Exception {
    // Granted before launch, so no permission request is made and tracking can start.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class);
    DrawerActivity activity = show(controller, "Blue Loop", "BL", 6);
    TestSupport.idleUntil(() -> activity.mapController.locationTracker != null);

    moveTo(40.8001, -77.8647); // by Library Quad
    assertEquals("Library Quad", closest(activity));
    moveTo(40.8086, -77.8504); // by Arena Gate
    assertEquals("Arena Gate", closest(activity));

    // While paused, the fix at College Ave is not seen and the closest stop stays Arena Gate.
    controller.pause();
    moveTo(40.7942, -77.8611); // by College Ave & Allen St, unseen while paused
    assertEquals("Arena Gate", closest(activity));
    controller.resume();
    // The same place is sent again after resume; moveTo still gives it a later time.
    moveTo(40.7942, -77.8611);
    assertEquals("College Ave & Allen St", closest(activity));

    // "Show stops" off: the one route's stops are still tracked, and none is drawn.
    prefs.edit().putBoolean("route_show_stops_preference", false).commit();
    MainScreenTest.tap(activity, "White Loop");
    TestSupport.idleUntil(() -> activity.mapController.locationTracker != null);
    moveTo(40.8005, -77.8490); // by East Halls
    assertEquals("East Halls", closest(activity));
    assertTrue(MainScreenTest.markers(activity.mapController.map, "WL - Stop #").isEmpty());

    // "Show the closest stop" off: no route is tracked.
    prefs.edit().putBoolean("show_closest_stop_preference", false).commit();
    // With the closest stop off, the tracker is cleared once the new route is shown.
    MainScreenTest.tap(activity, "Blue Loop");
    TestSupport.idleUntil(() -> MainScreenTest.tags(activity.mapController.map).equals("BL"));
    assertEquals(null, activity.mapController.locationTracker);
  }

  /**
   * Counts simulated fixes in this test; JUnit makes a new instance per test, so it starts at 0.
   */
  private long fixes;

  private void moveTo(double lat, double lng) throws Exception {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lng);
    // 60,000,000,000 ns is 60 s, so the first fix is at 60 s, the second at 120 s, and so on.
    location.setElapsedRealtimeNanos(++fixes * 60_000_000_000L); // a fix a minute
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    // A condition that is already true makes this a single idle of the main looper.
    TestSupport.idleUntil(() -> true);
  }

  /** The title of the one closest-stop marker, whose info window shows. */
  private String closest(DrawerActivity activity) {
    // Found by the closest-stop string; exactly one such marker may exist, and its title is the
    // stop's name.
    List<Marker> found = MainScreenTest.markers(activity.mapController.map, activity.getString(R.string.closest_stop));
    assertEquals(1, found.size());
    assertTrue(found.get(0).isInfoWindowShown());
    return found.get(0).getTitle();
  }
}
