/*
 * Wraps a BillingClient that the constructor connects at once. Requests go through executeRequest,
 * which runs them right away when the client is ready and otherwise queues them in pendingRequests
 * until setup succeeds. After a successful setup, purchase update or consume, refresh queries
 * owned in-app products and, where supported, subscriptions, then reports the combined list to the
 * listener. Failures go to onPurchaseError with a message and the billing response code.
 */
package app.bus.core.billing.helper;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Connects to the billing service, reads the purchases the user owns and hands them to its
 * listener; requests made before the connection is ready run once it is.
 */
public class BillingHelper implements PurchasesUpdatedListener, BillingClientStateListener {

    public interface PurchaseListener {
        void onPurchasesQueried(List<Purchase> purchases);

        void onPurchaseError(String message, int errorCode);

        void onServiceDisconnected();
    }

    public final Activity activity;
    public final PurchaseListener listener;
    public BillingClient billingClient;
    /** Tokens of the purchases being consumed. */
    public Set<String> pendingTokens;
    /**
     * Requests waiting for the connection; they are drained only by a successful
     * onBillingSetupFinished.
     */
    public final List<Runnable> pendingRequests = new ArrayList<>();

    public BillingHelper(Activity activity, PurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // The connection is started from the constructor, so the setup callback may arrive before
        // the caller has kept a reference to this helper.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            refresh();
            // The queue is copied and cleared before the requests run, so each queued request runs
            // exactly once, and a request that adds to the queue while running cannot disturb this
            // loop.
            List<Runnable> requests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
            for (Runnable request : requests) {
                request.run();
            }
        } else {
            listener.onPurchaseError("Billing setup failed", responseCode);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // No reconnect is started here. Requests made after a disconnect stay queued until a later
        // setup succeeds.
        listener.onServiceDisconnected();
    }

    /** Runs the request now, or once the connection is ready. */
    public void executeRequest(Runnable request) {
        // With no client, the request is dropped without running or being queued.
        if (billingClient == null) {
            return;
        }
        if (billingClient.isReady()) {
            request.run();
        } else {
            pendingRequests.add(request);
        }
    }

    /** Reads the owned products and subscriptions and reports them to the listener. */
    public void refresh() {
        executeRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult products = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (products.getResponseCode() != BillingClient.BillingResponse.OK) {
                    listener.onPurchaseError("Querying purchases failed", products.getResponseCode());
                    return;
                }
                List<Purchase> purchases = new ArrayList<>(products.getPurchasesList());
                // A failed subscription query is ignored, and the products found so far are still
                // reported.
                if (isSubscriptionSupported()) {
                    Purchase.PurchasesResult subscriptions = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscriptions.getResponseCode() == BillingClient.BillingResponse.OK) {
                        purchases.addAll(subscriptions.getPurchasesList());
                    }
                }
                listener.onPurchasesQueried(purchases);
            }
        });
    }

    /**
     * Same as refresh: it re-reads all owned purchases.
     */
    public void verifyPurchases() {
        refresh();
    }

    public boolean isSubscriptionSupported() {
        // Calls the client directly, so it is only meaningful once connected; refresh calls it
        // from a request that runs while the client is ready.
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                == BillingClient.BillingResponse.OK;
    }

    public void launchPurchaseFlow(final String sku, final String type) {
        executeRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSku(sku).setType(type).build());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            // The list passed to this callback is not forwarded. A full refresh reports every
            // owned purchase instead.
            refresh();
        } else if (responseCode != BillingClient.BillingResponse.USER_CANCELED) {
            listener.onPurchaseError("Purchase failed", responseCode);
        }
    }
}
