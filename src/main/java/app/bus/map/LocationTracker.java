/*
 * Turns GPS fixes into a marker on the tracked route's stop nearest the user. The inner client
 * registers the outer tracker as the platform's location listener on the main looper, but only
 * once fine location is granted. Each fix is compared with every stop, and a marker update is
 * posted to the handler only when the nearest stop differs from the last one marked. Marking
 * removes the previous marker first, so at most one closest-stop marker is on the map. stopUpdates
 * unregisters the listener, and a later connect can register it again.
 */
package app.bus.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.model.Waypoint;

import org.evvetor.busview.R;

/**
 * Follows the device location while connected and marks the tracked route's stop that is closest
 * to the user.
 */
public class LocationTracker implements LocationListener {
  public final Activity activity;
  public final GoogleMap map;
  public final Handler handler;
  /**
   * Its stops list is scanned on every fix; an empty list leaves nothing to mark.
   */
  public final RouteStops trackedRoute;
  public final LocationClient locationClient = new LocationClient();
  /**
   * Last stop marked, set by markClosestStop and compared by equals to skip posting the same stop
   * again.
   */
  public Waypoint closestStop;
  public Marker closestMarker;

  public LocationTracker(Activity activity, GoogleMap map, Handler handler, RouteStops trackedRoute) {
    this.activity = activity;
    this.map = map;
    this.handler = handler;
    this.trackedRoute = trackedRoute;
  }

  /**
   * Location updates from the platform's GPS provider, taken only with the location permission.
   */
  public final class LocationClient {
    public boolean connected;

    /**
     * The flag is set only after a successful request, so repeated calls never register twice;
     * without the permission nothing happens and connected stays false, so a later call can try
     * again.
     */
    public void connect() {
      if (!connected && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Updates come at most every 10 s (10000 ms) and after at least 10 m of movement,
        // delivered on the main looper.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 10f, LocationTracker.this,
            Looper.getMainLooper());
        connected = true;
      }
    }

    public void disconnect() {
      if (connected) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(LocationTracker.this);
        connected = false;
      }
    }
  }

  public void stopUpdates() {
    locationClient.disconnect();
  }

  @Override
  public void onLocationChanged(Location location) {
    Waypoint nearest = null;
    // Starts above any real distance so the first stop always wins the first comparison; on a tie
    // the earlier stop in the list is kept because the comparison is strict.
    float nearestDistance = Float.MAX_VALUE;
    float[] distance = new float[1];
    for (Waypoint stop : trackedRoute.stops) {
      // distanceBetween writes the distance in metres into distance[0]; the one array is reused
      // for every stop.
      Location.distanceBetween(location.getLatitude(), location.getLongitude(),
          stop.location.latitude, stop.location.longitude, distance);
      if (distance[0] < nearestDistance) {
        nearestDistance = distance[0];
        nearest = stop;
      }
    }
    // A null nearest means the route has no stops; an unchanged nearest stop posts nothing.
    if (nearest != null && !nearest.equals(closestStop)) {
      // Copied into a final local so the anonymous Runnable can capture it.
      final Waypoint stop = nearest;
      handler.post(new Runnable() {
        @Override
        public void run() {
          markClosestStop(stop);
        }
      });
    }
  }

  public void markClosestStop(Waypoint stop) {
    closestStop = stop;
    // The old marker is removed first so only the newest closest stop stays on the map.
    if (closestMarker != null) {
      closestMarker.remove();
    }
    closestMarker = map.addMarker(new MarkerOptions()
        .position(stop.location)
        .title(stop.label)
        .snippet(activity.getString(R.string.closest_stop)));
    // Opens the info window at once so the closest-stop snippet shows without a tap.
    closestMarker.showInfoWindow();
  }

  /**
   * The remaining listener callbacks are required by the interface and do nothing here.
   */
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onProviderDisabled(String provider) {
  }
}
