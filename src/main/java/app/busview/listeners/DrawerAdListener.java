/*
 * Billing callback that reacts to a premium status by posting a drawer ad refresh onto the
 * activity's UI thread; purchase list updates are ignored.
 */
package app.busview.listeners;

import java.util.List;

import app.billing.BillingManager;
import app.billing.Purchase;

import org.evvetor.busview.activities.DrawerActivity;

public class DrawerAdListener implements BillingManager.BillingCallback {

	public final DrawerActivity activity;
	
	public DrawerAdListener(DrawerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPremiumStatus(boolean premiumStatus) {
		// A premium status of true means the ad is to be removed.
		activity.runOnUiThread(new DrawerAdRefresher(this, premiumStatus));
	}
	@Override
	public void onPurchasesUpdated(List<Purchase> purchases, boolean canPurchase) {
		//unused
	}

}
