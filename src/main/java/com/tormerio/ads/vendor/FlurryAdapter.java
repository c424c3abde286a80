/*
 * Serves a reward request through the Flurry ads SDK as a full-screen ad. The constructor and each
 * start method look up the Flurry entry in the LibRewards vendor list to get the ad space name.
 * clearReferences then registers the user id, makes this object the ad listener and fetches the ad
 * into a new FrameLayout while a progress indicator shows. The listener callbacks decide the
 * outcome: a received ad is displayed unless the request was cancelled, a failed fetch falls back
 * to play(), and an opened ad marks success and finishes. scheduleTimeout removes the ad and
 * detaches the listener on cancel or close.
 */
package com.tormerio.ads.vendor;

import android.app.Activity;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.d.rewards.RewardRequest;
import com.tormerio.rewards.RewardListener;
import com.tormerio.rewards.RewardProvider;
import com.tormerio.rewards.RewardResult;
import com.tormerio.rewards.RewardType;
import com.tormerio.sync.Logger;
import com.tormerio.sync.MapReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAdapter extends RewardRequest implements FlurryAdListener {
    /**
     * Comes from the AdSpaceName of the Flurry entry. It stays null if no entry matches, and
     * clearReferences then logs an error and falls back to play().
     */
    private String adSpaceName;
    /**
     * A new container is made in clearReferences before each fetch. fetchAd, displayAd and
     * removeAd are all given this field, so they work on one ad view.
     */
    private FrameLayout adContainer;

    public FlurryAdapter(String requestKey, Activity parentActivity, RewardListener listener, RewardType rewardType) {
        super(requestKey, parentActivity, listener, rewardType);
        // The constructor reads the VIDEO vendor list whatever rewardType is. startOfferWall reads
        // the OFFER_WALL list again before fetching. The first entry whose Vendor equals Flurry's
        // provider name wins, and later matches are ignored.
        List<HashMap<String, String>> vendorConfigs = ConfigReader.getList("LibRewards", RewardType.VIDEO.getName(), "VendorList");
        for (HashMap vendorConfigItem : vendorConfigs) {
            if (MapReader.getString(vendorConfigItem, "Vendor").equals(RewardProvider.FLURRY.getName())) {
                adSpaceName = MapReader.getString(vendorConfigItem, "AdSpaceName");
                break;
            }
        }
    }

    private void scheduleTimeout() {
        // Undoes the fetch made in clearReferences. It drops the ad held in adContainer and
        // detaches this listener, so later Flurry callbacks no longer reach this request.
        FlurryAds.removeAd(activity, adSpaceName, adContainer);
        FlurryAds.setAdListener(null);
    }


    private void clearReferences() {
        // placement is the user id given to the agent and the cookies below. Without it, or
        // without an ad space, nothing is fetched and play() takes over.
        if (adSpaceName == null || placement == null) {
            Logger.error("videoSpaceName or mId is null: (" + (adSpaceName == null) + ":" + (placement == null) + ")");
            play();
            return;
        }

        FlurryAgent.setUserId(placement);

        Map<String, String> adParams = new HashMap<String, String>();
        // The same id is sent both through FlurryAgent and as the user_id cookie.
        adParams.put("user_id", placement);
        FlurryAds.setUserCookies(adParams);

        adContainer = new FrameLayout(activity);

        // The listener is set before fetchAd so that spaceDidReceiveAd or spaceDidFailToReceiveAd
        // reaches this object.
        FlurryAds.setAdListener(this);
        FlurryAds.fetchAd(activity, adSpaceName, adContainer, FlurryAdSize.FULLSCREEN);
        showProgress(activity);
    }

    @Override
    protected void startOfferWall() {
        Logger.debug("flurry showOfferWall");
        List<HashMap<String, String>> vendorConfigs = ConfigReader.getList("LibRewards", RewardType.OFFER_WALL.getName(), "VendorList");
        for (HashMap vendorConfigItem : vendorConfigs) {
            if (MapReader.getString(vendorConfigItem, "Vendor").equals(RewardProvider.FLURRY.getName())) {
                adSpaceName = MapReader.getString(vendorConfigItem, "AdSpaceName");
                break;
            }
        }
        clearReferences();
    }


    @Override
    protected void startVideo() {
        Logger.debug(" flurry showVideo");
        List<HashMap<String, String>> vendorConfigs = ConfigReader.getList("LibRewards", RewardType.VIDEO.getName(), "VendorList");
        for (HashMap vendorConfigItem : vendorConfigs) {
            if (MapReader.getString(vendorConfigItem, "Vendor").equals(RewardProvider.FLURRY.getName())) {
                adSpaceName = MapReader.getString(vendorConfigItem, "AdSpaceName");
                break;
            }
        }
        clearReferences();
    }

    @Override
    protected void onCancel() {
        scheduleTimeout();
    }

    @Override
    protected RewardProvider getVendorType() {
        return RewardProvider.FLURRY;
    }


    @Override
    public void onAdClicked(String s) {
        Logger.debug("onAdClicked:" + s);
    }

    @Override
    public void onAdClosed(String s) {
        Logger.debug("onAdClosed:" + s);
        scheduleTimeout();
    }

    @Override
    public void onAdOpened(String s) {
        Logger.debug("onAdOpened:" + s);
        // Opening the ad counts as success, and the request finishes here without waiting for the
        // video to end, which is why onVideoCompleted only logs.
        result = RewardResult.RESULT_SUCCESS;
        finish();
    }

    @Override
    public void onApplicationExit(String s) {
        Logger.debug("onApplicationExit:" + s);
    }

    @Override
    public void onRenderFailed(String s) {
        Logger.debug("onRenderFailed:" + s);
        reportResult("Showed", "Fail");
        setResult(RewardResult.RESULT_RESOURCE_LOAD_FAIL);
    }

    @Override
    public void onRendered(String s) {
        Logger.debug("onRendered:" + s);
        reportResult("Showed", "Succ");
    }

    @Override
    public void onVideoCompleted(String s) {
        Logger.debug("onVideoCompleted:" + s);
    }

    @Override
    public boolean shouldDisplayAd(String s, FlurryAdType flurryAdType) {
        Logger.debug("shouldDisplayAd:" + s + ":" + flurryAdType);
        // Lets Flurry show the ad unless the request was cancelled in the meantime.
        return !cancelled;
    }

    @Override
    public void spaceDidFailToReceiveAd(String s) {
        Logger.debug("spaceDidFailToReceiveAd:" + s);
        reportResult("Request", "Fail");
        // Stops the timeout and the progress indicator before handing over to play().
        cancelTimeout();
        dismissProgress();
        play();
    }

    @Override
    public void spaceDidReceiveAd(String s) {
        Logger.debug("spaceDidReceiveAd" + s);
        if (!cancelled) {
            cancelTimeout();
            dismissProgress();
            // The result is preset to user cancel when the ad is displayed. onAdOpened overwrites
            // it with success if the ad actually opens.
            result = RewardResult.RESULT_USER_CANCEL;
            FlurryAds.displayAd(activity, adSpaceName, adContainer);
            reportResult("Request", "Succ");
        }
    }
}
