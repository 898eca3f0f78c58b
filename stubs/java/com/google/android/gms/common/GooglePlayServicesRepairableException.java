/* Stand-in for Play services' exception for a repairable service problem. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
