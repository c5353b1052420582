// Stand-in for the Google Pay TransactionInfo; newBuilder() gives its builder:
// setTotalPriceStatus(int), setTotalPrice(String), setCurrencyCode(String).
package com.google.android.gms.wallet;

public class TransactionInfo {
    public int priceStatus;
    public String totalPrice;
    public String currencyCode;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final TransactionInfo info = new TransactionInfo();

        public Builder setTotalPriceStatus(int priceStatus) { info.priceStatus = priceStatus; return this; }
        public Builder setTotalPrice(String totalPrice) { info.totalPrice = totalPrice; return this; }
        public Builder setCurrencyCode(String currencyCode) { info.currencyCode = currencyCode; return this; }
        /**
         * This checks nothing; the SDK build() throws if the currency code or price status is
         * unset.
         */
        public TransactionInfo build() { return info; }
    }
}
