/*
 * Lazily created singleton that runs at most one reward request at a time. showVideo and
 * showOfferWall go through startRequest, which takes an ordered vendor list from VendorManager and
 * starts the first vendor with tryNextVendor. A request that gives up calls tryNextVendor again to
 * move along the same list, tracked by vendorIndex. For video, an overall timeout is posted on the
 * main looper, separate from each request's own timeout. reset clears both currentRequest and that
 * timeout. Config events reload the vendors, and session starts restore base CPMs.
 */
package com.tormerio.d.rewards;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.notification.EventCenter;
import com.tormerio.commons.notification.EventReceiver;
import com.tormerio.sync.EventData;
import com.tormerio.sync.Logger;
import com.tormerio.rewards.RewardListener;
import com.tormerio.rewards.RewardResult;
import com.tormerio.rewards.RewardType;
import com.tormerio.ads.vendor.RalbetiaAdapter;
import com.tormerio.ads.vendor.FlurryAdapter;
import com.tormerio.ads.vendor.SponsorPayRequest;
import com.tormerio.ads.vendor.SupersonicAdapter;
import com.tormerio.ads.vendor.TapjoyAdapter;
import com.tormerio.ads.vendor.TrialpayAdapter;

import java.util.List;

public class RewardsManager extends com.tormerio.rewards.RewardsManager {
    /**
     * Stands in for a null listener, so the result callbacks below need no null checks.
     */
    private static final RewardListener EMPTY_LISTENER = new RewardListener() {
        @Override
        public void onRewardsResult(RewardResult resultCode, RewardType adType) {
        }
    };

    private String appId;
    private List vendors;
    private int vendorIndex;
    RewardRequest currentRequest;
    private static RewardsManager instance = null;

    /**
     * Loads the vendor config up front and registers for config and session events. The listener
     * fields are already set here, because field initializers run before the constructor body.
     */
    private RewardsManager() {
        VendorManager.getInstance().reload();
        EventCenter.addObserver("hs.commons.config.CONFIG_CHANGED", configListener);
        EventCenter.addObserver("hs.app.session.SESSION_START", sessionListener);
    }

    private EventReceiver sessionListener = new EventReceiver() {
        @Override
        public void onReceive(String eventName, EventData data) {
            // A session start cancels any pending overall timeout and returns every vendor's CPM
            // to its configured base.
            if ("hs.app.session.SESSION_START".equals(eventName)) {
                cancelTimeout();
                VendorManager.getInstance().resetCpm();
            }
        }
    };

    private EventReceiver configListener = new EventReceiver() {
        @Override
        public void onReceive(String eventName, EventData data) {
            // Any event delivered here rebuilds the vendor groups, which discards CPM changes and
            // sequence positions.
            cancelTimeout();
            VendorManager.getInstance().reload();
        }
    };

    /**
     * Overall video timeout: it fails the current request and forgets it. onLoadFailed ends in
     * finish, which calls reset, so currentRequest is already null when the next line runs.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.info("total timeout...");
            if (currentRequest != null) {
                currentRequest.onLoadFailed();
                currentRequest = null;
            }
        }
    };

    private Handler handler = new Handler(Looper.getMainLooper());

    public static RewardsManager getSharedInstance() {
        if (instance == null) {
            instance = new RewardsManager();
        }

        return instance;
    }

    private boolean startRequest(Activity context, RewardListener listener, RewardType adType) {
        Logger.debug("context = " + context + ", listener = " + listener + "adType = " + adType);
        boolean bStarted = false;
        if (listener == null) {
            Logger.debug("listener is null, use default listener");
            listener = EMPTY_LISTENER;
        }
        // A request already in flight rejects the new call and is left untouched.
        if (currentRequest != null) {
            listener.onRewardsResult(RewardResult.ERROR_ALREADY_EXISTS, adType);
            Logger.debug("ERROR_ALREADY_EXISTS");
        } else {
            // A fresh order is built on each call: shuffled, rotated or sorted by current CPM,
            // depending on the group's mode. It is empty when no group exists for the type.
            vendors = VendorManager.getInstance().getVendorOrder(adType);
            Logger.debug("venderList size =" + vendors.size());
            if (vendors.isEmpty()) {
                listener.onRewardsResult(RewardResult.ERROR_NO_VENDER, adType);
                Logger.debug("ERROR_NO_VENDER");
            } else {
                // Restarts the walk at the front of the new list.
                vendorIndex = 0;
                if (adType == RewardType.VIDEO) {
                    // Overall video timeout from LibRewards VIDEO TimeOutAll, 40 seconds by
                    // default.
                    handler.postDelayed(timeoutTask, VendorManager.getInstance().getTimeoutMillis());
                }
                if (tryNextVendor(context, listener, adType)) {
                    bStarted = true;
                } else {
                    // Even when the first attempt fails, the listener gets ERROR_NO_VENDER, the
                    // state is reset and the method still returns true.
                    listener.onRewardsResult(RewardResult.ERROR_NO_VENDER, adType);
                    reset();
                    Logger.debug("ERROR_NO_VENDER");
                    bStarted = true;
                }
            }
        }
        // False only when the listener was sent ERROR_ALREADY_EXISTS, or ERROR_NO_VENDER for an
        // empty list.
        return bStarted;
    }

    final void cancelTimeout() {
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    @Override
    public void initialize(String appId) {
        // Keeps the id that is passed to every vendor request created later, and hands it to two
        // vendor classes at once.
        this.appId = appId;
        SponsorPayRequest.initialize(appId);
        RalbetiaAdapter.initialize(appId);
    }

    @Override
    public boolean showOfferWall(Activity activity, RewardListener listener) {
        return startRequest(activity, listener, RewardType.OFFER_WALL);
    }

    public boolean tryNextVendor(Activity context, RewardListener listener, RewardType adType) {
        boolean status;

        // Being past the end of the list means every vendor has been tried.
        if (vendorIndex >= vendors.size()) {
            status = false;
            Logger.debug("no more video vender.");
        } else {
            Vendor vendor = (Vendor) vendors.get(vendorIndex);
            // The index moves forward before the request starts, so the next call picks the
            // following vendor.
            vendorIndex++;
            switch (vendor.getType()) {
                case SPONSORPAY: {
                    currentRequest = new SponsorPayRequest(appId, context, listener, adType);
                    break;
                }
                case TAPJOY: {
                    currentRequest = new TapjoyAdapter(appId, context, listener, adType);
                    break;
                }
                case SUPER_SONIC: {
                    currentRequest = new SupersonicAdapter(appId, context, listener, adType);
                    break;
                }
                case TRIALPAY: {
                    currentRequest = new TrialpayAdapter(appId, context, listener, adType);
                    break;
                }
                case FLURRY: {
                    currentRequest = new FlurryAdapter(appId, context, listener, adType);
                    break;
                }
                case RALBETIA: {
                    currentRequest = new RalbetiaAdapter(appId, context, listener, adType);
                    break;
                }
                default: {
                    // An unknown provider stops the walk here without trying later vendors, even
                    // though vendorIndex has already moved past it.
                    Logger.error("Error: Unknown Vender Type!");
                    return false;
                }
            }

            status = true;
            // The new request replaces currentRequest before it starts. Afterwards, depending on
            // the group's mode, the tried vendor's CPM is lowered and the others are raised, or
            // the sequence start moves forward.
            currentRequest.start();
            VendorManager.getInstance().updateCpm(adType, vendor.getType());
        }
        return status;
    }

    @Override
    public boolean showVideo(Activity activity, RewardListener listener) {
        return startRequest(activity, listener, RewardType.VIDEO);
    }

    public void reset() {
        // Called from RewardRequest.finish, so each finished request frees the manager for the
        // next startRequest.
        currentRequest = null;
        cancelTimeout();
    }

    public void stopTimeout() {
        // Called when the user cancels the progress dialog.
        cancelTimeout();
    }
}
