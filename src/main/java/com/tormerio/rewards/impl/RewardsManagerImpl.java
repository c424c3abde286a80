package com.tormerio.rewards.impl;

import com.tormerio.rewards.RewardsManager;

public class RewardsManagerImpl {
    /**
     * The implementation is the d.rewards singleton, because RewardRequest.finish() and play() go
     * through that same instance.
     */
    public static RewardsManager getInstance() {
        return com.tormerio.d.rewards.RewardsManager.getSharedInstance();
    }
}
