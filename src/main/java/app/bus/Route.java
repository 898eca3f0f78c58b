/*
 * Holds one bus route's id, rank, name, abbreviation and color, and moves it between a database
 * cursor, ContentValues and a Parcel. The Parcel form carries the abbreviation, name, color and
 * the two rank bounds but not the id or user rank, so a route rebuilt through RouteCreator has id
 * and userRank at zero. Routes sort by name.
 */
package app.bus;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.busview.route.provider.RouteContract.Identified;
import app.busview.route.provider.RouteContract.RouteGroupEdit;

public class Route implements Comparable, Parcelable, Identified, RouteGroupEdit {

    public long id, userRank;
    public String name, abbreviation;
    public int color;
    /**
     * Integer.MIN_VALUE marks a bound that has not been set; of the constructors, only the parcel
     * one overwrites these.
     */
    public int startRank = Integer.MIN_VALUE, endRank = Integer.MIN_VALUE;

    public Route(long id, String name, String abbreviation, int color) {
        this.id = id;
        this.name = name;
        this.abbreviation = abbreviation;
        this.color = color;
    }

    /**
     * Expects cursor columns in order: id, user rank, name, abbreviation, color.
     */
    public Route(Cursor c) {
        id = c.getLong(0);
        userRank = c.getLong(1);
        name = c.getString(2);
        abbreviation = c.getString(3);
        color = c.getInt(4);
    }

    /**
     * Leaves id and userRank at zero.
     */
    public Route(String abbreviation, String name, int color) {
        this.abbreviation = abbreviation;
        this.name = name;
        this.color = color;
    }

    public Route(Parcel parcel) {
        // Reads in exactly the order writeToParcel writes; changing one side without the other
        // scrambles the fields.
        this.abbreviation = parcel.readString();
        this.name = parcel.readString();
        this.color = parcel.readInt();
        this.startRank = parcel.readInt();
        this.endRank = parcel.readInt();
    }

    /**
     * The id and user rank are not written, so these values fit an insert or a field update only.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("abbreviation", abbreviation);
        cv.put("color", color);
        return cv;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getRank() {
        return userRank;
    }

    @Override public int compareTo(Object o) {
        Route r = (Route) o;
        // Compares by name only, so two different routes with the same name compare as equal; a
        // null name or a non-Route argument throws.
        return this.name.compareTo(r.name);
    }

    @Override public String toString() {
        return name;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(abbreviation);
        parcel.writeString(name);
        parcel.writeInt(color);
        parcel.writeInt(startRank);
        parcel.writeInt(endRank);
    }

    public static final Parcelable.Creator<Route> CREATOR = new RouteCreator();

}
