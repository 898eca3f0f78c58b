package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class Waypoint implements Comparable, Parcelable {
  public static final Parcelable.Creator<Waypoint> CREATOR = new WaypointCreator();

  public final LatLng location;
  public final long time;
  public final String label;

  public Waypoint(LatLng location, String label, long time) {
    this.label = label;
    this.location = location;
    this.time = time;
  }

  /**
   * Orders by time alone; label and location play no part.
   */
  @Override
  public int compareTo(Object another) {
    long vsTime = ((Waypoint) another).time;

    // Uses comparisons rather than subtraction, so times far apart cannot overflow the int result.
    return time < vsTime ? -1 : time > vsTime ? 1 : 0;
  }

  @Override
  public boolean equals(Object o) {
    // Equality matches compareTo: two waypoints are equal whenever their times match.
    return o instanceof Waypoint && time == ((Waypoint) o).time;
  }

  @Override
  public int hashCode() {
    return (int) (time ^ (time >>> 32));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Write order must match the Parcel constructor's read order: time, label, location.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(time);
    dest.writeString(label);
    dest.writeParcelable(location, flags);
  }

  public Waypoint(Parcel in) {
    this.time = in.readLong();
    this.label = in.readString();
    // The LatLng class loader is passed so the nested parcelable can be rebuilt.
    this.location = in.readParcelable(LatLng.class.getClassLoader());
  }

}
