package app.bus.map;

import com.google.android.gms.ads.AdListener;

/**
 * Keeps the map's controls clear of the banner ad: the map's bottom padding follows its height.
 */
public class TrackingAdListener extends AdListener {
    public final MapController controller;

    public TrackingAdListener(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onAdLoaded() {
        if (controller.map != null && controller.adView != null) {
            // The padding is set only when an ad loads, and is skipped if the map or banner does
            // not exist yet.
            controller.map.setPadding(0, 0, 0, controller.adView.getHeight());
        }
    }
}
