/*
 * Runnable, posted to the UI thread, that adds or removes the map screen's banner ad and keeps the
 * map controller's ad view reference in step with the layout.
 */
package app.busview.listeners;

import com.google.android.gms.ads.AdView;

import org.evvetor.busview.R;
import org.evvetor.busview.activities.DrawerActivity;

public class DrawerAdRefresher implements Runnable {

	public final boolean remove;
	public final DrawerAdListener listener;
	
	public DrawerAdRefresher(DrawerAdListener listener, boolean remove) {
		this.listener = listener;
		this.remove = remove;
	}

	@Override
	public void run() {
		AdView adView = (AdView)listener.activity.findViewById(R.id.adView);
		// It acts only on a mismatch: removing when no ad exists, or adding when one already
		// exists, does nothing.
		if(adView != null) {
			if(remove) {
				DrawerActivity.getAdHolder(listener.activity).removeView(adView);
				DrawerActivity.getMapController(listener.activity).setAdView(null);
			}
		}
		else if(!remove) {
			listener.activity.getLayoutInflater().inflate(R.layout.map_ad_base, DrawerActivity.getAdHolder(listener.activity), true);
			// The new ad view is looked up after inflating into the holder, then handed to the map
			// controller.
			adView = (AdView)listener.activity.findViewById(R.id.adView);
			DrawerActivity.getMapController(listener.activity).setAdView(adView);
		}
	}
	
}
