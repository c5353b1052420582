// Stand-in for the Google Pay Wallet entry: getPaymentsClient(activity, options) gives a payments
// client; WalletOptions is built by WalletOptions.Builder (setEnvironment(int)).
// Google Pay is not ready and pays nothing unless a test calls setReadyToPay / setPaymentToken.
package com.google.android.gms.wallet;

import android.app.Activity;

public class Wallet {
    static boolean readyToPay;
    static String paymentToken;

    public static void setReadyToPay(boolean ready) {
        readyToPay = ready;
    }

    /** The token the next payment sheet hands back; null (the default) means no payment. */
    public static void setPaymentToken(String token) {
        paymentToken = token;
    }

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        // The activity is unused here, and every client answers from the same static switches
        // rather than the device's Google Pay state.
        return new PaymentsClient(options);
    }

    public static class WalletOptions {
        public final int environment;

        WalletOptions(int environment) {
            this.environment = environment;
        }

        public static class Builder {
            private int environment;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }
}
