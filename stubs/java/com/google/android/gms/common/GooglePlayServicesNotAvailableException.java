/* Stand-in for Play services' exception for a missing service. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Play services not available: " + errorCode);
    }
}
