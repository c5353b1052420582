// Stand-in for the Google Pay PaymentsClient (short name n): a(f) is isReadyToPay, a(j) is
// loadPaymentData. Both answer from the switches on r.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class n {
    public final r.a options;

    n(r.a options) {
        this.options = options;
    }

    public Task<Boolean> a(f request) {
        return new Task<Boolean>(r.readyToPay, null);
    }

    public Task<i> a(j request) {
        if (r.readyToPay && r.paymentToken != null) return new Task<i>(new i(r.paymentToken), null);
        return new Task<i>(null, new ApiException("Google Pay gave no payment"));
    }
}
