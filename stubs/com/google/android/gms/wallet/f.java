// Stand-in for the Google Pay IsReadyToPayRequest (short name f); f.a() is its builder, whose
// a(int) adds an allowed payment method.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public class f {
    public final List<Integer> paymentMethods = new ArrayList<Integer>();

    public static a a() {
        return new a();
    }

    public static class a {
        private final f request = new f();

        public a a(int paymentMethod) {
            request.paymentMethods.add(paymentMethod);
            return this;
        }

        public f a() {
            return request;
        }
    }
}
