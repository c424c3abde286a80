package com.ralbetia;

/**
 * Receives reward notifications from the reward thread once it is set.
 */
public interface Ralbetia$RewardListener {
	/**
	 * Callback method for reward notifications.
	 *
	 * @param rewardStr	String containing reward information
	 * @param rewardIndex	reward index
	 */
	public void onFinished(String rewardStr, int rewardIndex);
}
