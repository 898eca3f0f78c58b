package app.bus.map;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.internal.maps.zza;
import com.google.android.gms.internal.maps.zzc;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import app.bus.Route;
import app.bus.VehicleLoadTask;
import app.bus.core.map.loader.BoundsLoader;
import app.bus.core.map.loader.MapBounds;
import app.bus.core.map.loader.RouteLoader;
import app.bus.core.map.loader.RouteShapes;
import app.provider.StopRepository;

import java.util.Set;
import java.util.TreeSet;

import org.evvetor.busview.R;
import org.evvetor.busview.activities.BusApplication;
import org.evvetor.busview.activities.DrawerActivity;
import org.evvetor.busview.activities.TimeTableViewer;

/**
 * Map-screen coordinator, registered as the map-ready callback when constructed; owns the loaders,
 * the vehicle fetch task, markers and the optional route tracker.
 */
public class MapController implements c.c.b.b.j.d_2 {
  class AnalyticsRunnable implements Runnable {
    public final Route[] routes;

    public AnalyticsRunnable(Route[] routes) {
      this.routes = routes;
    }

    @Override
    public void run() {
      // Sends one "load" event with the route count, then one "view" event per route that has an
      // abbreviation, then one "group" event if any abbreviation was found.
      c.c.b.b.b.d_2 loadEvent = new c.c.b.b.b.d_2();
      loadEvent.a("&ec", "Map");
      loadEvent.a("&ea", "load");
      loadEvent.a("&el", routes.length + "");
      loadEvent.a(0L);
      analytics.a(loadEvent.a());

      // A TreeSet drops duplicate abbreviations and keeps them sorted, so the "group" label is
      // stable regardless of route order.
      Set<String> abbrevs = new TreeSet<String>();
      for (Route route : routes) {
        if (route.abbreviation != null) {
          abbrevs.add(route.abbreviation);
          c.c.b.b.b.d_2 viewEvent = new c.c.b.b.b.d_2();
          viewEvent.a("&ec", "Map");
          viewEvent.a("&ea", "view");
          viewEvent.a("&el", route.abbreviation);
          viewEvent.a(0L);
          analytics.a(viewEvent.a());
        }
      }

      // Skipped when every route lacks an abbreviation, so no empty group label is sent.
      if (abbrevs.size() > 0) {
        c.c.b.b.b.d_2 groupEvent = new c.c.b.b.b.d_2();
        groupEvent.a("&ec", "Map");
        groupEvent.a("&ea", "group");
        groupEvent.a("&el", abbrevs.toString());
        groupEvent.a(0L);
        analytics.a(groupEvent.a());
      }
    }
  }

  public final class BoundsLoaderCallbacks implements LoaderManager.LoaderCallbacks<MapBounds> {
    @Override
    public Loader<MapBounds> onCreateLoader(int id, Bundle args) {
      return new BoundsLoader(activity, analytics);
    }

    @Override
    public void onLoaderReset(Loader<MapBounds> loader) {
    }

    @Override
    public void onLoadFinished(Loader<MapBounds> loader, MapBounds bounds) {
      // A null result leaves the camera and map untouched.
      if (bounds == null) {
        return;
      }

      DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
      int width = metrics.widthPixels;
      int height = metrics.heightPixels;

      TypedValue tv = new TypedValue();
      if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
        // The action bar height is taken off the screen height so the fitted bounds are not hidden
        // under it; if the attribute does not resolve, the full height is used.
        height -= TypedValue.complexToDimensionPixelSize(tv.data, metrics);
      }

      // Camera update fitting the bounds into the visible area with 50px padding,
      // requested directly from the camera update factory delegate.
      c.c.b.b.j.a_2 cameraUpdate;
      // Arguments go into the parcel in a fixed order (bounds, width, height, padding of 50), and
      // that order must be kept.
      try {
        c.c.b.b.j.a.a_2 factory = c.c.b.b.e.c.r.h_3;
        c.c.b.b.e.c.r.a(factory, "CameraUpdateFactory is not initialized");
        zza delegate = (c.c.b.b.j.a.k) factory;
        Parcel data = delegate.zza();
        zzc.zza(data, bounds.bounds);
        data.writeInt(width);
        data.writeInt(height);
        data.writeInt(50);
        Parcel reply = delegate.zza(11, data);
        c.c.b.b.f.b_2 wrapper = c.c.b.b.f.b_2.a_2.a(reply.readStrongBinder());
        // The reply parcel is recycled only after the binder has been read from it.
        reply.recycle();
        cameraUpdate = new c.c.b.b.j.a_2(wrapper);
      } catch (RemoteException e) {
        throw new RuntimeRemoteException(e);
      }

      map.a(cameraUpdate);
      for (c.c.b.b.j.b.h marker : bounds.shapes) {
        map.a(marker);
      }
    }
  }

  public final class RouteLoaderCallbacks implements LoaderManager.LoaderCallbacks<RouteShapes> {
    public final c.c.b.b.j.b_2.b_3 markerListener = new RouteMarkerListener(this);

    @Override
    public Loader<RouteShapes> onCreateLoader(int id, Bundle args) {
      return new RouteLoader(activity, analytics);
    }

    @Override
    public void onLoaderReset(Loader<RouteShapes> loader) {
    }

    @Override
    public void onLoadFinished(Loader<RouteShapes> loader, RouteShapes track) {
      if (track == null) {
        return;
      }

      // Each segment is drawn and then tagged with its own tag.
      for (RouteShapes.Segment route : track.segments) {
        map.a(route.options).a(route.tag);
      }

      map.a(markerListener);

      // Any earlier tracker is stopped before it is replaced, so two trackers never update the
      // same map.
      if (routeOverlay != null) {
        routeOverlay.stopUpdates();
        routeOverlay = null;
      }

      if (track.getTrackedRoute() != null) {
        routeOverlay = new LocationTracker(activity, map, handler, track.getTrackedRoute());
        routeOverlay.disconnect();
      }
    }
  }

  public static class InfoWindowAdapter implements c.c.b.b.j.b_2.a_2 {
    public final LayoutInflater inflater;

    public InfoWindowAdapter(LayoutInflater inflater) {
      this.inflater = inflater;
    }

    @Override
    public View a(c.c.b.b.j.b.d_2 marker) {
      return null;
    }
  }

  public static final c.c.b.b.j.b_2.c_2 NO_OP_LISTENER = new MarkerClickHandler();

  public final d.b.b.a_2 extras;
  public final b.p.a.b_2 loaderManager;
  public final BoundsLoaderCallbacks boundsCallbacks;
  public final RouteLoaderCallbacks routeCallbacks;
  public final SharedPreferences prefs;
  public final Runnable refreshTask = new MapReloadTask(this);
  public final DialogInterface.OnClickListener routeChoiceListener = new RouteChoiceListener(this);
  public final Handler handler;
  public final b.b.a.n activity;
  public final SupportMapFragment mapFragment;
  public final StopRepository settings;
  public final c.c.b.b.b.j analytics;
  public final NotificationController locationHelper;
  public final c.c.c.j.a_2 appComponent;

  public c.c.b.b.j.b_2 map;
  public VehicleLoadTask routeTask;
  public Route[] routes;
  public MarkerCollection markers;
  public boolean locationEnabled;
  public boolean adPending;

  public LocationTracker routeOverlay;

  public AdView adView;

  public MapController(
      DrawerActivity activity,
      SupportMapFragment mapFragment,
      AdView adView,
      Route[] routes,
      c.c.b.b.b.j analytics,
      StopRepository settings) {
    this.activity = activity;
    appComponent = ((BusApplication) activity.getApplication()).getRemoteConfig();
    this.mapFragment = mapFragment;
    this.settings = settings;

    extras = new d.b.b.a_2();
    this.routes = routes;
    this.analytics = analytics;
    loaderManager = b.p.a.b_2.a(activity);
    handler = new Handler();
    markers = new MarkerCollection();
    prefs = activity.getSharedPreferences("USERPREFS", Context.MODE_PRIVATE);
    boundsCallbacks = new BoundsLoaderCallbacks();
    routeCallbacks = new RouteLoaderCallbacks();
    locationHelper = new NotificationController(activity);

    // The map is never assigned before this point, so the ready callback is always requested here.
    if (map == null) {
      this.mapFragment.a(this);
    }

    setAdView(adView);
  }

  public final void fetchRoutes() {
    // With no routes there is nothing to fetch, and no task is created.
    if (routes == null || routes.length == 0) {
      return;
    }

    if (routeTask == null) {
      routeTask = new VehicleLoadTask(activity, markers, locationHelper);
    }
    AsyncTask.Status status = routeTask.getStatus();
    // An AsyncTask runs only once. A pending task is started, a running one is left alone, and a
    // finished one is discarded and replaced by a new task through the recursive call.
    if (status == AsyncTask.Status.PENDING) {
      routeTask.execute(routes);
    } else if (status == AsyncTask.Status.FINISHED) {
      routeTask = null;
      fetchRoutes();
    }
  }

  /**
   * Requires the map to be ready, because it is dereferenced here without a null check.
   */
  public final void reset() {
    markers = new MarkerCollection();
    updateLocationLayer(prefs.getBoolean("show_location_preference", false));
    if (routeOverlay != null) {
      routeOverlay.stopUpdates();
      routeOverlay = null;
    }

    map.a();
  }

  public final void updateLocationLayer(boolean shouldEnable) {
    // Acts only when the wanted state differs from the current one. Without the fine location
    // permission it asks for it instead of enabling the layer.
    if (shouldEnable != map.b()) {
      if (b.g.b.a_2.a(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
          PackageManager.PERMISSION_GRANTED) {
        map.a(shouldEnable);
      } else {
        // Request code 17 identifies the location permission request.
        b.g.a.b_2.a(
            activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 17);
      }
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        fetchRoutes();
        return true;
      case R.id.view_schedule:
        // Returns false when there are no routes, so the menu event is not consumed.
        if (routes == null || routes.length == 0) {
          return false;
        }

        // A single route opens its timetable directly, with no chooser dialog.
        if (routes.length == 1) {
          openTimeTable(routes[0]);
          return true;
        }

        // Dialog items follow the order of the routes array, so the choice listener can map a
        // position back to a route.
        String[] items = new String[routes.length];
        for (int i = 0; i < routes.length; i++) {
          items[i] = routes[i].name;
        }

        new AlertDialog.Builder(activity)
            .setTitle(R.string.select_route)
            .setAdapter(
                new ArrayAdapter<String>(
                    activity, android.R.layout.select_dialog_item, items), routeChoiceListener)
            .show();
        return true;
      default:
        return false;
    }
  }

  public final void openTimeTable(Route route) {
    Intent intent = new Intent(activity, TimeTableViewer.class);
    intent.putExtra("ROUTE", route);
    activity.startActivity(intent);
  }

  public void setAdView(AdView adView) {
    this.adView = adView;
    // With no ad, the map padding is cleared. If the map is not ready yet, adPending records that
    // the padding still has to be cleared later.
    if (this.adView == null) {
      if (map == null) {
        adPending = true;
      } else {
        map.a(0, 0, 0, 0);
      }
    } else {
      this.adView.setAdListener(new TrackingAdListener(this));
      this.adView.a(c.c.b.b.e.c.r.a((Context) activity));
    }
  }
}
