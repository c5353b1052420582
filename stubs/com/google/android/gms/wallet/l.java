// Stand-in for the Google Pay PaymentMethodTokenizationParameters (short name l); l.a() is its
// builder: a(int) tokenization type, a(name, value) a parameter.
package com.google.android.gms.wallet;

import java.util.HashMap;
import java.util.Map;

public class l {
    public int tokenizationType;
    public final Map<String, String> parameters = new HashMap<String, String>();

    public static a a() {
        return new a();
    }

    public static class a {
        private final l params = new l();

        public a a(int type) { params.tokenizationType = type; return this; }
        public a a(String name, String value) { params.parameters.put(name, value); return this; }
        public l a() { return params; }
    }
}
