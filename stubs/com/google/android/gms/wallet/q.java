// Stand-in for the Google Pay TransactionInfo (short name q); q.a() is its builder:
// a(int) price status, a(String) total price, b(String) currency.
package com.google.android.gms.wallet;

public class q {
    public int priceStatus;
    public String totalPrice;
    public String currencyCode;

    public static a a() {
        return new a();
    }

    public static class a {
        private final q info = new q();

        public a a(int priceStatus) { info.priceStatus = priceStatus; return this; }
        public a a(String totalPrice) { info.totalPrice = totalPrice; return this; }
        public a b(String currencyCode) { info.currencyCode = currencyCode; return this; }
        public q a() { return info; }
    }
}
