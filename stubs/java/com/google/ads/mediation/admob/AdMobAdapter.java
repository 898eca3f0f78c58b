/* Stand-in for the ads SDK's AdMob adapter class, which names the bundle of network extras. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
