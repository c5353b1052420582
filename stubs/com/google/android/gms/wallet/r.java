// Stand-in for the Google Pay Wallet entry (short name r): a(activity, options) gives a payments
// client; r.a is WalletOptions, built by r.a.a_2 (a(int) sets the environment).
// Google Pay is not ready and pays nothing unless a test calls setReadyToPay / setPaymentToken.
package com.google.android.gms.wallet;

import android.app.Activity;

public class r {
    static boolean readyToPay;
    static String paymentToken;

    public static void setReadyToPay(boolean ready) {
        readyToPay = ready;
    }

    /** The token the next payment sheet hands back; null (the default) means no payment. */
    public static void setPaymentToken(String token) {
        paymentToken = token;
    }

    public static n a(Activity activity, a options) {
        return new n(options);
    }

    public static class a {
        public final int environment;

        a(int environment) {
            this.environment = environment;
        }

        public static class a_2 {
            private int environment;

            public a_2 a(int environment) {
                this.environment = environment;
                return this;
            }

            public r.a a() {
                return new r.a(environment);
            }
        }
    }
}
