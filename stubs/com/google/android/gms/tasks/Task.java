// Stand-in for the Play services Task: a finished result or failure. addOnCompleteListener calls
// the listener from the main looper; getResult(Class) throws the failure when it is of that class.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception failure;

    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public <X extends Throwable> T getResult(Class<X> failureClass) throws X {
        if (failure == null) return result;
        if (failureClass.isInstance(failure)) throw failureClass.cast(failure);
        // Other failures come wrapped in IllegalStateException here, where the real Task throws
        // RuntimeExecutionException.
        throw new IllegalStateException(failure);
    }
}
