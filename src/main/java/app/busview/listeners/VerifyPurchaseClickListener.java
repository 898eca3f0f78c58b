/*
 * Preference click listener that starts purchase verification: it disables the three status rows,
 * shows a verifying summary on two of them, and asks the billing helper to verify.
 */
package app.busview.listeners;

import android.preference.Preference;

import app.billing.BillingManager;
import app.bus.core.billing.helper.BillingHelper;

import org.evvetor.busview.R;
import org.evvetor.busview.activities.PremiumStatusActivity;

public class VerifyPurchaseClickListener implements Preference.OnPreferenceClickListener {

	public final PremiumStatusActivity activity;
	
	public VerifyPurchaseClickListener(PremiumStatusActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		PremiumStatusActivity.getRefreshStatusPref(activity).setEnabled(false);
		PremiumStatusActivity.getLifeStatusPref(activity).setEnabled(false);
		PremiumStatusActivity.getSubStatusPref(activity).setEnabled(false);
		PremiumStatusActivity.getLifeStatusPref(activity).setSummary(R.string.premium_verifying_purchase);
		PremiumStatusActivity.getSubStatusPref(activity).setSummary(R.string.premium_verifying_purchase);
		
		BillingManager billing = PremiumStatusActivity.getBilling(activity);
		BillingHelper helper = billing.helper;
		// Without a helper no verification starts, and this click leaves the rows disabled in the
		// verifying state; the purchase status updater is what enables them again.
		if(helper != null) helper.verifyPurchases();
		return true;
	}

}
