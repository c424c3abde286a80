package com.tormerio.rewards;

import java.util.HashMap;

/**
 * Lists reward sources, each with a display name, and maps display names back to constants.
 */
public enum RewardProvider {
    UNKNOWN("Unknown"),
    SUPER_SONIC("Supersonic"),
    FLURRY("Flurry"),
    TAPJOY("Tapjoy"),
    TRIALPAY("Trialpay"),
    SPONSORPAY("Sponsorpay"),
    RALBETIA("Ralbetia");

    private static final HashMap<String, RewardProvider> providersByName = new HashMap<>();
    private String name;

    static {
        for (RewardProvider provider: RewardProvider.values()) {
            providersByName.put(provider.getName(), provider);
        }
    }

    RewardProvider(String name) {
        this.name = name;
    }

    /**
     * Lookup is exact and case-sensitive; an unknown or null name returns null.
     */
    public static RewardProvider fromName(String name) {
        return providersByName.get(name);
    }

    public String getName() {
        return name;
    }
}
