/*
 * Drives the main DrawerActivity under Robolectric against the feed server, which is started once
 * per class and switched up again before each test. setUp resets process state and repeats the
 * first run's setup, so the drawer list and route table exist before any activity opens. Helpers
 * open the activity and wait for its map, tap a drawer row by its title, advance the drawer's
 * slide, and filter the map's markers and lines. The tests check the selected route's trace, buses
 * and stops, the status text, route groups with the schedule chooser, the connection-error notice
 * and the restoring of a saved selection.
 */
package org.evvetor.busview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bus.Route;
import app.bus.RouteGroup;
import app.bus.VehicleLoadTask;
import app.bus.map.AppSettings;
import app.busview.route.provider.RouteContract;
import app.busview.route.provider.RouteGroupInsert;
import app.feed.cache.BusDataRepository;
import app.firstrun.AppUpgrader;
import app.model.StopDetails;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.evvetor.busview.activities.BusApplication;
import org.evvetor.busview.activities.DrawerActivity;
import org.evvetor.busview.activities.TimeTableViewer;
import org.evvetor.busview.fragments.DrawerListFragment;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: the route drawer, the selection and the live map of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  /**
   * Shared across tests; feedErrorShowsTheConnectionNotice turns it off, so setUp turns it back
   * on.
   */
  static FeedServer feed;
  Application app;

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
    seed(app);
  }

  /** The first run's state: the drawer's routes and the feed's route table. */
  static void seed(Application app) throws Exception {
    new AppUpgrader(app, LocalBroadcastManager.getInstance(app),
        ((BusApplication) app).getTracker(BusApplication.TrackerName.APP_TRACKER)).execute();
    BusDataRepository.loadRoutes(app);
  }

  static DrawerActivity open(ActivityController<DrawerActivity> controller) throws Exception {
    DrawerActivity activity = controller.setup().get();
    // The map arrives after setup returns, so callers can use mapController.map only once this
    // wait ends.
    TestSupport.idleUntil(() -> activity.mapController.map != null);
    return activity;
  }

  /** Opens the drawer and taps the row showing that name. */
  static void tap(DrawerActivity activity, String name) throws Exception {
    activity.drawerLayout.openDrawer(GravityCompat.START, false);
    // Rows are built through the adapter with no convert view, so rows outside the visible area
    // are found too.
    ListView list = ((DrawerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.route_list_frag)).getListView();
    TestSupport.idleUntil(() -> list.getCount() > 0);
    for (int i = 0; i < list.getCount(); i++) {
      TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
      if (name.equals(row.getText().toString())) {
        // The click goes through the list's item click handling with the row's position and id.
        list.performItemClick(row, i, list.getItemIdAtPosition(i));
        return;
      }
    }
    // Fails the test when no row has exactly that title.
    throw new AssertionError("no row " + name);
  }

  /** Runs the drawer's slide: the host draws no frames by itself. */
  static void slide(DrawerActivity activity) {
    // A 400 by 400 bitmap only gives the decor view something to draw into.
    Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
    for (int i = 0; i < 3; i++) {
      // Three rounds of 300 ms of main-looper time, each followed by a draw, step the slide
      // through 900 ms.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
      activity.getWindow().getDecorView().draw(canvas);
    }
  }

  /** The markers whose snippet or title starts with the text (buses: "BL - Bus #", stops: "BL - Stop #"). */
  static List<Marker> markers(GoogleMap map, String start) {
    List<Marker> found = new ArrayList<>();
    // Iterates a copy of the marker list, so changes to the list during the loop do not disturb
    // iteration.
    for (Marker marker : new ArrayList<>(map.markers)) {
      // String.valueOf turns a null snippet into the text null, so markers without a snippet match
      // by title only.
      if (marker.getTitle().startsWith(start) || String.valueOf(marker.getSnippet()).startsWith(start)) found.add(marker);
    }
    return found;
  }

  static String tags(GoogleMap map) {
    StringBuilder tags = new StringBuilder();
    // Abbreviations in polyline order, separated by spaces, e.g. RC HM for the group test.
    for (Polyline line : map.polylines) tags.append(((Route) line.getTag()).abbreviation).append(' ');
    return tags.toString().trim();
  }

  @Test public void selectingARouteShowsItsTraceBusesAndName() throws Exception {
    DrawerActivity activity = open(Robolectric.buildActivity(DrawerActivity.class));
    GoogleMap map = activity.mapController.map;
    tap(activity, "Blue Loop");
    // Blue Loop must reach 2 bus markers, 6 stop markers and 1 line.
    TestSupport.idleUntil(() -> markers(map, "BL - Bus #").size() == 2 && markers(map, "BL - Stop #").size() == 6
        && map.polylines.size() == 1);
    // The drawer closes with an animation, so the slide runs before checking that the drawer is
    // shut.
    slide(activity);

    assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
    assertEquals("Blue Loop", activity.getSupportActionBar().getSubtitle());
    assertEquals("BL", tags(map));
    assertEquals(Color.parseColor("#1E50C8"), map.polylines.get(0).getColor());
    assertEquals(7, map.polylines.get(0).getPoints().size());
    assertTrue(map.camera != null);
    // Pattern for the time line: a 12-hour clock with seconds and AM or PM, e.g. 3:07:45 PM.
    String clock = "<br>Last updated: \\d{1,2}:\\d\\d:\\d\\d [AP]M";
    for (Marker bus : markers(map, "BL - Bus #")) {
      assertTrue(bus.isVisible());
      // Bus 101 must be on time; the other bus may be on time or 2 or 3 minutes late.
      String status = bus.getTitle().endsWith("101") ? "<font color=\"#007500\">On time</font>"
          : "<font color=\"#(007500\">On time|D00000\">[23] minutes late)</font>";
      assertTrue(bus.getSnippet(), bus.getSnippet().matches("Status: " + status
          + "<br>Direction: Loop<br>Riders on board: \\d+" + clock));
    }

    Marker bus = markers(map, "BL - Bus #").get(0);
    // The info window view must carry the marker's title and a snippet that starts with its
    // status.
    View window = map.infoWindowAdapter.getInfoContents(bus);
    assertEquals(bus.getTitle(), ((TextView) window.findViewById(R.id.title)).getText().toString());
    assertTrue(((TextView) window.findViewById(R.id.snippet)).getText().toString().startsWith("Status: "));

    // Buses reload every vehicle_reload_time (15 s) and on Refresh, moving the same markers.
    List<Marker> before = markers(map, "BL - Bus #");
    // Round 0 lets 15 s of main-looper time pass for the timed reload; round 1 uses the Refresh
    // menu item.
    for (int i = 0; i < 2; i++) {
      // Clearing the log makes the next wait see only this round's request.
      feed.log.clear();
      if (i == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
      else shadowOf(activity).clickMenuItem(R.id.refresh);
      // Waits for a vehicles request answered with 200 and for the route task to finish.
      TestSupport.idleUntil(() -> feed.log.contains("/feed/rest/Vehicles 200")
          && activity.mapController.routeTask.getStatus() == AsyncTask.Status.FINISHED);
      // The same marker objects, in the same order, must remain: reloads move them instead of
      // adding new ones.
      assertEquals(before, markers(map, "BL - Bus #"));
    }
  }

  @Test public void statusTextNamesLatenessDirectionAndRiders() {
    Resources res = app.getResources();
    // UTC formatting makes the time of 60000 ms print as 00:01 whatever the host's zone.
    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Cases: LATE with 3 gives red text reading 3 minutes late with the direction in title case;
    // early with -1 gives blue singular 1 minute early; LATE with 0 gives plain Late; DETOUR is
    // shown as given and a null direction drops the direction line.
    assertEquals("Status: <font color=\"#D00000\">3 minutes late</font><br>Direction: Inbound<br>Riders on board: 7"
        + "<br>Last updated: 00:01", VehicleLoadTask.buildStatusText(res, bus("LATE", 3, "INBOUND"), format));
    assertEquals("Status: <font color=\"#0000D0\">1 minute early</font><br>Direction: Outbound<br>Riders on board: 7"
        + "<br>Last updated: 00:01", VehicleLoadTask.buildStatusText(res, bus("early", -1, "Outbound"), format));
    assertEquals("Status: <font color=\"#D00000\">Late</font><br>Direction: To the mall<br>Riders on board: 7"
        + "<br>Last updated: 00:01", VehicleLoadTask.buildStatusText(res, bus("LATE", 0, "To the mall"), format));
    assertEquals("Status: <font color=\"#D00000\">DETOUR</font><br>Riders on board: 7<br>Last updated: 00:01",
        VehicleLoadTask.buildStatusText(res, bus("DETOUR", 0, null), format));
  }

  private static StopDetails bus(String status, int late, String direction) {
    // Bus 101 with a fixed time of 60000 ms after the epoch, shown as 00:01 in UTC.
    return new StopDetails(null, "101", 11, 0, 7, status, late, new Date(60000), direction);
  }

  @Test public void selectingAGroupShowsAllItsRoutesAndViewScheduleOffersThem() throws Exception {
    // Looks up the stored row ids so the group refers to routes the drawer already has.
    long rc = RouteContract.Routes.getRouteByAbbreviation(app.getContentResolver(), "RC").getId();
    long hm = RouteContract.Routes.getRouteByAbbreviation(app.getContentResolver(), "HM").getId();
    // Stored before the activity opens, so the drawer lists the group.
    new RouteGroupInsert(app.getContentResolver(), new RouteGroup("North side", new long[]{rc, hm})).run();
    DrawerActivity activity = open(Robolectric.buildActivity(DrawerActivity.class));
    GoogleMap map = activity.mapController.map;
    tap(activity, "North side");
    // A group shows each member route: 2 RC buses, 1 HM bus and one line for each route.
    TestSupport.idleUntil(() -> markers(map, "RC - Bus #").size() == 2 && markers(map, "HM - Bus #").size() == 1
        && map.polylines.size() == 2);
    assertEquals("North side", activity.getSupportActionBar().getSubtitle());
    // Lines follow the group's member order, RC then HM.
    assertEquals("RC HM", tags(map));

    shadowOf(activity).clickMenuItem(R.id.view_schedule);
    AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
    // The chooser lists the route names in member order, so clicking row 1 opens HM's timetable.
    assertEquals("Waupelani Drive - Campus", chooser.getListView().getAdapter().getItem(0));
    assertEquals("Toftrees / Nittany Mall", chooser.getListView().getAdapter().getItem(1));
    shadowOf(chooser).clickOnItem(1);
    Intent timetable = shadowOf(activity).getNextStartedActivity();
    assertEquals(TimeTableViewer.class.getName(), timetable.getComponent().getClassName());
    // The chosen Route travels as the parcelable extra named ROUTE.
    assertEquals("HM", ((Route) timetable.getParcelableExtra("ROUTE")).abbreviation);
  }

  @Test public void feedErrorShowsTheConnectionNotice() throws Exception {
    DrawerActivity activity = open(Robolectric.buildActivity(DrawerActivity.class));
    // Turned off only after the map is ready, so the failure hits the load started by the tap.
    feed.setFeedUp(false);
    tap(activity, "White Loop");
    // Waits until the latest toast's text equals the connection_error string.
    TestSupport.idleUntil(() -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
    // The failed load leaves no bus markers for the route.
    assertTrue(markers(activity.mapController.map, "WL - Bus #").isEmpty());
  }

  @Test public void savedSelectionComesBackOnANewStart() throws Exception {
    ActivityController<DrawerActivity> first = Robolectric.buildActivity(DrawerActivity.class);
    GoogleMap map = open(first).mapController.map;
    tap(first.get(), "Waupelani Drive - Campus");
    TestSupport.idleUntil(() -> markers(map, "RC - Bus #").size() == 2);
    // Takes the first activity through pause, stop and destroy before the second start.
    first.pause().stop().destroy();

    AppSettings.instance = null; // a new process reads the saved selection
    DrawerActivity again = open(Robolectric.buildActivity(DrawerActivity.class));
    // The restored route must show its buses and line without any tap.
    TestSupport.idleUntil(() -> markers(again.mapController.map, "RC - Bus #").size() == 2
        && again.mapController.map.polylines.size() == 1);
    assertEquals("Waupelani Drive - Campus", again.getSupportActionBar().getSubtitle());
    assertEquals("RC", tags(again.mapController.map));

    // View schedule with one route opens its timetable.
    shadowOf(again).clickMenuItem(R.id.view_schedule);
    Intent timetable = shadowOf(again).getNextStartedActivity();
    assertEquals(TimeTableViewer.class.getName(), timetable.getComponent().getClassName());
    assertEquals("RC", ((Route) timetable.getParcelableExtra("ROUTE")).abbreviation);
  }
}
