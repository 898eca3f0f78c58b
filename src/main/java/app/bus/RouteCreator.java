package app.bus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Recreates routes from a parcel; the id and user rank are not restored.
 */
public final class RouteCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new Route(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new Route[size];
    }

}
