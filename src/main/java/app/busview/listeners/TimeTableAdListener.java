/*
 * Billing callback that answers a premium status by posting a timetable ad refresh to the viewer's
 * UI thread, with premium meaning the ad is removed; purchase updates are ignored.
 */
package app.busview.listeners;

import java.util.List;

import app.billing.BillingManager;
import app.billing.Purchase;

import org.evvetor.busview.activities.TimeTableViewer;

public class TimeTableAdListener implements BillingManager.BillingCallback {

	public final TimeTableViewer viewer;
	
	public TimeTableAdListener(TimeTableViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override
	public void onPremiumStatus(boolean premiumStatus) {
		viewer.runOnUiThread(new TimeTableAdRefresher(this, premiumStatus));
	}
	@Override
	public void onPurchasesUpdated(List<Purchase> purchases, boolean canPurchase) {
		//unused
	}

}
