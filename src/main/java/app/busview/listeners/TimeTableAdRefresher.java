/*
 * Runnable, posted to the UI thread, that adds or removes the timetable screen's banner ad, stores
 * the current ad view on the viewer, and loads a fresh ad into any view that remains.
 */
package app.busview.listeners;

import com.google.android.gms.ads.AdView;

import app.bus.core.AppHelpers;

import org.evvetor.busview.R;
import org.evvetor.busview.activities.TimeTableViewer;

public class TimeTableAdRefresher implements Runnable {

	public final boolean remove;
	public final TimeTableAdListener listener;
	
	public TimeTableAdRefresher(TimeTableAdListener listener, boolean remove) {
		this.listener = listener;
		this.remove = remove;
	}
	@Override
	public void run() {
		// The stored reference is first refreshed from the layout, so the checks below match what
		// is on screen.
		TimeTableViewer.setAdView(listener.viewer, (AdView)listener.viewer.findViewById(R.id.adView));
		if(TimeTableViewer.getAdView(listener.viewer) != null) {
			if(remove) {
				TimeTableViewer.getAdHolder(listener.viewer).removeView(TimeTableViewer.getAdView(listener.viewer));
				// Destroying the removed view releases its ad before the reference is cleared.
				TimeTableViewer.getAdView(listener.viewer).destroy();
				TimeTableViewer.setAdView(listener.viewer, null);
			}
		}
		else if(!remove) {
			listener.viewer.getLayoutInflater().inflate(R.layout.webview_ad_base, TimeTableViewer.getAdHolder(listener.viewer), true);
			TimeTableViewer.setAdView(listener.viewer, (AdView)listener.viewer.findViewById(R.id.adView));
		}
		
		if(TimeTableViewer.getAdView(listener.viewer) != null) {
			// Reached whenever an ad view is shown after the steps above; a removed one is not kept.
			TimeTableViewer.getAdView(listener.viewer).loadAd(AppHelpers.newAdRequest(listener.viewer.getApplicationContext()));
		}		
	}
	
}
