/*
 * Connects a Google map fragment to the route selections published by the stop repository. Once
 * the map is ready, onMapReady subscribes on the main thread, and each selection goes to
 * showSelection. showSelection clears the map, restarts loader 0 (route shapes) and loader 1
 * (bounds and stop markers), builds one marker manager per route and starts a vehicle fetch. The
 * map, routes, markers, routeTask and locationTracker fields are shared mutable state. They are
 * touched by the loader callbacks, the selection consumer and the menu handlers, and every method
 * that uses map relies on onMapReady having already run.
 */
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
import android.util.DisplayMetrics;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.bus.Route;
import app.bus.RouteSelection;
import app.bus.VehicleLoadTask;
import app.bus.core.AppHelpers;
import app.bus.core.map.loader.BoundsLoader;
import app.bus.core.map.loader.MapBounds;
import app.bus.core.map.loader.RouteLoader;
import app.bus.core.map.loader.RouteShapes;
import app.provider.StopRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.evvetor.busview.R;
import org.evvetor.busview.activities.BusApplication;
import org.evvetor.busview.activities.DrawerActivity;
import org.evvetor.busview.activities.TimeTableViewer;

public class MapController implements OnMapReadyCallback {
  /**
   * Sends one "load" event labelled with the route count and one "view" event for each route that
   * has an abbreviation. It then sends one "group" event labelled with the sorted set of distinct
   * abbreviations. For example, routes A, B, A send load "3", the views A, B and A, and group "[A,
   * B]".
   */
  class AnalyticsRunnable implements Runnable {
    public final Route[] routes;

    public AnalyticsRunnable(Route[] routes) {
      this.routes = routes;
    }

    @Override
    public void run() {
      HitBuilders.EventBuilder loadEvent = new HitBuilders.EventBuilder();
      // These keys are the event category, action and label parameters, and every event here
      // carries the value zero.
      loadEvent.set("&ec", "Map");
      loadEvent.set("&ea", "load");
      loadEvent.set("&el", routes.length + "");
      loadEvent.setValue(0L);
      analytics.send(loadEvent.build());

      Set<String> abbrevs = new TreeSet<String>();
      for (Route route : routes) {
        if (route.abbreviation != null) {
          abbrevs.add(route.abbreviation);
          HitBuilders.EventBuilder viewEvent = new HitBuilders.EventBuilder();
          viewEvent.set("&ec", "Map");
          viewEvent.set("&ea", "view");
          viewEvent.set("&el", route.abbreviation);
          viewEvent.setValue(0L);
          analytics.send(viewEvent.build());
        }
      }

      // When no route has an abbreviation, the group event is skipped.
      if (abbrevs.size() > 0) {
        HitBuilders.EventBuilder groupEvent = new HitBuilders.EventBuilder();
        groupEvent.set("&ec", "Map");
        groupEvent.set("&ea", "group");
        groupEvent.set("&el", abbrevs.toString());
        groupEvent.setValue(0L);
        analytics.send(groupEvent.build());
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
      // A null result leaves both the camera and the stop markers as they were.
      if (bounds == null) {
        return;
      }

      // The fit area is the whole display minus the action bar height, when the theme resolves
      // that attribute. For example, a 1080x1920 display with a 168px bar is fitted as 1080x1752.
      DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
      int width = metrics.widthPixels;
      int height = metrics.heightPixels;

      TypedValue tv = new TypedValue();
      if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
        height -= TypedValue.complexToDimensionPixelSize(tv.data, metrics);
      }

      // Camera update fitting the bounds into the visible area with 50px padding.
      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.bounds, width, height, 50);

      map.moveCamera(cameraUpdate);
      for (MarkerOptions marker : bounds.stopMarkers) {
        map.addMarker(marker);
      }
    }
  }

  public final class RouteLoaderCallbacks implements LoaderManager.LoaderCallbacks<RouteShapes> {
    public final GoogleMap.OnInfoWindowClickListener markerListener = new RouteMarkerListener(this);
    /** The routes and stops that the last load drew. */
    public RouteShapes track;

    public AppCompatActivity activity() {
      return activity;
    }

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
      // The shapes are kept before drawing because RouteMarkerListener reads track to match tapped
      // stops against this load.
      this.track = track;

      for (RouteShapes.Segment route : track.segments) {
        map.addPolyline(route.options).setTag(route.tag);
      }

      map.setOnInfoWindowClickListener(markerListener);

      // The tracker from an earlier load is stopped and dropped so it does not keep updating
      // beside a new one.
      if (locationTracker != null) {
        locationTracker.stopUpdates();
        locationTracker = null;
      }

      // A tracker is created only when the loaded shapes name a tracked route, and its location
      // client is connected at once.
      if (track.getTrackedRoute() != null) {
        locationTracker = new LocationTracker(activity, map, handler, track.getTrackedRoute());
        locationTracker.locationClient.connect();
      }
    }
  }

  public static class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    public final LayoutInflater inflater;

    public InfoWindowAdapter(LayoutInflater inflater) {
      this.inflater = inflater;
    }

    /**
     * Returning null keeps the map's default window frame, so the map asks getInfoContents for the
     * inside instead.
     */
    @Override
    public View getInfoWindow(Marker marker) {
      return null;
    }

    /**
     * The title over the snippet, which holds HTML such as a vehicle's status lines.
     */
    @Override
    public View getInfoContents(Marker marker) {
      View view = inflater.inflate(R.layout.map_info_contents, null);
      ((TextView) view.findViewById(R.id.title)).setText(marker.getTitle());
      TextView snippet = (TextView) view.findViewById(R.id.snippet);
      // A marker without a snippet hides the snippet view, which leaves only the title.
      if (marker.getSnippet() == null) {
        snippet.setVisibility(View.GONE);
      } else {
        snippet.setText(Html.fromHtml(marker.getSnippet()));
      }
      return view;
    }
  }

  /**
   * Shows each resolved selection: the map is cleared and refilled with its routes.
   */
  final class SelectionConsumer implements Consumer<RouteSelection> {
    @Override
    public void accept(RouteSelection selection) {
      showSelection(selection);
    }
  }

  public static final GoogleMap.OnMarkerClickListener NO_OP_LISTENER = new MarkerClickHandler();

  public final CompositeDisposable disposables;
  public final LoaderManager loaderManager;
  public final BoundsLoaderCallbacks boundsCallbacks;
  public final RouteLoaderCallbacks routeCallbacks;
  public final SharedPreferences prefs;
  public final Runnable refreshTask = new MapReloadTask(this);
  public final DialogInterface.OnClickListener routeChoiceListener = new RouteChoiceListener(this);
  public final Handler handler;
  public final AppCompatActivity activity;
  public final SupportMapFragment mapFragment;
  public final StopRepository settings;
  public final Tracker analytics;
  public final NotificationController notifier;
  public final FirebaseRemoteConfig remoteConfig;

  /**
   * This field stays null until onMapReady runs, and reset, updateLocationLayer and showSelection
   * dereference it without a check.
   */
  public GoogleMap map;
  /**
   * An AsyncTask can execute only once, so fetchVehicles replaces the task after it finishes.
   */
  public VehicleLoadTask routeTask;
  public Route[] routes;
  /**
   * This collection is replaced on every reset. A fetch task is handed the collection when it is
   * constructed, so a task built before a reset holds the old one.
   */
  public MarkerCollection markers;
  public boolean locationEnabled;
  /**
   * Records that the map padding still needs applying because the ad view was absent before the
   * map existed.
   */
  public boolean adPending;
  /** Set while the screen is paused, which stops the periodic vehicle reload. */
  public boolean paused;

  public LocationTracker locationTracker;

  public AdView adView;

  public MapController(
      DrawerActivity activity,
      SupportMapFragment mapFragment,
      AdView adView,
      Route[] routes,
      Tracker analytics,
      StopRepository settings) {
    this.activity = activity;
    remoteConfig = ((BusApplication) activity.getApplication()).getRemoteConfig();
    this.mapFragment = mapFragment;
    this.settings = settings;

    disposables = new CompositeDisposable();
    this.routes = routes;
    this.analytics = analytics;
    loaderManager = LoaderManager.getInstance(activity);
    handler = new Handler();
    markers = new MarkerCollection();
    // This is the private preferences file that reset reads for "show_location_preference".
    prefs = activity.getSharedPreferences("USERPREFS", Context.MODE_PRIVATE);
    boundsCallbacks = new BoundsLoaderCallbacks();
    routeCallbacks = new RouteLoaderCallbacks();
    notifier = new NotificationController(activity);

    // The map arrives later through onMapReady, so nothing in the constructor touches it except
    // setAdView, which checks for null.
    if (map == null) {
      this.mapFragment.getMapAsync(this);
    }

    setAdView(adView);
  }

  /**
   * The step taken depends on the task's status. PENDING executes with the current routes. RUNNING
   * does nothing, so a refresh during a load is dropped. FINISHED discards the task and recurses
   * once, and the new task is PENDING and runs.
   */
  public final void fetchVehicles() {
    if (routes == null || routes.length == 0) {
      return;
    }

    if (routeTask == null) {
      routeTask = new VehicleLoadTask(activity, markers, notifier);
    }
    AsyncTask.Status status = routeTask.getStatus();
    if (status == AsyncTask.Status.PENDING) {
      routeTask.execute(routes);
    } else if (status == AsyncTask.Status.FINISHED) {
      routeTask = null;
      fetchVehicles();
    }
  }

  /**
   * Must run after onMapReady. map.clear removes every marker and polyline, including those from
   * earlier loads, and the fresh MarkerCollection cuts off managers whose markers were just
   * cleared.
   */
  public final void reset() {
    markers = new MarkerCollection();
    updateLocationLayer(prefs.getBoolean("show_location_preference", false));
    if (locationTracker != null) {
      locationTracker.stopUpdates();
      locationTracker = null;
    }

    map.clear();
  }

  /**
   * Keeps the map, applies the padding left pending and starts following the selections.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    map = googleMap;
    // Applies the zero padding that setAdView deferred when it ran before the map existed.
    if (adPending) {
      map.setPadding(0, 0, 0, 0);
      adPending = false;
    }
    map.setInfoWindowAdapter(new InfoWindowAdapter(activity.getLayoutInflater()));
    map.setOnMarkerClickListener(NO_OP_LISTENER);
    // Selections are observed on the main thread because showSelection changes the map. The
    // subscription goes into disposables so it can be disposed together with the others.
    disposables.add(settings.getStops()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new SelectionConsumer()));
  }

  /**
   * Draws a selection: its routes become the shown and saved ones, the loaders draw their traces,
   * stops and bounds, and one marker manager per route shows its vehicles.
   */
  public final void showSelection(RouteSelection selection) {
    // The selection becomes the controller's routes and is also stored as the title, icon
    // abbreviation, color and stops of the shared AppSettings instance.
    routes = selection.routes;
    AppSettings appSettings = AppSettings.getInstance(activity);
    appSettings.title = selection.name;
    appSettings.iconAbbrev = selection.abbreviation;
    appSettings.iconColor = selection.color;
    appSettings.stops = selection.routes;

    // The map is reset before the loaders restart, so their polylines and markers land on a
    // cleared map. restartLoader drops any load in progress under the same id.
    reset();
    loaderManager.restartLoader(0, null, routeCallbacks);
    loaderManager.restartLoader(1, null, boundsCallbacks);

    // Managers are keyed by route abbreviation, so a later route with the same abbreviation
    // replaces the manager of an earlier one.
    Map<String, MarkerManager> managers = new HashMap<String, MarkerManager>();
    MarkerIconCache icons = MarkerIconCache.getInstance(activity);
    for (Route route : routes) {
      managers.put(route.abbreviation, new MarkerManager(map, icons.getMarkerIcon(route)));
    }
    markers.setMarkers(managers);
    // A fetch still running fills the markers of the last selection: it is dropped for a new one.
    if (routeTask != null) routeTask.cancel(false);
    // The task is cleared so that fetchVehicles builds a new task bound to the new marker
    // collection.
    routeTask = null;
    fetchVehicles();
    // Posting the analytics to the handler makes it run after this call returns, not inline.
    handler.post(new AnalyticsRunnable(routes));
  }

  public final void updateLocationLayer(boolean shouldEnable) {
    // Nothing happens when the layer is already in the requested state. Without the fine location
    // permission, a request is made and the layer is left unchanged.
    if (shouldEnable != map.isMyLocationEnabled()) {
      if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
          PackageManager.PERMISSION_GRANTED) {
        map.setMyLocationEnabled(shouldEnable);
      } else {
        // Request code 17 identifies the location permission request.
        ActivityCompat.requestPermissions(
            activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 17);
      }
    }
  }

  /**
   * Refresh starts a vehicle fetch. The schedule item with no routes returns false, with one route
   * opens its timetable directly, and with more shows a dialog of route names in array order that
   * routeChoiceListener handles.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        fetchVehicles();
        return true;
      case R.id.view_schedule:
        if (routes == null || routes.length == 0) {
          return false;
        }

        if (routes.length == 1) {
          openTimeTable(routes[0]);
          return true;
        }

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

  /**
   * Without an ad view the map padding is zeroed, or deferred through adPending if the map is not
   * ready yet. With an ad view a tracking listener is attached and an ad request is loaded.
   */
  public void setAdView(AdView adView) {
    this.adView = adView;
    if (this.adView == null) {
      if (map == null) {
        adPending = true;
      } else {
        map.setPadding(0, 0, 0, 0);
      }
    } else {
      this.adView.setAdListener(new TrackingAdListener(this));
      this.adView.loadAd(AppHelpers.newAdRequest(activity));
    }
  }
}
