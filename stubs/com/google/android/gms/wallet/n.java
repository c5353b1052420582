// Stand-in for the Google Pay PaymentsClient (short name n): a(f) is isReadyToPay, a(j) is
// loadPaymentData. Both answer from the switches on r.
package com.google.android.gms.wallet;

import com.google.android.gms.h.g;

public class n {
    public final r.a options;

    n(r.a options) {
        this.options = options;
    }

    public g<Boolean> a(f request) {
        return new g<Boolean>(r.readyToPay, null);
    }

    public g<i> a(j request) {
        if (r.readyToPay && r.paymentToken != null) return new g<i>(new i(r.paymentToken), null);
        return new g<i>(null, new com.google.android.gms.common.api.b("Google Pay gave no payment"));
    }
}
