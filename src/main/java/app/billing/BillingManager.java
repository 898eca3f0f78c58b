/*
 * Wraps a BillingHelper for one activity. The constructor builds a PurchaseQueryListener bound to
 * this manager and hands it to the helper, so purchase query results come back through that
 * listener into the BillingCallback and the premiumActive flag. launchPurchaseFlow starts a
 * purchase for one of the Product entries, and dispose ends the billing connection and drops the
 * helper.
 */
package app.billing;

import android.app.Activity;

import app.bus.core.AppHelpers;

import app.bus.core.billing.helper.BillingHelper;

import java.util.List;

public class BillingManager {

    public final BillingCallback callback;
    public final BillingHelper.PurchaseListener listener;
    
    public BillingHelper helper;
    public boolean premiumActive;

    public BillingManager(Activity activity, BillingCallback callback) {
        this.listener = new PurchaseQueryListener(this);
        this.callback = callback;
        AppHelpers.getTracker(activity.getApplication());
        this.premiumActive = false;
        // The helper is created last, after callback is set, so the listener finds a callback even
        // if the helper reports purchases right away.
        this.helper = new BillingHelper(activity, listener);
    }
    
    /**
     * The client connection is only ended when it is ready, but helper is set to null either way,
     * so launchPurchaseFlow must not be called after dispose because it dereferences helper.
     */
    public void dispose() {
        BillingHelper helper = this.helper;
        if (helper != null) {
            com.android.billingclient.api.BillingClient client = helper.billingClient;
            if (client != null && client.isReady()) {
                helper.billingClient.endConnection();
                helper.billingClient = null;
            }
            this.helper = null;
        }
    }
    
    public boolean launchPurchaseFlow(Product product) {
        // Subscriptions are refused with false when the helper reports no subscription support;
        // one-time "inapp" products skip this check.
        if ("subs".equals(product.type) && !helper.isSubscriptionSupported())
            return false;
        String message = "Launching purchase flow for ";
            message += product;
        this.helper.launchPurchaseFlow(product.sku, product.type);
        return true;
    }
    
    public static interface BillingCallback {
        void onPurchasesUpdated(List<Purchase> activePurchases, boolean premiumActive);
        void onPremiumStatus(boolean activePremium);
    }
    
    /**
     * Each product pairs a store SKU with its billing type, and PurchaseQueryListener matches
     * queried SKUs against these values.
     */
    public static enum Product {
        
        LIFE("no_ads", "inapp"),
        SUBSCRIPTION("premium_sub", "subs"),
        SUBSCRIPTION2("premium_sub2", "subs");
        
        public final String sku;
        public final String type;
        
        private Product(String sku, String type) {
            this.sku = sku;
            this.type = type;
        }
        
    }
    
}
