/*
 * Preference click listener that starts the billing purchase flow for the lifetime product through
 * the premium screen's billing manager.
 */
package app.busview.listeners;

import android.preference.Preference;

import app.billing.BillingManager;

import org.evvetor.busview.activities.PremiumStatusActivity;

public class LifetimePurchaseClickListener implements Preference.OnPreferenceClickListener {
	
	public final PremiumStatusActivity activity;
	
	public LifetimePurchaseClickListener(PremiumStatusActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		PremiumStatusActivity.getBilling(activity).launchPurchaseFlow(BillingManager.Product.LIFE);
		// Returning true marks the click as handled.
		return true;
	}

}
