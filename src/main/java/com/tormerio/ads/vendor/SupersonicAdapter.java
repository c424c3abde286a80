/*
 * Serves reward requests through the LanraNia publisher agent, using the ApplicationKey from the
 * Supersonic entry in the LibRewards config. The offer wall is shown directly and reported as
 * successful after a delay. The video path restarts and resumes the agent, shows progress and
 * initializes BrandConnect with a listener. That listener's callbacks report the request and
 * either show the ad or fall back to play(). The agent is released after no offers, after an init
 * failure, or after init succeeds for a request that was not cancelled. onCancel detaches that
 * listener so late callbacks are dropped.
 */
package com.tormerio.ads.vendor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.d.rewards.RewardRequest;
import com.tormerio.rewards.RewardListener;
import com.tormerio.rewards.RewardProvider;
import com.tormerio.rewards.RewardResult;
import com.tormerio.rewards.RewardType;
import com.tormerio.sync.Logger;
import com.tormerio.sync.MapReader;
import com.lanrania.sdk.android.BrandConnectParameters;
import com.lanrania.sdk.android.LanraNiaPublisherAgent;
import com.lanrania.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupersonicAdapter extends RewardRequest  {
    private String applicationKey;

    /**
     * Field initializers run after the super constructor, so the activity passed here is already
     * set by RewardRequest.
     */
    LanraNiaPublisherAgent agent = LanraNiaPublisherAgent.getInstance(activity);

    /**
     * Kept so onCancel can clear it. initializeBrandConnect hands this same listener to the agent.
     */
    OnBrandConnectStateChangedListener brandConnectListener;

    /**
     * Pauses the agent, stops it when an activity is given, then releases it. The parameter
     * shadows the activity field, and each caller passes that field.
     */
    private void releaseAgent(Context activity) {
        Logger.debug("activity=" + activity);
        agent.applictionPaused();
        if (activity != null) {
            agent.applictionStopped(activity);
        }
        agent.release();
    }

    private void loadApplicationKey(RewardType rewardType) {
        // Any type other than VIDEO reads the OFFER_WALL list. A missing list or entry leaves
        // applicationKey null, and then both start methods fall back to play().
        String placementKey = rewardType == RewardType.VIDEO ? RewardType.VIDEO.getName() : RewardType.OFFER_WALL.getName();
        List<HashMap<String, String>> vendorConfigs = ConfigReader.getList("LibRewards", placementKey, "VendorList");
        if (vendorConfigs != null) {
            for (HashMap vendorConfigItem : vendorConfigs) {
                if (MapReader.getString(vendorConfigItem, "Vendor").equals(RewardProvider.SUPER_SONIC.getName())) {
                    applicationKey = MapReader.getString(vendorConfigItem, "ApplicationKey");
                    break;
                }
            }
        }
    }

    public SupersonicAdapter(String requestKey, Activity parentActivity, RewardListener listener, RewardType rewardType) {
        super(requestKey, parentActivity, listener, rewardType);
        loadApplicationKey(rewardType);
    }


    @Override
    protected void startOfferWall() {
        Logger.debug("showOfferWall ");

        if (applicationKey == null || placement == null) {
            Logger.error("keyOfferWall or mId is null: (" + (applicationKey == null) + ":" + (placement == null) + ")");
            play();
            return;
        }

        agent.showOfferWall(activity, applicationKey, placement);
        // The offer wall gives no open callback, so success is reported after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportResult("Showed", "Succ");
                setResult(RewardResult.RESULT_SUCCESS);

            }
        }, 1000);
    }


    @Override
    protected void startVideo() {
        Logger.debug("showVideo");

        if (applicationKey == null || placement == null) {
            Logger.error("keyVideo or mId is null: (" + (applicationKey == null) + ":" + (placement == null) + ")");
            play();
            return;
        }

        // Brings the agent back to running, since releaseAgent pauses and stops it at the end of
        // each attempt.
        agent.applicationRestarted(activity);
        agent.applictionResumed();

        showProgress(activity);

        brandConnectListener = new OnBrandConnectStateChangedListener() {
            @Override
            public void noMoreOffers() {
                Logger.debug("noMoreOffers()");
                // Having no offers counts as a failed request. Progress and timeout are cleared
                // and the agent is released before play() takes over.
                dismissProgress();
                cancelTimeout();
                reportResult("Request", "NoOffer");
                releaseAgent(activity);
                play();
            }

            @Override
            public void onAdFinished(String eventName, int testEventCounter) {
                Logger.debug("onAdFinished(" + eventName + "," + testEventCounter + ")");
                // Sets success through setResult. It does not finish or release the agent.
                setResult(RewardResult.RESULT_SUCCESS);

            }

            @Override
            public void onInitFail(String description) {
                Logger.debug("onInitFail(" + description + ")");
                reportResult("Request", "Fail");
                dismissProgress();
                cancelTimeout();
                releaseAgent(activity);
                play();
            }

            @Override
            public void onInitSuccess(BrandConnectParameters br) {
                Logger.debug("onInitSuccess() ,BrandConnectParameters = " + br);

                dismissProgress();
                cancelTimeout();
                // After a cancellation this callback only clears progress and timeout. The agent
                // is not released and finish() is not called.
                if (!cancelled) {
                    reportResult("Request", "Succ");
                    // If activity is null by now, the ad is not shown and the attempt ends as a
                    // resource load failure. The agent is still released and finish() is still
                    // called.
                    if (activity != null) {
                        agent.showBrandConnect(activity);
                        result = RewardResult.RESULT_SUCCESS;
                        reportResult("Showed", "Succ");
                    } else {
                        Logger.warn("parent activity is destroyed!!!");
                        result = RewardResult.RESULT_RESOURCE_LOAD_FAIL;
                    }
                    releaseAgent(activity);
                    finish();
                }
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        params.put("maxvideolength", "10");
        agent.setIsRefreshInterval(true);
        // Each startVideo calls initializeBrandConnect again on the agent, so the agent is told to
        // accept repeated init calls.
        agent.setAllowMultiInitCalls(true);
        agent.initializeBrandConnect(activity, applicationKey, placement, brandConnectListener, params);
    }

    @Override
    protected void onCancel() {
        // With the listener detached from the agent, init or offer callbacks that arrive later
        // cannot act on the cancelled request.
        agent.setmOnBrandConnectStateChangedListener(null);
        brandConnectListener = null;
    }

    @Override
    protected RewardProvider getVendorType() {
        return RewardProvider.SUPER_SONIC;
    }
}
