/*
 * Drives the app's first-run path against a local feed server. Launching the tab activity starts
 * the updater service, which the test runs by hand; it then idles the main looper until the drawer
 * screen is launched and checks the preferences and database tables that were filled. Other tests
 * cover the error dialog and its retry when the feed is down or timetable pages fail, the
 * upgrader's per-version migrations, and the incremental update's schedule. The feed server is
 * started once and shared by all tests in the class. Each test resets process-wide singletons,
 * brings the feed up and clears the feed log and the recorded analytics hits, so the assertions
 * see only that test's traffic.
 */
package org.evvetor.busview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bus.core.map.loader.RouteShapes;
import app.busview.route.provider.RouteContract;
import app.firstrun.AppUpgrader;
import app.net.db.DatabaseHelper;
import app.update.IncrementalUpdateTask;
import app.updater.UpdateState;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.evvetor.busview.activities.AppTabs;
import org.evvetor.busview.activities.BusApplication;
import org.evvetor.busview.activities.DrawerActivity;
import org.evvetor.busview.updater.AppUpdaterService;
import org.evvetor.feed.FeedServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 3: the first start loads the feed's route data, then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
  /**
   * Static because it is started in the class-level setup; tests switch it with setFeedUp and read
   * feed.log, whose entries are "path status" strings such as "/timetables/RC 200".
   */
  static FeedServer feed;
  Application app;
  /**
   * The APPSTORAGE preferences, where the app keeps needs_full_load, VERSION, uuid and
   * route_data_lsc.
   */
  SharedPreferences storage;
  /**
   * Each analytics hit is recorded as a map from parameter key (such as "&ea" or "&el") to value,
   * in the order the hits were sent.
   */
  List<Map<String, String>> hits;

  // Started before Robolectric creates the application, whose remote config reads the feed's URLs.
  @BeforeClass public static void startFeed() throws Exception {
    feed = FeedServer.start();
  }

  @AfterClass public static void stopFeed() {
    feed.stop();
  }

  @Before public void setUp() {
    // Must run before anything opens the database or reads settings, so the cleared singletons are
    // rebuilt against this test's application and files.
    TestSupport.resetProcessState();
    feed.setFeedUp(true);
    feed.log.clear();
    app = RuntimeEnvironment.getApplication();
    storage = app.getSharedPreferences("APPSTORAGE", 0);
    hits = GoogleAnalytics.getInstance(app).hits;
    hits.clear();
  }

  @Test public void firstStartLoadsTheFeedThenOpensTheMainScreen() throws Exception {
    // setup() runs create, start and resume; on a first start the activity starts the updater
    // service instead of the main screen.
    AppTabs tabs = Robolectric.buildActivity(AppTabs.class).setup().get();
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(AppUpdaterService.class.getName(), service.getComponent().getClassName());
    // Robolectric does not run started services on its own, so the service is built and driven
    // here until its worker looper is idle.
    TestSupport.runUpdaterService(service);
    // peek leaves the intent in the queue, so the get on the next line still returns it.
    TestSupport.idleUntil(() -> shadowOf(tabs).peekNextStartedActivity() != null);

    assertEquals(DrawerActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    assertTrue(tabs.isFinishing()); // Back on the main screen leaves the app
    // The latest dialog is the progress dialog from the load, while the activity's field has been
    // cleared, so it was dismissed once loading finished.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    assertNull(tabs.loadingDialog);
    // The default of true makes a missing key fail, so the flag must have been written as false.
    assertFalse(storage.getBoolean("needs_full_load", true));
    // The same version number the upgrade test ends on.
    assertEquals(71, storage.getInt("VERSION", 0));
    // Six routes, matching the six rows listed by the next query.
    assertEquals(6, count(app.getContentResolver().query(RouteContract.Routes.routesUri, null, null, null, null)));

    SQLiteDatabase db = DatabaseHelper.getInstance(app).getReadableDatabase();
    // column joins each row's first value with commas, so this pins both the route ids and their
    // abbreviations in id order.
    assertEquals("11 BL,12 WL,21 RC,22 XB,23 HM,24 WE", column(db, "SELECT routeId || ' ' || abbreviation FROM route ORDER BY routeId"));
    // rowid follows insertion order, so this checks route 21 (RC) keeps the feed's stop sequence
    // rather than sorted ids.
    assertEquals("1010,1009,1008,1001,1003", column(db, "SELECT stopId FROM routestop WHERE routeId = 21 ORDER BY rowid"));
    // Stop 1001 is served by four routes (BL, WL, RC, WE), which the departures test counts on.
    assertEquals("11,12,21,24", column(db, "SELECT routeId FROM routestop WHERE stopId = 1001 ORDER BY routeId"));
    assertEquals("College Ave & Allen St", column(db, "SELECT name FROM stop WHERE stopId = 1001"));
    // Only four routes get a stored timetable; BL and WL have none. ORDER BY 1 sorts by the first
    // selected column.
    assertEquals("HM,RC,WE,XB", column(db, "SELECT routeAbbreviation FROM timetableHtml ORDER BY 1"));
    assertTrue(column(db, "SELECT html FROM timetableHtml WHERE routeAbbreviation = 'RC'").contains("<td>6:45 AM</td>"));
    // The join finds BL's trace by abbreviation; moveToFirst is needed before getString.
    Cursor trace = db.rawQuery("SELECT routeXml FROM routeXml JOIN route USING (routeId) WHERE abbreviation = 'BL'", null);
    trace.moveToFirst();
    // The parsed trace is a list whose first element holds seven entries.
    assertEquals(7, RouteShapes.parseTrace(trace.getString(0)).get(0).size());
    trace.close();

    // A later start goes straight to the main screen.
    AppTabs again = Robolectric.buildActivity(AppTabs.class).setup().get();
    // needs_full_load is now false, so the second launch opens the drawer directly.
    assertEquals(DrawerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    assertTrue(again.isFinishing());
    // No further service was started by the second launch.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void feedDownShowsTheErrorDialogAndTryAgainLoads() throws Exception {
    // Taken down before launch so the first full load fails.
    feed.setFeedUp(false);
    AppTabs tabs = Robolectric.buildActivity(AppTabs.class).setup().get();
    TestSupport.runUpdaterService(shadowOf(app).getNextStartedService());
    // The error dialog is created on the main looper after the service reports the failure.
    TestSupport.idleUntil(() -> tabs.errorDialog != null);
    assertTrue(tabs.errorDialog.isShowing());
    assertNull(tabs.loadingDialog);
    // A static field; resetProcessState sets it back to NOT_UPDATING before each test.
    assertEquals(UpdateState.CRITICAL_UPDATE_FAILED_RETRY, AppUpdaterService.updateStatus);
    assertNull(shadowOf(tabs).getNextStartedActivity());
    assertFalse(tabs.isFinishing());
    // Still set, so the next start tries the full load again.
    assertTrue(storage.getBoolean("needs_full_load", true));

    feed.setFeedUp(true);
    // Held locally so its dismissal can be checked after the activity has moved on.
    AlertDialog dialog = tabs.errorDialog;
    // The retry starts the updater service again, which must again be run by hand.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestSupport.runUpdaterService(shadowOf(app).getNextStartedService());
    TestSupport.idleUntil(() -> shadowOf(tabs).peekNextStartedActivity() != null);
    assertEquals(DrawerActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    assertFalse(dialog.isShowing());
    assertFalse(storage.getBoolean("needs_full_load", true));
  }

  @Test public void aFailedDownloadInTheFirstLoadIsTriedAgain() throws Exception {
    // The route list, stops and traces load; every timetable page answers 404.
    String timetables = System.setProperty("remoteconfig.timetable_url", "http://127.0.0.1:" + feed.port + "/none/");
    try {
      AppTabs tabs = Robolectric.buildActivity(AppTabs.class).setup().get();
      TestSupport.runUpdaterService(shadowOf(app).getNextStartedService());
      TestSupport.idleUntil(() -> tabs.errorDialog != null);
      // Trace downloads still succeed, so the failure comes only from the timetables, yet the
      // whole first load counts as failed.
      assertTrue(feed.log.contains("/feed/traces/BL.xml 200"));
      assertTrue(storage.getBoolean("needs_full_load", true));
    } finally {
      System.setProperty("remoteconfig.timetable_url", timetables);
    }
  }

  /**
   * Each execute migrates from the stored VERSION up to the current one, so one call from version
   * 5 applies every later step.
   */
  @Test public void upgraderMigratesEachOldVersion() throws Exception {
    SharedPreferences user = app.getSharedPreferences("USERPREFS", 0);
    // Version 5 kept the sort order as a string; version 26 turns it into a label.
    storage.edit().putBoolean("app_initialized", true).putInt("VERSION", 5).commit();
    // Worked example: the string "2" becomes RouteSort.NAME's label and the int 2 becomes
    // RouteGroupSort.USER's label, under new keys.
    user.edit().putString("route_sort_order", "2").putInt("routegroup_sort_order", 2).commit();
    upgrader().execute();
    assertEquals(RouteContract.Routes.RouteSort.NAME.label, user.getString("routes_sort_order_pref", null));
    assertEquals(RouteContract.RouteGroups.RouteGroupSort.USER.label, user.getString("routegroups_sort_order_pref", null));
    assertFalse(user.contains("route_sort_order"));
    // Default false here, so the upgrade must have written true, forcing a full load on the next
    // start.
    assertTrue(storage.getBoolean("needs_full_load", false));
    assertTrue(storage.getString("uuid", null) != null);
    assertEquals(71, storage.getInt("VERSION", 0));
    // The first recorded hit carries the action app_upgrade.
    assertEquals("app_upgrade", hits.get(0).get("&ea"));

    // Version 2 adds the game day shuttles; version 1 reseeds the routes from array/routes.
    storage.edit().putInt("VERSION", 2).commit();
    upgrader().execute();
    // The selection counts just the two shuttle rows, DT and SA.
    assertEquals(2, count(app.getContentResolver().query(RouteContract.Routes.routesUri, null, "abbreviation IN ('DT','SA')", null, null)));
    storage.edit().putInt("VERSION", 1).commit();
    upgrader().execute();
    // Reseeding leaves six routes in all.
    assertEquals(6, count(app.getContentResolver().query(RouteContract.Routes.routesUri, null, null, null, null)));

    // The same version changes nothing.
    hits.clear();
    // VERSION is now current, so nothing runs and no hit is sent.
    upgrader().execute();
    assertTrue(hits.isEmpty());
  }

  @Test public void incrementalUpdateFollowsItsSchedule() throws Exception {
    List<String> actions = new ArrayList<>();
    IntentFilter filter = new IntentFilter("org.evvetor.busview.intent.update.complete");
    filter.addAction("org.evvetor.busview.intent.update.failed");
    // The receiver gathers the action of each local broadcast; delivery goes through the main
    // looper, hence the idle after execute.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        actions.add(intent.getAction());
      }
    }, filter);
    // Never updated: due at once, everything is downloaded.
    assertTrue(incremental().execute());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("org.evvetor.busview.intent.update.complete"), actions);
    // The last check time in milliseconds, written on success.
    long first = storage.getLong("route_data_lsc", 0);
    assertTrue(first > 0);
    // The first hit of an update that never ran before carries the label "overtime".
    assertEquals("overtime", hits.get(0).get("&el"));
    assertTrue(feed.log.contains("/feed/traces/BL.xml 200"));

    // More than 14 days old: due again; unchanged traces and timetables come back as 304.
    long old = System.currentTimeMillis() - 15 * 86400000L;
    storage.edit().putLong("route_data_lsc", old).commit();
    feed.log.clear();
    hits.clear();
    assertTrue(incremental().execute());
    // 304 replies show the update asked conditionally and the files were unchanged.
    assertTrue(feed.log.contains("/feed/traces/BL.xml 304"));
    assertTrue(feed.log.contains("/timetables/RC 304"));
    // The timing hit is the last one sent; &utt is the elapsed time in ms since the stored check,
    // here at least 15 days.
    Map<String, String> timing = hits.get(hits.size() - 1);
    assertEquals("incremental_update", timing.get("&utv"));
    assertTrue(Long.parseLong(timing.get("&utt")) >= 15 * 86400000L);
    assertTrue(storage.getLong("route_data_lsc", 0) >= first);

    // A failed update keeps the old check time.
    feed.setFeedUp(false);
    storage.edit().putLong("route_data_lsc", old).commit();
    hits.clear();
    // execute still returns true with the feed down; the failure shows only in the kept timestamp
    // and the hits.
    assertTrue(incremental().execute());
    assertEquals(old, storage.getLong("route_data_lsc", 0));
    // The third hit of the failed run is labelled "fail".
    assertEquals("fail", hits.get(2).get("&el"));
  }

  /**
   * A fresh upgrader per call, sharing the application's local broadcast manager and app tracker.
   */
  private AppUpgrader upgrader() {
    return new AppUpgrader(app, LocalBroadcastManager.getInstance(app), tracker());
  }

  private IncrementalUpdateTask incremental() {
    return new IncrementalUpdateTask(app, LocalBroadcastManager.getInstance(app), tracker());
  }

  private Tracker tracker() {
    // The cast holds only because the test application is the app's BusApplication.
    return ((BusApplication) app).getTracker(BusApplication.TrackerName.APP_TRACKER);
  }

  /**
   * Closes the cursor after reading its row count, so callers can pass a query inline.
   */
  private static int count(Cursor cursor) {
    int count = cursor.getCount();
    cursor.close();
    return count;
  }

  /**
   * Joins the first column of each row with commas; an empty result gives an empty string.
   */
  private static String column(SQLiteDatabase db, String sql) {
    List<String> values = new ArrayList<>();
    try (Cursor cursor = db.rawQuery(sql, null)) {
      while (cursor.moveToNext()) values.add(cursor.getString(0));
    }
    return String.join(",", values);
  }
}
