package app.subscription;

/**
 * Receives the signals of a stream of data that it has subscribed to.
 */
public interface Subscriber<T> {
    /**
     * Called once the Subscriber has subscribed.
     *
     * @param subscription the Subscription instance that allows requesting data
     *                     or cancel the subscription
     */
    void onSubscribe(Subscription subscription);

    /**
     * Called when an element is ready to be consumed.
     *
     * @param t the element
     */
    void onNext(T t);

    /**
     * Called if the upstream sequence has failed with an error.
     *
     * @param t the exception signaling the error condition
     */
    void onError(Throwable t);

    /**
     * Called after items have been emitted.
     */
    void onComplete();
}
