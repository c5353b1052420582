// Stand-in for the Google Pay CardRequirements (short name d); d.a() is its builder, whose
// a(networks) sets the allowed card networks.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class d {
    public final List<Integer> cardNetworks = new ArrayList<Integer>();

    public static a a() {
        return new a();
    }

    public static class a {
        private final d requirements = new d();

        public a a(Collection<Integer> networks) {
            requirements.cardNetworks.addAll(networks);
            return this;
        }

        public d a() {
            return requirements;
        }
    }
}
