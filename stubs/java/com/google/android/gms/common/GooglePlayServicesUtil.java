/* Stand-in for Play services' error text lookup. */
package com.google.android.gms.common;

public class GooglePlayServicesUtil {

    /**
     * Only SUCCESS is named here; the real lookup names each known code.
     */
    public static String getErrorString(int errorCode) {
        return errorCode == GoogleApiAvailability.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
