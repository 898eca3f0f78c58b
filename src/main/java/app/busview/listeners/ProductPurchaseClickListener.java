/*
 * Preference click listener that asks the billing helper to consume the held purchase's token;
 * with no purchase it only consumes the click.
 */
package app.busview.listeners;

import android.preference.Preference;

import java.util.HashSet;
import java.util.Set;

import app.billing.BillingManager;
import app.billing.Purchase;
import app.bus.core.billing.helper.BillingHelper;
import app.bus.core.billing.helper.ConsumeCallback;
import app.bus.core.billing.helper.ConsumeTask;

import org.evvetor.busview.activities.PremiumStatusActivity;

public class ProductPurchaseClickListener implements Preference.OnPreferenceClickListener {

	public final Purchase purchase;
	
	public final PurchaseStatusUpdater updater;
	
	public ProductPurchaseClickListener(PurchaseStatusUpdater updater, Purchase purchase) {
		this.updater = updater;
		this.purchase = purchase;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// A null purchase is how the status updater switches clicking off while the click is still
		// reported as handled.
		if(this.purchase != null) {
			BillingManager billing = PremiumStatusActivity.getBilling(updater.listener.activity);
			Purchase purchase = this.purchase;
			BillingHelper helper = billing.helper;
			String token = purchase.token;
			Set<String> pendingTokens = helper.pendingTokens;
			// a token already being consumed is not consumed twice
			if(pendingTokens == null) {
				// The pending token set is created the first time it is needed.
				helper.pendingTokens = new HashSet<>();
			}
			else if(pendingTokens.contains(token)) {
				return true;
			}
			// The token is marked pending before the consume task is queued, so a repeat click
			// while it is pending returns early.
			helper.pendingTokens.add(token);
			ConsumeCallback callback = new ConsumeCallback(helper);
			helper.executeRequest(new ConsumeTask(helper, token, callback));
		}
		return true;
	}

}
