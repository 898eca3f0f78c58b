/*
 * Runs the app end to end under Robolectric with native graphics. It launches whatever activity
 * the manifest names as launcher, drains the services that activity starts, and follows the
 * activity it starts next. It then selects the Blue Loop route, opens a stop's departures and
 * saves a screenshot, printing what each screen shows at every step. The feed server is started
 * once for the class and stopped after it, and every wait goes through TestSupport.idleUntil so
 * that asynchronous loads finish before anything is printed.
 */
package org.evvetor.busview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import app.bus.Route;
import app.ui.stops.StopDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.evvetor.busview.activities.DrawerActivity;
import org.evvetor.feed.FeedServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the manifest's launcher activity under Robolectric with the
 * feed stand-in running, uses the app as a user would, prints what each screen shows and saves a
 * PNG of the main screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  /**
   * Shared by the class; started before and stopped after the single test.
   */
  static FeedServer feed;

  @BeforeClass public static void startFeed() throws Exception {
    feed = FeedServer.start();
  }

  @AfterClass public static void stopFeed() {
    feed.stop();
  }

  @Test public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The launch intent is read from the package manager so the run follows the manifest instead
    // of a fixed class.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    @SuppressWarnings("unchecked")
    Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    Activity start = Robolectric.buildActivity(launcher, launch).setup().get();
    screen("Start screen (" + launcher.getSimpleName() + ")", start);

    Intent service;
    // Robolectric records started services instead of running them, so each is run by hand until
    // none is left.
    while ((service = shadowOf(app).getNextStartedService()) != null) {
      System.out.println("  the app starts " + service.getComponent().getShortClassName() + " and loads the route data");
      TestSupport.runUpdaterService(service);
    }
    // Only progress dialogs are reported, open or closed, to show the loading step.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog instanceof ProgressDialog) {
        System.out.println("  dialog shown: " + shadowOf(dialog).getTitle() + " (" + (dialog.isShowing() ? "open" : "closed") + ")");
      }
    }
    // The start activity's next started intent is used to build the main screen as a
    // DrawerActivity.
    Intent next = shadowOf(start).getNextStartedActivity();
    DrawerActivity main = Robolectric.buildActivity(DrawerActivity.class, next).setup().get();
    screen("Main screen", main);

    // Opened without animation so the route list is laid out at once.
    main.drawerLayout.openDrawer(GravityCompat.START, false);
    ListView routes = (ListView) main.findViewById(R.id.route_list_frag).findViewById(android.R.id.list);
    TestSupport.idleUntil(() -> routes.getCount() > 0);
    System.out.println("\n== Route drawer (" + main.drawerToolbar.getTitle() + ")");
    // Stays -1 until the row whose abbreviation is BL is found.
    int blueLoop = -1;
    for (int i = 0; i < routes.getCount(); i++) {
      // Rows are built fresh from the adapter with no convert view, so rows outside the visible
      // area are read too.
      View row = routes.getAdapter().getView(i, null, routes);
      String abbrev = ((TextView) row.findViewById(R.id.icon_abbrev)).getText().toString();
      String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
      System.out.println("  [" + abbrev + "] " + title);
      if (abbrev.equals("BL")) blueLoop = i;
    }

    System.out.println("\nThe user taps Blue Loop.");
    routes.performItemClick(routes.getChildAt(blueLoop), blueLoop, routes.getItemIdAtPosition(blueLoop));
    GoogleMap map = main.mapController.map;
    // Waits for the route line, a camera position and at least one bus marker, which arrive from
    // separate loads.
    TestSupport.idleUntil(() -> !map.polylines.isEmpty() && map.camera != null
        && map.markers.stream().anyMatch(m -> m.getTitle().contains("Bus #")));
    screen("Main screen", main);

    // Picks the first marker whose snippet contains Stop #; get throws if the route shows no
    // stops.
    Marker stop = map.markers.stream().filter(m -> m.getSnippet() != null && m.getSnippet().contains("Stop #")).findFirst().get();
    System.out.println("\nThe user taps the info window of the stop " + stop.getTitle() + ".");
    // Calls the map's info window listener directly, as a tap on the window would.
    map.onInfoWindowClickListener.onInfoWindowClick(stop);
    // departures returns null until both the stop dialog and its list fragment exist.
    TestSupport.idleUntil(() -> departures(main) != null && departures(main).getCount() > 0);
    Dialog dialog = ShadowDialog.getLatestDialog();
    System.out.println("\n== Dialog: " + shadowOf(dialog).getTitle());
    ListView list = departures(main);
    for (int i = 0; i < list.getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      System.out.println("  [" + text(row, R.id.icon_abbrev) + "] " + text(row, R.id.edt) + ", "
          + text(row, R.id.top_text) + ", " + text(row, R.id.bottom_text));
    }
    dialog.dismiss();
    // The drawer closed with an animation, whose frames Robolectric does not draw.
    main.drawerLayout.closeDrawer(GravityCompat.START, false);
    // Two seconds of main-looper time let pending layout and posted work finish before the picture
    // is taken.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    saveScreenshot(main, "main.png");
  }

  static ListView departures(DrawerActivity activity) {
    Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("stop");
    // Null while the fragment tagged stop is missing, is of another type, or has no child fragment
    // in R.id.main yet.
    if (!(dialog instanceof StopDialogFragment) || dialog.getChildFragmentManager().findFragmentById(R.id.main) == null) {
      return null;
    }
    View view = dialog.getChildFragmentManager().findFragmentById(R.id.main).getView();
    return view == null ? null : (ListView) view.findViewById(android.R.id.list);
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /**
   * Prints the activity's class, marking one that is finishing; only a DrawerActivity also gets
   * its title, menu, map, ad and notice lines.
   */
  static void screen(String name, Activity activity) {
    System.out.println("\n== " + name + ": " + activity.getClass().getSimpleName()
        + (activity.isFinishing() ? " (finishing)" : ""));
    if (activity instanceof DrawerActivity) {
      DrawerActivity main = (DrawerActivity) activity;
      System.out.println("  title: " + main.getSupportActionBar().getTitle()
          + ", subtitle: " + main.getSupportActionBar().getSubtitle());
      Menu menu = main.mainToolbar.getMenu();
      StringBuilder items = new StringBuilder();
      // Joins the menu titles with commas, with no comma before the first.
      for (int i = 0; i < menu.size(); i++) items.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
      System.out.println("  menu: " + items);
      GoogleMap map = main.mapController.map;
      if (map != null) {
        for (Polyline line : map.polylines) {
          // Each line's tag is read as its Route.
          System.out.println("  map line: " + ((Route) line.getTag()).name + ", " + line.getPoints().size() + " points");
        }
        if (map.camera != null) {
          System.out.println("  map shows " + map.camera.bounds.southwest + " to " + map.camera.bounds.northeast);
        }
        for (Marker marker : map.markers) {
          // Snippets hold HTML; it is turned into plain text with line breaks replaced by spaces,
          // so each marker prints on one line.
          String snippet = marker.getSnippet() == null ? "" : Html.fromHtml(marker.getSnippet()).toString().replace('\n', ' ');
          System.out.println("  marker: " + marker.getTitle() + (snippet.isEmpty() ? "" : " | " + snippet));
        }
      }
      View ad = main.findViewById(R.id.adView);
      System.out.println("  ad banner: " + (ad == null ? "none" : "shown"));
      // The latest toast may come from an earlier screen, since nothing here clears it between
      // calls.
      if (ShadowToast.getLatestToast() != null) {
        System.out.println("  notice: " + ShadowToast.getTextOfLatestToast());
      }
    }
  }

  static void saveScreenshot(Activity activity, String name) throws Exception {
    View root = activity.getWindow().getDecorView();
    // At least 1 by 1, because createBitmap rejects a zero size when the window has not been laid
    // out.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target/screens", name);
    // Creates target/screens if needed; the path is relative to the working directory.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("\nSaved a picture of the main screen: " + file.getPath());
  }
}
