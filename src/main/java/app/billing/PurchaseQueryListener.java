package app.billing;

import c.a.a.a.w;

import app.transit.core.billing.client.BillingHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PurchaseQueryListener implements BillingHelper.PurchaseListener {
    
    public final BillingManager manager;

    public PurchaseQueryListener(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPurchasesQueried(List<w> purchases) {
        List<Purchase> matchedPurchases = new ArrayList<>(2);
        for (w r : purchases) {
            String sku = r.c_4.optString("productId");
            BillingManager.Product match = null;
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
                long time = r.c_4.optLong("purchaseTime");
                JSONObject json = r.c_4;
                String token = json.optString("token", json.optString("purchaseToken"));
                matchedPurchases.add(new Purchase(match, time, token));
            }
        }
        this.manager.callback.onPurchasesUpdated(matchedPurchases, true);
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
