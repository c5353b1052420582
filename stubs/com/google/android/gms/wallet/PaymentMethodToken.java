// Stand-in for the Google Pay PaymentMethodToken: getToken() is the token text.
package com.google.android.gms.wallet;

public class PaymentMethodToken {
    private final String token;

    PaymentMethodToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
