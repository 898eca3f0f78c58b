package app.bus.core.billing.helper;

/**
 * Asks the billing service to consume the purchase with the given token.
 */
public class ConsumeTask implements Runnable {
    public final BillingHelper helper;
    public final String token;
    public final ConsumeCallback callback;

    public ConsumeTask(BillingHelper helper, String token, ConsumeCallback callback) {
        this.helper = helper;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void run() {
        // billingClient is read when this runs, so it must be set by then. The result goes to
        // callback with this token.
        helper.billingClient.consumeAsync(token, callback);
    }
}
