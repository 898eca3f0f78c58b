/*
 * An immutable snapshot of one stop: map location, time, label, count, note, date, headsign and
 * sequence, all set once in the constructor.
 */
package app.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class StopDetails {
  public final LatLng location;
  public final long time;
  public final String label;
  public final int count;
  public final Date date;
  public final String note;

  public final String headsign;
  public final int sequence;

  public StopDetails(LatLng location, String label, long time, long busTimeSchedule, int count, String note,
                     int sequence, Date date, String headsign) {
    this.time = time;
    this.label = label;
    this.location = location;
    this.count = count;
    this.note = note;
    this.sequence = sequence;
    this.date = date;
    this.headsign = headsign;
  }
}
