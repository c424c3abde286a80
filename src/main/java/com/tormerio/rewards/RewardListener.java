package com.tormerio.rewards;

/**
 * Receives the result and the kind of each shown reward.
 */
public interface RewardListener {
    public void onRewardsResult(RewardResult result, RewardType type);
}
