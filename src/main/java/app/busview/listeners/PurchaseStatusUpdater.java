/*
 * Runnable, posted to the premium screen's UI thread, that turns a purchase list into summaries
 * and click handlers for the lifetime and subscription rows, then enables the three status rows.
 * Verifying purchases disables those rows, and this step is what enables them again.
 */
package app.busview.listeners;

import java.util.List;

import app.billing.BillingManager;
import app.billing.Purchase;

import org.evvetor.busview.R;
import org.evvetor.busview.activities.PremiumStatusActivity;

public class PurchaseStatusUpdater implements Runnable {

	public final PremiumStatusListener listener;
	public final List purchases;
	public final boolean canPurchase;
	
	public PurchaseStatusUpdater(PremiumStatusListener listener, List purchases, boolean canPurchase) {
		this.listener = listener;
		this.purchases = purchases;
		this.canPurchase = canPurchase;
	}

	@Override
	public void run() {
		boolean lifetimePresent = false;
		boolean subscriptionPresent = false;
		// Each purchase is classified by its product; both subscription products set the one
		// subscription flag, and other products change nothing.
		for(Purchase item : (List<Purchase>)purchases) {
			if(item.product == BillingManager.Product.LIFE) {
				lifetimePresent = true;
			}
			else if(item.product == BillingManager.Product.SUBSCRIPTION || item.product == BillingManager.Product.SUBSCRIPTION2) {
				subscriptionPresent = true;
			}
		}
		
		// Lifetime state is chosen in order: owned, then purchasable, then not purchasable. For
		// example, no lifetime purchase with canPurchase false gives the cannot-purchase summary
		// and no click handler.
		if(lifetimePresent) {
			PremiumStatusActivity.getLifeStatusPref(listener.activity).setSummary(R.string.premium_purchased);
			PremiumStatusActivity.getLifeStatusPref(listener.activity).setOnPreferenceClickListener(new ProductPurchaseClickListener(this, null));//turn off clicking
		}
		else if(canPurchase) {
			PremiumStatusActivity.getLifeStatusPref(listener.activity).setSummary(R.string.premium_not_purchased);
			PremiumStatusActivity.getLifeStatusPref(listener.activity).setOnPreferenceClickListener(PremiumStatusActivity.getSubscribeClickListener(listener.activity));
		}
		else {
			PremiumStatusActivity.getLifeStatusPref(listener.activity).setSummary(R.string.premium_cannot_purchase);
			PremiumStatusActivity.getLifeStatusPref(listener.activity).setOnPreferenceClickListener(null);
		}
		// The subscription row only reports status and has no click action.
		PremiumStatusActivity.getSubStatusPref(listener.activity).setOnPreferenceClickListener(null); //turn off clicking
		if(subscriptionPresent) {
			PremiumStatusActivity.getSubStatusPref(listener.activity).setSummary(R.string.premium_purchased);
		}
		else {
			PremiumStatusActivity.getSubStatusPref(listener.activity).setSummary(R.string.premium_discontinued);
		}

		// The rows are enabled last, so they become usable only after their summaries and handlers
		// are set.
		PremiumStatusActivity.getLifeStatusPref(listener.activity).setEnabled(true);
		PremiumStatusActivity.getSubStatusPref(listener.activity).setEnabled(true);
		PremiumStatusActivity.getRefreshStatusPref(listener.activity).setEnabled(true);
	}

}
