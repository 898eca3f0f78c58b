/* Stand-in for the mobile ads SDK's start call (ad services are not rebuilt here). */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Empty here; the real call starts the ads SDK.
     */
    public static void initialize(Context context, String appId) {
    }
}
