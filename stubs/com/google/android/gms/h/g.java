// Stand-in for the Play services Task (short name h.g): a finished result or failure.
// a(listener) is addOnCompleteListener (called from the main looper); a(Class) is getResult,
// throwing the failure when it is of that class.
package com.google.android.gms.h;

import android.os.Handler;
import android.os.Looper;

public class g<T> {
    private final T result;
    private final Exception failure;

    public g(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public g<T> a(final c<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(this));
        return this;
    }

    public <X extends Throwable> T a(Class<X> failureClass) throws X {
        if (failure == null) return result;
        if (failureClass.isInstance(failure)) throw failureClass.cast(failure);
        throw new IllegalStateException(failure);
    }
}
