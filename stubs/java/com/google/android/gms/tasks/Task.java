/* Stand-in for the Play services Tasks API: a task that is already complete when returned. */
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;

    private Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Calls back at once on the caller's thread, where the real Task posts to the main thread.
        listener.onSuccess(result);
        return this;
    }
}
