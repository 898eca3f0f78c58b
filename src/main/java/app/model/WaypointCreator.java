/*
 * Rebuilds Waypoint instances from a Parcel through Waypoint's Parcel constructor, and makes
 * Waypoint arrays.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class WaypointCreator implements Parcelable.Creator {
  @Override
  public Object createFromParcel(Parcel source) {
    return new Waypoint(source);
  }

  @Override
  public Object[] newArray(int size) {
    return new Waypoint[size];
  }
}
