package com.tormerio.rewards;

import java.util.HashMap;

/**
 * Names the two reward formats with display names; a static map from display name to constant is
 * filled once when the enum loads.
 */
public enum RewardType {
    OFFER_WALL("OfferWall"),
    VIDEO("Video");

    private static final HashMap<String, RewardType> typeByName = new HashMap<>();
    private String name;


    static {
        for (RewardType type: RewardType.values()) {
            typeByName.put(type.getName(), type);
        }
    }

    RewardType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
