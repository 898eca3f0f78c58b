package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class Waypoint implements Comparable, Parcelable {
  public static final Parcelable.Creator<Waypoint> CREATOR = new WaypointCreator();

  public final LatLng location;
  public final long stopId;
  public final String label;

  public Waypoint(LatLng location, String label, long stopId) {
    this.label = label;
    this.location = location;
    this.stopId = stopId;
  }

  /**
   * Orders by stop id alone; label and location play no part.
   */
  @Override
  public int compareTo(Object another) {
    long vsStopId = ((Waypoint) another).stopId;

    // Uses comparisons rather than subtraction, so ids far apart cannot overflow the int result.
    return stopId < vsStopId ? -1 : stopId > vsStopId ? 1 : 0;
  }

  @Override
  public boolean equals(Object o) {
    // Equality matches compareTo: two waypoints are equal whenever their stop ids match.
    return o instanceof Waypoint && stopId == ((Waypoint) o).stopId;
  }

  @Override
  public int hashCode() {
    return (int) (stopId ^ (stopId >>> 32));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Write order must match the Parcel constructor's read order: stop id, label, location.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(stopId);
    dest.writeString(label);
    dest.writeParcelable(location, flags);
  }

  public Waypoint(Parcel in) {
    this.stopId = in.readLong();
    this.label = in.readString();
    // The LatLng class loader is passed so the nested parcelable can be rebuilt.
    this.location = in.readParcelable(LatLng.class.getClassLoader());
  }

}
