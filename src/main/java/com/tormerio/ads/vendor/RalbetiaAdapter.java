/*
 * Serves reward requests through the Ralbetia SDK, keeping the placement id and client security
 * key in static fields that every instance shares. initialize loads those values from the
 * LibRewards config, trying the offer-wall entry first and the video entry second, and registers
 * the app for the given user. Until both values are loaded, both start methods log an error and
 * fall back to play(). Each instance installs a reward listener bound to itself when it is
 * constructed. startOfferWall shows the offer wall and starts a timeout thread, while startVideo
 * shows an interstitial behind a progress indicator.
 */
package com.tormerio.ads.vendor;

import android.app.Activity;
import android.view.View;

import com.ralbetia.Ralbetia;
import com.tormerio.app.activity.ActivityTracker;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.d.rewards.RewardRequest;
import com.tormerio.rewards.RewardListener;
import com.tormerio.rewards.RewardProvider;
import com.tormerio.rewards.RewardType;
import com.tormerio.sync.Logger;
import com.tormerio.sync.MapReader;

import java.util.HashMap;
import java.util.List;

public class RalbetiaAdapter extends RewardRequest {

    /**
     * These are static so that values loaded once by initialize are seen by every adapter instance
     * and by fetchInterstitial.
     */
    private static String placementId;
    private static String clientSecurityKey;

    private static void loadVendorConfig(RewardType rewardType) {
        // Any type other than VIDEO reads the OFFER_WALL list.
        String placementKey = rewardType == RewardType.VIDEO ? RewardType.VIDEO.getName() : RewardType.OFFER_WALL.getName();
        List<HashMap<String, String>> vendorConfigs = ConfigReader.getList("LibRewards", placementKey, "VendorList");
        // A missing list leaves both fields as they were. This lets the VIDEO lookup in initialize
        // fill in what the offer-wall lookup did not find.
        if (vendorConfigs != null) {
            for (HashMap vendorConfigItem : vendorConfigs) {
                if (MapReader.getString(vendorConfigItem, "Vendor").equals(RewardProvider.RALBETIA.getName())) {
                    placementId = MapReader.getString(vendorConfigItem, "PlacementID");
                    clientSecurityKey = MapReader.getString(vendorConfigItem, "ClientSecurityKey");
                    break;
                }
            }
        }
    }


    public static void initialize(String userId) {
        loadVendorConfig(RewardType.OFFER_WALL);
        // Fall back to the video configuration when the offer wall has no complete Ralbetia entry
        if (placementId == null || clientSecurityKey == null) {
            loadVendorConfig(RewardType.VIDEO);
        }
        // Registration also needs a non-null user id. Otherwise it is skipped and only an error is
        // logged.
        if (placementId != null && clientSecurityKey != null && userId != null) {
            Ralbetia.registerApp(ActivityTracker.getCurrent(), clientSecurityKey, userId, new RalbetiaRegisterCallback());
        } else {
            Logger.error("securityToken or appId is null");
        }
    }

    static void fetchInterstitial(View adContainer) {
        Logger.verbose("Fetching Interstitial ad.");
        Ralbetia.fetchInterstitialAd(placementId, new RalbetiaFetchListener());
    }

    private void scheduleTimeout() {
        // Called from the constructor, so each new adapter installs a reward listener bound to
        // itself.
        Ralbetia.setRewardListener(new RalbetiaRewardListener(this));
    }

    public RalbetiaAdapter(String requestKey, Activity parentActivity, RewardListener listener, RewardType rewardType) {
        super(requestKey, parentActivity, listener, rewardType);
        scheduleTimeout();
    }

    @Override
    protected void startOfferWall() {
        if (placementId == null || clientSecurityKey == null || placement == null) {
            Logger.error("clientSecurityKey or placementId is null: (" + (clientSecurityKey == null) + ", " + (placementId == null) + ", " + (placement == null) + ")");
            play();
        } else {
            Ralbetia.showAds(activity, placementId, new RalbetiaShowListener(this));
            // The timeout runnable runs on its own thread, which is started right after showAds is
            // called.
            new Thread(new RalbetiaTimeoutRunnable(this)).start();
        }
    }

    @Override
    protected void startVideo() {
        if (placementId != null && clientSecurityKey != null && placement != null) {
            showProgress(activity);
            Ralbetia.showInterstitialAd(activity, placementId, new RalbetiaInterstitialListener(this));
        } else {
            Logger.error("clientSecurityKey or placementId is null: (" + (clientSecurityKey == null) + ", " + (placementId == null) + ", " + (placement == null) + ")");
            play();
        }
    }

    @Override
    protected void onCancel() {
        // Cancelling only logs. Show calls already made are left running.
        Logger.error("user canceled or timed out");
    }

    @Override
    protected RewardProvider getVendorType() {
        return RewardProvider.RALBETIA;
    }
}
