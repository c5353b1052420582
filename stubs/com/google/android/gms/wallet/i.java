// Stand-in for the Google Pay PaymentData (short name i): b(intent) reads it from the result
// intent; a() is the payment method token, whose a() is the token text.
package com.google.android.gms.wallet;

import android.content.Intent;

public class i {
    static final String EXTRA = "com.google.android.gms.wallet.PaymentData";

    private final a token;

    i(String token) {
        this.token = new a(token);
    }

    public static i b(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA);
        return token == null ? null : new i(token);
    }

    public a a() {
        return token;
    }

    public static class a {
        private final String token;

        a(String token) {
            this.token = token;
        }

        public String a() {
            return token;
        }
    }
}
