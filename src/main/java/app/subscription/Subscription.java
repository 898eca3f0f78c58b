package app.subscription;

/**
 * Controls the flow of data to a subscriber.
 */
public interface Subscription {

    /**
     * Request n values.
     *
     * @param n the request amount
     */
    void request(long n);

    /**
     * Request to stop sending data.
     */
    void cancel();
}
