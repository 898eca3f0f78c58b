/*
 * Holds a trip's date, time, note, label and count; trips sort by date first, with time breaking
 * ties.
 */
package app.model;

import java.util.Date;

public class ScheduledTrip implements Comparable {

  public long time;
  public Date date;
  public String note;
  public String label;
  public int count;

  public long getTime() {
    return time;
  }

  @Override
  public int compareTo(Object another) {
    // The cast means comparing against any other type throws ClassCastException.
    int c = date.compareTo(((ScheduledTrip) another).date);
    if (c == 0) {
      c = getTime() < ((ScheduledTrip) another).getTime() ? -1 : getTime() > ((ScheduledTrip) another).getTime() ? 1 : 0;
    }

    return c;
  }
}
