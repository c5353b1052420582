// Stand-in for the Google Pay CardRequirements; newBuilder() gives its builder, whose
// addAllowedCardNetworks(networks) sets the allowed card networks.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CardRequirements {
    public final List<Integer> cardNetworks = new ArrayList<Integer>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final CardRequirements requirements = new CardRequirements();

        public Builder addAllowedCardNetworks(Collection<Integer> networks) {
            requirements.cardNetworks.addAll(networks);
            return this;
        }

        public CardRequirements build() {
            return requirements;
        }
    }
}
