/* Stand-in for the Play billing library's purchase record, read from its JSON. */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signature argument is ignored in this stub, unlike the billing library's Purchase, which
 * keeps it for getSignature.
 */
public class Purchase {

    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    String getType() {
        return json.optString("type", BillingClient.SkuType.INAPP);
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
