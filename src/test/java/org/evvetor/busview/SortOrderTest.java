package org.evvetor.busview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bus.RouteGroup;
import app.bus.core.AppHelpers;
import app.busview.route.provider.RouteContract.RouteGroups;
import app.busview.route.provider.RouteContract.Routes;
import app.firstrun.AppUpgrader;

import org.evvetor.busview.activities.DrawerActivity;
import org.evvetor.busview.activities.RouteSortPreferencesActivity;
import org.evvetor.busview.activities.SortRoutesActivity;
import org.evvetor.busview.fragments.DrawerListFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Checks drawer order for each sort choice, the custom drag editor, and its help dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SortOrderTest {
  Context ctx = RuntimeEnvironment.getApplication();
  ContentResolver cr = ctx.getContentResolver();
  DrawerActivity drawer;
  DrawerListFragment list;
  Intent request;

  /** Seeds the routes as a first run does (ids 1..6: BL, WL, RC, XB, HM, WE), adds groups, opens the drawer. */
  @Before public void setUp() throws Exception {
    TestSupport.resetProcessState();
    new AppUpgrader(ctx, LocalBroadcastManager.getInstance(ctx), AppHelpers.getTracker(ctx))
        .initializeAppData(ctx.getSharedPreferences("APPSTORAGE", 0));
    String[] names = {"Zeta", "Alpha", "Mid"};
    for (int i = 0; i < 3; i++) {
      RouteGroups.insertRouteGroup(cr, new RouteGroup(names[i], new long[] {1}));
      long id = i + 1; // each write runs on its own thread: one at a time keeps the ids in order
      // A fresh id per pass, because the lambda cannot capture i, which changes.
      TestSupport.idleUntil(() -> RouteGroups.getRouteGroup(cr, id) != null);
    }
    drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
    list = (DrawerListFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.route_list_frag);
  }

  /** The drawer's rows as shown: group names, then route abbreviations. */
  String shown() {
    StringBuilder b = new StringBuilder();
    Cursor c = list.adapter.getCursor();
    // Column 1 equal to 1 marks a group row. Group rows show column 7 (the name), route rows
    // column 5 (the abbreviation). A null cursor yields "".
    for (int i = 0; c != null && c.moveToPosition(i); i++) b.append(c.getString(c.getInt(1) == 1 ? 7 : 5)).append(' ');
    return b.toString().trim();
  }

  void expectShown(String want) throws Exception {
    try {
      TestSupport.idleUntil(() -> want.equals(shown()));
    } catch (AssertionError timedOut) {
      // On timeout, compares again so the failure shows the wanted and actual rows rather than a
      // bare timeout.
      assertEquals(want, shown());
    }
  }

  /** Opens the sort screen from the drawer's menu and picks a list entry there. */
  RouteSortPreferencesActivity choose(String key, int choice, String summary) {
    assertTrue(drawer.drawerToolbar.getMenu().performIdentifierAction(R.id.change_sort_order, 0));
    request = shadowOf(drawer).getNextStartedActivityForResult().intent;
    RouteSortPreferencesActivity prefs =
        Robolectric.buildActivity(RouteSortPreferencesActivity.class, request).setup().get();
    ListPreference p = (ListPreference) prefs.findPreference(key);
    // The preference's order is used as its row position on the screen.
    shadowOf(prefs.getListView()).performItemClick(p.getOrder());
    AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(list).clickOnItem(choice);
    list.dismiss(); // the list posts this to its window, which Robolectric leaves undone
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(summary, p.getSummary().toString());
    return prefs;
  }

  /** Returns to the drawer with the sort screen's result. */
  void back(Activity from) {
    // The drawer applies the new order only when it gets the sort screen's result.
    shadowOf(drawer).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
  }

  /** Drags a row at x (the icon is in the left quarter) and drops it on another row. */
  static void drag(ListView lv, int x, int from, int to) {
    // Press on the source row, then move and release on the target. y is each row's middle.
    for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}}) {
      View row = lv.getChildAt(step[1]);
      long now = SystemClock.uptimeMillis();
      lv.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], x, row.getTop() + row.getHeight() / 2f, 0));
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Chooses custom: the editor opens for routes (0) or groups (1); its help is closed. */
  SortRoutesActivity custom(RouteSortPreferencesActivity prefs, int editType) {
    Intent editor = shadowOf(prefs).getNextStartedActivity();
    assertEquals(editType, editor.getIntExtra("editType", -1));
    SortRoutesActivity s = Robolectric.buildActivity(SortRoutesActivity.class, editor).setup().get();
    ShadowDialog.getLatestDialog().cancel();
    return s;
  }

  /** User ranks in id order. */
  String ranks(Uri table) {
    StringBuilder b = new StringBuilder();
    // Ranks are single digits joined unseparated, which holds while there are at most nine rows.
    try (Cursor c = cr.query(table, null, null, null, "_id")) {
      while (c.moveToNext()) b.append(c.getLong(1));
    }
    return b.toString();
  }

  @Test public void routeOrdersFollowTheChoice() throws Exception {
    // By default groups keep insertion order and routes go by abbreviation.
    expectShown("Zeta Alpha Mid BL HM RC WE WL XB");
    back(choose("routes_sort_order_pref", 1, "Name"));
    expectShown("Zeta Alpha Mid XB BL HM WE RC WL");
    back(choose("routes_sort_order_pref", 0, "Abbreviation"));
    expectShown("Zeta Alpha Mid BL HM RC WE WL XB");

    // custom: HM is dragged up onto WL, then BL down onto RC; the ranks between shift
    RouteSortPreferencesActivity prefs = choose("routes_sort_order_pref", 2, "Custom");
    ListView lv = custom(prefs, 0).getListView();
    drag(lv, lv.getWidth() - 10, 4, 1); // not by the icon: nothing moves
    assertEquals("123456", ranks(Routes.routesUri));
    drag(lv, 10, 4, 1);
    // HM (rank 5) takes WL's rank 2, and WL, RC and XB move down one, giving BL1 WL3 RC4 XB5 HM2
    // WE6.
    assertEquals("134526", ranks(Routes.routesUri)); // ranks of ids 1..6: BL WL RC XB HM WE
    drag(lv, 10, 0, 3);
    // The order is now BL HM WL RC XB WE. BL takes RC's rank 4, and HM, WL and RC move up one.
    assertEquals("423516", ranks(Routes.routesUri));
    back(prefs);
    expectShown("Zeta Alpha Mid HM WL RC BL XB WE");
  }

  @Test public void groupOrdersFollowTheChoice() throws Exception {
    back(choose("routegroups_sort_order_pref", 1, "Name"));
    expectShown("Alpha Mid Zeta BL HM RC WE WL XB");
    back(choose("routegroups_sort_order_pref", 0, "Date created"));
    expectShown("Zeta Alpha Mid BL HM RC WE WL XB");

    // custom: Mid is dragged up onto Zeta, then Zeta down onto Alpha
    RouteSortPreferencesActivity prefs = choose("routegroups_sort_order_pref", 2, "Custom");
    ListView lv = custom(prefs, 1).getListView();
    drag(lv, 10, 2, 0);
    // Mid takes rank 1, and Zeta and Alpha move down to 2 and 3. Read in id order: Zeta, Alpha,
    // Mid.
    assertEquals("231", ranks(RouteGroups.routeGroupsUri));
    drag(lv, 10, 1, 2);
    // Zeta (now row 1) takes Alpha's rank 3, and Alpha moves up to 2.
    assertEquals("321", ranks(RouteGroups.routeGroupsUri));
    back(prefs);
    expectShown("Mid Alpha Zeta BL HM RC WE WL XB");
  }

  @Test public void helpShowsUntilTurnedOff() {
    Intent intent = new Intent(ctx, SortRoutesActivity.class).putExtra("editType", 0);
    SortRoutesActivity s = Robolectric.buildActivity(SortRoutesActivity.class, intent).setup().get();
    AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(help.isShowing());
    CheckBox box = help.findViewById(R.id.checkbox);
    assertFalse(box.isChecked());
    box.setChecked(true);
    help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(help.isShowing());
    // Ticking the box and pressing OK stores the help as off.
    assertFalse(ctx.getSharedPreferences("USERPREFS", 0).getBoolean("sort_show_help_dialog", true));

    // Cleared so the check below sees only dialogs from the second launch.
    ShadowDialog.reset();
    Robolectric.buildActivity(SortRoutesActivity.class, intent).setup();
    assertNull(ShadowDialog.getLatestDialog());
    // the menu shows it again, ticked; unticking and backing out turns it back on
    assertTrue(shadowOf(s).clickMenuItem(R.id.show_help));
    Dialog again = ShadowDialog.getLatestDialog();
    box = again.findViewById(R.id.checkbox);
    assertTrue(box.isChecked());
    box.setChecked(false);
    // Backing out still stores the box's state, so the help is turned back on.
    again.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ctx.getSharedPreferences("USERPREFS", 0).getBoolean("sort_show_help_dialog", false));
    // no edit type: nothing to sort
    assertTrue(Robolectric.buildActivity(SortRoutesActivity.class).setup().get().isFinishing());
  }
}
