/*
 * Stand-in: the SponsorPay vendor of the rewards chain, whose SDK can't be had here. It has no offer wall and no
 * video, so every request passes on to the next vendor at once.
 */
package com.tormerio.ads.vendor;

import android.app.Activity;

import com.tormerio.d.rewards.RewardRequest;
import com.tormerio.rewards.RewardListener;
import com.tormerio.rewards.RewardProvider;
import com.tormerio.rewards.RewardType;

public class SponsorPayRequest extends RewardRequest {
    public static void initialize(String userId) {
    }

    public SponsorPayRequest(String placement, Activity activity, RewardListener listener, RewardType rewardType) {
        super(placement, activity, listener, rewardType);
    }

    @Override
    protected void startOfferWall() {
        play();
    }

    @Override
    protected void startVideo() {
        play();
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected RewardProvider getVendorType() {
        return RewardProvider.SPONSORPAY;
    }
}
