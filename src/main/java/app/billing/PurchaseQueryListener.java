/*
 * Turns the billing helper's raw purchase list into app Purchase records. Each entry's SKU is
 * looked up among the Product constants and unmatched entries are dropped. The result is pushed to
 * the manager's callback, and then premiumActive is updated on the manager. Errors and disconnects
 * are ignored.
 */
package app.billing;

import app.bus.core.billing.helper.BillingHelper;

import java.util.ArrayList;
import java.util.List;

public class PurchaseQueryListener implements BillingHelper.PurchaseListener {
    
    public final BillingManager manager;

    public PurchaseQueryListener(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPurchasesQueried(List<com.android.billingclient.api.Purchase> purchases) {
        // A capacity of 2 is only the initial size; the list grows if more purchases match.
        List<Purchase> matchedPurchases = new ArrayList<>(2);
        for (com.android.billingclient.api.Purchase r : purchases) {
            String sku = r.getSku();
            BillingManager.Product match = null;
            // Linear scan over the Product constants where the first equal SKU wins, e.g.
            // "premium_sub" maps to SUBSCRIPTION.
            for (BillingManager.Product check : BillingManager.Product.values()) {
                if (check.sku.equals(sku)) {
                    match = check;
                    break;
                }
            } 
            if (match != null) {
                String message = "Premium ";
                    message += match;
                    message += " status is active";
                long time = r.getPurchaseTime();
                String token = r.getPurchaseToken();
                matchedPurchases.add(new Purchase(match, time, token));
            }
        }
        this.manager.callback.onPurchasesUpdated(matchedPurchases, true);
        // Premium counts as active when at least one purchase matched, so an empty query reports
        // false. Both callbacks run before premiumActive is assigned, so a callback reading
        // manager.premiumActive still sees the previous value.
        this.manager.callback.onPremiumStatus(matchedPurchases.size() > 0);
        this.manager.premiumActive = matchedPurchases.size() > 0;
    }

    @Override
    public void onPurchaseError(String message, int errorCode) {
    }

    @Override
    public void onServiceDisconnected() {
        // ignore
    }
    
}
