// Stand-in for the Google Pay IsReadyToPayRequest; newBuilder() gives its builder, whose
// addAllowedPaymentMethod(int) adds an allowed payment method.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public class IsReadyToPayRequest {
    public final List<Integer> paymentMethods = new ArrayList<Integer>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final IsReadyToPayRequest request = new IsReadyToPayRequest();

        public Builder addAllowedPaymentMethod(int paymentMethod) {
            request.paymentMethods.add(paymentMethod);
            return this;
        }

        public IsReadyToPayRequest build() {
            return request;
        }
    }
}
