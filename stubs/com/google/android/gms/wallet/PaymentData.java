// Stand-in for the Google Pay PaymentData: getFromIntent(intent) reads it from the result intent;
// getPaymentMethodToken() is the payment method token.
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData {
    static final String EXTRA = "com.google.android.gms.wallet.PaymentData";

    private final PaymentMethodToken token;

    PaymentData(String token) {
        this.token = new PaymentMethodToken(token);
    }

    public static PaymentData getFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA);
        return token == null ? null : new PaymentData(token);
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return token;
    }
}
