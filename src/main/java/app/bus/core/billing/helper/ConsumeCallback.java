package app.bus.core.billing.helper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeResponseListener;

/**
 * Ends a consume: the token may be consumed again, and a consumed purchase is read again.
 */
public class ConsumeCallback implements ConsumeResponseListener {
    public final BillingHelper helper;

    public ConsumeCallback(BillingHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {
        // The token is freed whatever the result, so a failed consume can be tried again.
        // pendingTokens may be null when never set.
        if (helper.pendingTokens != null) {
            helper.pendingTokens.remove(purchaseToken);
        }
        if (responseCode == BillingClient.BillingResponse.OK) {
            helper.refresh();
        } else {
            helper.listener.onPurchaseError("Consuming the purchase failed", responseCode);
        }
    }
}
