/*
 * Stand-in for Google Play services' Task, the result holder of the push service's calls.
 * Google's push service can't be had here; only the members the app calls are written.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) { this.result = result; this.error = error; }

    public boolean isSuccessful() { return error == null; }

    public T getResult() { return result; }

    /** The listener runs later on the main thread, as the real service answers. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
