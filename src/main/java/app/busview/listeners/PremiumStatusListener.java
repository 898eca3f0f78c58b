/*
 * Billing callback that passes each purchase list update, along with whether purchasing is
 * possible, to a status updater run on the premium screen's UI thread; premium status callbacks
 * are ignored.
 */
package app.busview.listeners;

import java.util.List;

import app.billing.BillingManager;
import app.billing.Purchase;

import org.evvetor.busview.activities.PremiumStatusActivity;

public class PremiumStatusListener implements BillingManager.BillingCallback {
	
	public final PremiumStatusActivity activity;
	
	public PremiumStatusListener(PremiumStatusActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPurchasesUpdated(List<Purchase> purchases, boolean canPurchase) {
		activity.runOnUiThread(new PurchaseStatusUpdater(this, purchases, canPurchase));
	}
	@Override
	public void onPremiumStatus(boolean premiumStatus) {
		//unused
	}
}
