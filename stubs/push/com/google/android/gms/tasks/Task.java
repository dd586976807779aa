/*
 * Stand-in for Google Play services' Task (Google's push services cannot be had in this build).
 * The result is known when the task is made, so a success listener is called back at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Runs on the caller's thread; Play services calls it on the main thread.
        listener.onSuccess(result);
        return this;
    }
}
