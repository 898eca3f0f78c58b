/*
 * Robolectric tests cover route groups end to end. One test creates, edits with undo, views and
 * deletes groups through the drawer's long-press menu and CreateRouteGroupActivity, then checks
 * the stored rows through the content provider. A second test writes a version 1 database by hand
 * and checks what BusViewDatabaseHelper turns it into. Small helpers seed the routes, dump query
 * results, pick context menu items, open and save the editor, confirm dialogs, toggle rows and
 * read the check marks drawn in the editor. Database writes land asynchronously, so most checks
 * poll with TestSupport.idleUntil.
 */
package org.evvetor.busview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bus.Route;
import app.bus.RouteGroup;
import app.bus.core.AppHelpers;
import app.busview.route.provider.BusViewDatabaseHelper;
import app.busview.route.provider.RouteContract.DrawerRoutes;
import app.busview.route.provider.RouteContract.RouteGroups;
import app.busview.route.provider.RouteContract.RouteGroupsData;
import app.firstrun.AppUpgrader;

import java.io.File;
import java.util.Arrays;

import org.evvetor.busview.activities.CreateRouteGroupActivity;
import org.evvetor.busview.activities.DrawerActivity;
import org.evvetor.busview.activities.TimeTableViewer;
import org.evvetor.busview.fragments.DrawerListFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RouteGroupsTest {
  Context ctx = RuntimeEnvironment.getApplication();
  ContentResolver cr = ctx.getContentResolver();

  @Before public void setUp() {
    // Clears state left by earlier tests so group and route ids start from 1.
    TestSupport.resetProcessState();
  }

  /** Seeds the routes as a first run does: ids 1..6 are BL, WL, RC, XB, HM, WE. */
  void seed() {
    new AppUpgrader(ctx, LocalBroadcastManager.getInstance(ctx), AppHelpers.getTracker(ctx))
        .initializeAppData(ctx.getSharedPreferences("APPSTORAGE", 0));
  }

  /** Rows of a query, columns joined by commas. */
  String rows(Uri uri, String sort) {
    // Each row becomes its columns joined with commas plus a trailing ';', e.g.
    // "1,Campus;2,Night;"; a null column appends as "null" and an empty result gives "".
    StringBuilder b = new StringBuilder();
    try (Cursor c = cr.query(uri, null, null, null, sort)) {
      while (c.moveToNext()) {
        for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "," : "").append(c.getString(i));
        b.append(';');
      }
    }
    return b.toString();
  }

  /** Long-presses a drawer row and picks the context menu item with this title. */
  static void menu(ListView lv, int pos, String title) {
    // performLongClick must report the press as handled; the context menu then shows as the latest
    // AlertDialog.
    assertTrue(lv.getChildAt(pos).performLongClick());
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = d.getListView();
    for (int i = 0; i < items.getCount(); i++) {
      // Items are matched by their toString text, so the title must match exactly; the loop stops
      // at the first match and fails if none matches.
      if (items.getAdapter().getItem(i).toString().equals(title)) {
        shadowOf(d).clickOnItem(i);
        return;
      }
    }
    fail("no menu item " + title);
  }

  static CreateRouteGroupActivity editor(Intent i) {
    // Checks that the intent targets the editor, then builds the editor with that intent so its
    // extras reach it.
    assertEquals(CreateRouteGroupActivity.class.getName(), i.getComponent().getClassName());
    return Robolectric.buildActivity(CreateRouteGroupActivity.class, i).setup().get();
  }

  static String save(CreateRouteGroupActivity e) {
    e.findViewById(R.id.save).performClick();
    // A successful save finishes the editor and returns null; otherwise the latest alert is the
    // validation error, returned as "title: message".
    if (e.isFinishing()) return null;
    ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    return d.getTitle() + ": " + d.getMessage();
  }

  static void yes() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the work started by the confirm button run before the caller checks for it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void tick(CreateRouteGroupActivity e, int... positions) {
    // Each click toggles the row at that list position, so ticking an already ticked row unticks
    // it.
    for (int p : positions) shadowOf(e.getListView()).performItemClick(p);
  }

  /** The check mark each editor row draws: 1 for a ticked box, 0 for an empty one. */
  static String drawnTicks(CreateRouteGroupActivity e) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < e.getListView().getChildCount(); i++) {
      CheckedTextView row = e.getListView().getChildAt(i).findViewById(R.id.checkbox);
      // Reads the drawable the CheckedTextView currently draws rather than the list's checked
      // state, so these checks catch rows whose drawing disagrees with the selection; only rows
      // that have views are counted.
      b.append(shadowOf(row.getCheckMarkDrawable().getCurrent()).getCreatedFromResId() == android.R.drawable.checkbox_on_background ? 1 : 0);
    }
    return b.toString();
  }

  @Test public void createEditUndoDeleteThroughTheDrawer() throws Exception {
    seed();
    DrawerActivity a = Robolectric.buildActivity(DrawerActivity.class).setup().get();
    DrawerListFragment f = (DrawerListFragment) a.getSupportFragmentManager().findFragmentById(R.id.route_list_frag);
    ListView lv = f.getListView();
    // Six rows means the seeded routes are loaded and no group exists yet.
    TestSupport.idleUntil(() -> lv.getChildCount() == 6);

    assertTrue(a.drawerToolbar.getMenu().performIdentifierAction(R.id.addroutegroup, 0));
    CreateRouteGroupActivity e = editor(shadowOf(a).getNextStartedActivity());
    // A group that has not been saved cannot be deleted.
    assertFalse(e.findViewById(R.id.delete).isEnabled());
    assertEquals("Could not save: Please fix the following problems:\n - Enter a name\n - Select at least one route", save(e));
    // the editor lists by abbreviation: BL, HM, RC, WE, WL, XB
    tick(e, 0, 2);
    assertEquals("101000", drawnTicks(e));
    ((EditText) e.findViewById(R.id.name)).setText("  ");
    // A blank name still fails validation, but the route error is gone because two routes are now
    // ticked.
    assertEquals("Could not save: Please fix the following problems:\n - Enter a name", save(e));
    ((EditText) e.findViewById(R.id.name)).setText("Campus");
    assertNull(save(e));
    TestSupport.idleUntil(() -> lv.getChildCount() == 7);
    // Sorted this way, the new group's row comes before the Blue Loop route row, and its last
    // column holds the member count 2.
    assertTrue(rows(DrawerRoutes.drawerListUri, "R_abbreviation ASC, _id ASC")
        .startsWith("10001,1,null,null,null,null,1,Campus,2;1,2,1,Blue Loop,"));
    assertArrayEquals(new long[] {1, 3}, RouteGroupsData.getRouteIds(cr, 1));
    assertEquals("2", ((TextView) lv.getChildAt(0).findViewById(R.id.group_num)).getText().toString());

    // edit: the editor opens filled in; undo puts back the name and the ticks
    menu(lv, 0, "Edit route group");
    e = editor(shadowOf(a).getNextStartedActivity());
    EditText name = e.nameField;
    assertEquals("Campus", name.getText().toString());
    assertArrayEquals(new long[] {1, 3}, e.getListView().getCheckedItemIds());
    assertEquals("101000", drawnTicks(e));
    assertFalse(e.undoButton.isEnabled());
    name.setText("Town");
    // Position 0 unticks BL and position 1 ticks HM, leaving HM and RC, drawn as "011000".
    tick(e, 0, 1);
    assertEquals("011000", drawnTicks(e));
    assertTrue(e.undoButton.isEnabled());
    // Undo should bring back both the saved name and the saved ticks, and the idle lets its posted
    // work run first.
    e.undoButton.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Campus", name.getText().toString());
    assertArrayEquals(new long[] {1, 3}, e.getListView().getCheckedItemIds());
    assertEquals("101000", drawnTicks(e));
    name.setText("Town");
    tick(e, 0, 1);
    assertNull(save(e));
    // The save lands asynchronously; HM and RC are ids 5 and 3, which getRouteIds returns as {3,
    // 5}.
    TestSupport.idleUntil(() -> Arrays.equals(new long[] {3, 5}, RouteGroupsData.getRouteIds(cr, 1)));
    assertEquals("Town", RouteGroups.getRouteGroup(cr, 1).name);

    // view selects the group; a route row offers view route and view schedule
    menu(lv, 0, "View route group");
    assertEquals("Town", a.eventBus.selections.getValue().group.name);
    assertArrayEquals(new long[] {3, 5}, a.eventBus.selections.getValue().group.routeIds);
    // Row 0 is the group and row 1 is BL, so row 2 is HM in the abbreviation-ordered drawer.
    menu(lv, 2, "View route");
    assertEquals("HM", a.eventBus.selections.getValue().abbreviation);
    menu(lv, 2, "View schedule");
    Intent timetable = shadowOf(a).getNextStartedActivity();
    assertEquals(TimeTableViewer.class.getName(), timetable.getComponent().getClassName());
    assertEquals("HM", ((Route) timetable.getParcelableExtra("ROUTE")).abbreviation);

    // delete from the drawer asks first; the member rows go with the group
    menu(lv, 0, "Delete route group");
    // Deleting asks first; only the positive button removes the group, and its member rows must go
    // with it.
    yes();
    TestSupport.idleUntil(() -> rows(RouteGroups.routeGroupsUri, null).isEmpty());
    assertEquals("", rows(Uri.withAppendedPath(RouteGroupsData.routeGroupsDataUri, "1"), null));

    // delete from the editor
    RouteGroups.insertRouteGroup(cr, new RouteGroup("Night", new long[] {2}));
    TestSupport.idleUntil(() -> lv.getChildCount() == 7);
    menu(lv, 0, "Edit route group");
    e = editor(shadowOf(a).getNextStartedActivity());
    e.findViewById(R.id.delete).performClick();
    yes();
    // Deleting from the editor also closes the editor.
    assertTrue(e.isFinishing());
    TestSupport.idleUntil(() -> lv.getChildCount() == 6);
    assertEquals("", rows(Uri.withAppendedPath(RouteGroupsData.routeGroupsDataUri, "2"), null));
  }

  @Test public void upgradesAVersion1Database() {
    // The file is created under the name the helper opens, so the helper finds a version 1
    // database and upgrades it instead of creating a fresh one.
    File file = ctx.getDatabasePath("busviewDB");
    file.getParentFile().mkdirs();
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
    old.execSQL("CREATE TABLE routes(_id INTEGER PRIMARY KEY, userrank INTEGER, name VARCHAR(255),"
        + " abbreviation VARCHAR(2) UNIQUE, color INTEGER)");
    // In version 1 a group keeps its members as a comma-separated id list in routeids, unlike the
    // routegroupsdata rows checked below.
    old.execSQL("CREATE TABLE routegroups(_id INTEGER PRIMARY KEY, userrank INTEGER, name VARCHAR(255), routeids TEXT)");
    old.execSQL("INSERT INTO routes VALUES (1,9,'Airport','AP',0),(2,8,'Express','X',0),(3,7,'Blue Loop','BL',0),"
        + "(4,6,'Zoo','Z',0),(5,5,'Hospital','HP',0),(6,4,'Mall','M',0)");
    old.execSQL("INSERT INTO routegroups VALUES (1,3,'Later','3,1'),(2,1,'First','5,3'),"
        + "(3,2,'Gone','1,4'),(4,4,'OnlyX','2')");
    // Setting the version to 1 is what makes the helper run every upgrade step up to the current
    // version.
    old.setVersion(1);
    old.close();

    SQLiteDatabase db = new BusViewDatabaseHelper(ctx).getWritableDatabase();
    // Opening the database through the helper runs the upgrade.
    assertEquals(11, db.getVersion());
    StringBuilder b = new StringBuilder();
    // Id, rank and abbreviation are appended with no separator, so "33BL" is id 3, rank 3, BL;
    // BL's old rank 7 is not kept.
    try (Cursor c = db.rawQuery("SELECT _id, userrank, abbreviation, name, color FROM routes ORDER BY _id", null)) {
      while (c.moveToNext()) b.append(c.getLong(0)).append(c.getLong(1)).append(c.getString(2)).append(' ');
    }
    // AP and Z stay as routes; X, HP, M and the added-then-removed RE go
    assertEquals("11AP 33BL 44Z 88XB 99XG 1010RC 1111RP 1212WE 1313VN 1414HM 1515P 1616HC ", b.toString());
    b.setLength(0);
    // The inner join leaves out groups that have no member rows.
    try (Cursor c = db.rawQuery("SELECT g._id, g.userrank, g.name, d.route_id FROM routegroups g"
        + " JOIN routegroupsdata d ON d.route_groups_id = g._id ORDER BY g._id, d.route_id", null)) {
      while (c.moveToNext()) b.append(c.getLong(0)).append(c.getLong(1)).append(c.getString(2)).append(c.getLong(3)).append(' ');
    }
    // groups come back in their old rank order; AP and Z leave groups, empty groups go
    assertEquals("11First3 33Later3 ", b.toString());
    try (Cursor c = db.rawQuery("SELECT name, color FROM routes WHERE abbreviation = 'WE'", null)) {
      c.moveToFirst();
      assertEquals("Valley Vista Express", c.getString(0));
      // The expected color is an ARGB literal, which Java stores as a negative int, matching what
      // getInt returns.
      assertEquals(0xFF00FFFF, c.getInt(1));
    }
    db.close();
  }
}
