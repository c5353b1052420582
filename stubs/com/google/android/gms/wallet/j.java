// Stand-in for the Google Pay PaymentDataRequest (short name j); j.a() is its builder. The three
// booleans a/b/c are the request's "required" switches; a(int) adds an allowed payment method;
// a(q), a(d) and a(l) set the transaction, card requirements and tokenization.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public class j {
    public final boolean[] required = new boolean[3];
    public final List<Integer> paymentMethods = new ArrayList<Integer>();
    public q transactionInfo;
    public d cardRequirements;
    public l tokenization;

    public static a a() {
        return new a();
    }

    public static class a {
        private final j request = new j();

        public a a(boolean on) { request.required[0] = on; return this; }
        public a b(boolean on) { request.required[1] = on; return this; }
        public a c(boolean on) { request.required[2] = on; return this; }
        public a a(int paymentMethod) { request.paymentMethods.add(paymentMethod); return this; }
        public a a(q transactionInfo) { request.transactionInfo = transactionInfo; return this; }
        public a a(d cardRequirements) { request.cardRequirements = cardRequirements; return this; }
        public a a(l tokenization) { request.tokenization = tokenization; return this; }
        public j a() { return request; }
    }
}
