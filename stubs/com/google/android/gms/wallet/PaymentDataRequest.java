// Stand-in for the Google Pay PaymentDataRequest; newBuilder() gives its builder. The three
// booleans a/b/c are the request's "required" switches (kept under their short names);
// addAllowedPaymentMethod(int) adds an allowed payment method; setTransactionInfo,
// setCardRequirements and setPaymentMethodTokenizationParameters set the rest.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public class PaymentDataRequest {
    public final boolean[] required = new boolean[3];
    public final List<Integer> paymentMethods = new ArrayList<Integer>();
    public TransactionInfo transactionInfo;
    public CardRequirements cardRequirements;
    public PaymentMethodTokenizationParameters tokenization;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final PaymentDataRequest request = new PaymentDataRequest();

        public Builder a(boolean on) { request.required[0] = on; return this; }
        public Builder b(boolean on) { request.required[1] = on; return this; }
        public Builder c(boolean on) { request.required[2] = on; return this; }
        public Builder addAllowedPaymentMethod(int paymentMethod) { request.paymentMethods.add(paymentMethod); return this; }
        public Builder setTransactionInfo(TransactionInfo transactionInfo) { request.transactionInfo = transactionInfo; return this; }
        public Builder setCardRequirements(CardRequirements cardRequirements) { request.cardRequirements = cardRequirements; return this; }
        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters tokenization) { request.tokenization = tokenization; return this; }
        public PaymentDataRequest build() { return request; }
    }
}
