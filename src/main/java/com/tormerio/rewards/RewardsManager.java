package com.tormerio.rewards;

import android.app.Activity;

import com.tormerio.rewards.impl.RewardsManagerImpl;

/**
 * Abstract entry point for showing offer walls and videos; each show call takes a RewardListener
 * whose callback carries a RewardResult and RewardType.
 */
public abstract class RewardsManager {
    public abstract void initialize(String param);
    public static RewardsManager getInstance() {
        return RewardsManagerImpl.getInstance();
    }

    public abstract boolean showOfferWall(Activity activity, RewardListener listener);

    public abstract boolean showVideo(Activity activity, RewardListener listener);
}
