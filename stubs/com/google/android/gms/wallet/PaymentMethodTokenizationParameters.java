// Stand-in for the Google Pay PaymentMethodTokenizationParameters; newBuilder() gives its builder:
// setPaymentMethodTokenizationType(int) the tokenization type, addParameter(name, value) a parameter.
package com.google.android.gms.wallet;

import java.util.HashMap;
import java.util.Map;

public class PaymentMethodTokenizationParameters {
    public int tokenizationType;
    public final Map<String, String> parameters = new HashMap<String, String>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final PaymentMethodTokenizationParameters params = new PaymentMethodTokenizationParameters();

        public Builder setPaymentMethodTokenizationType(int type) { params.tokenizationType = type; return this; }
        public Builder addParameter(String name, String value) { params.parameters.put(name, value); return this; }
        public PaymentMethodTokenizationParameters build() { return params; }
    }
}
