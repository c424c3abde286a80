/*
 * Serves offer-wall reward requests through TrialpayManager, using the IntegrationCode and
 * Touchpoint of the TrialPay entry in the LibRewards offer-wall list. A single static forwarder is
 * added to the manager once. It relays events to whichever instance listener startOfferWall last
 * stored in activeListener. The instance listener marks success and finishes on open and on close.
 * startVideo and onCancel only log.
 */
package com.tormerio.ads.vendor;

import android.app.Activity;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.d.rewards.RewardRequest;
import com.tormerio.rewards.RewardListener;
import com.tormerio.rewards.RewardProvider;
import com.tormerio.rewards.RewardResult;
import com.tormerio.rewards.RewardType;
import com.tormerio.sync.Logger;
import com.tormerio.sync.MapReader;
import com.trialpay.android.base.TrialpayManager;

import java.util.HashMap;
import java.util.List;

public class TrialpayAdapter extends RewardRequest {

    /**
     * Both stay null when no TrialPay entry is found in the list, and startOfferWall then falls
     * back to play().
     */
    private String touchpoint = null;
    private String integrationCode = null;

    public TrialpayAdapter(String requestKey, Activity parentActivity, RewardListener listener, RewardType rewardType) {
        super(requestKey, parentActivity, listener, rewardType);
        List<HashMap<String, String>> vendorConfigs = ConfigReader.getList("LibRewards", RewardType.OFFER_WALL.getName(), "VendorList");
        for (HashMap vendorConfigItem : vendorConfigs) {
            if (MapReader.getString(vendorConfigItem, "Vendor").equals(RewardProvider.TRIALPAY.getName())) {
                integrationCode = MapReader.getString(vendorConfigItem, "IntegrationCode");
                touchpoint = MapReader.getString(vendorConfigItem, "Touchpoint");
                break;
            }
        }
    }

    private TrialpayManager trialpayManager;
    /**
     * Holds the eventListener of the adapter that most recently started an offer wall. Only
     * startOfferWall assigns it, so each new request replaces the previous one.
     */
    private static TrialpayManager.EventListener activeListener;
    /**
     * Static, so the forwarder is added once for the class, however many adapters are created.
     */
    private static boolean forwarderAdded = false;
    private static final TrialpayManager.EventListener forwarder = new TrialpayManager.EventListener() {
        @Override
        public void onOpen(String s) {
            // A null activeListener means no offer wall has been started yet, so the event is
            // dropped.
            if (activeListener != null) activeListener.onOpen(s);
        }

        @Override
        public void onClose(String s) {
            if (activeListener != null) activeListener.onClose(s);
        }

        @Override
        public void onBalanceUpdate(String s) {
            if (activeListener != null) activeListener.onBalanceUpdate(s);
        }
    };
    private TrialpayManager.EventListener eventListener = new TrialpayManager.EventListener() {
        @Override
        public void onOpen(String s) {
            Logger.debug("touchpointName=" + s);
            // Both onOpen and onClose set success and call finish(). Only onOpen also reports the
            // show.
            result = RewardResult.RESULT_SUCCESS;
            reportResult("Showed","Succ");
            finish();
        }

        @Override
        public void onClose(String s) {
            Logger.debug("touchpointName=" + s);
            result = RewardResult.RESULT_SUCCESS;
            finish();
        }

        @Override
        public void onBalanceUpdate(String s) {
            Logger.debug("touchpointName=" + s);
        }
    };


    @Override
    protected void startOfferWall() {
        if(integrationCode == null || touchpoint == null || placement == null) {
            Logger.error("integrationCode or mId is null: "
                    + "(" + (integrationCode == null) + ", " + (touchpoint == null) + ", " + (placement == null) + ")");
            play();
            return;
        }
        // The manager is fetched for the current activity and given the placement as sid, and the
        // touchpoint is registered before open is called.
        trialpayManager = TrialpayManager.getInstance(activity);
        trialpayManager.setSid(placement);
        trialpayManager.registerVic(touchpoint, integrationCode);
        activeListener = eventListener;
        // On later requests the forwarder is already attached, and only activeListener changes.
        if (!forwarderAdded) {
            trialpayManager.addEventListener(forwarder);
            forwarderAdded = true;
        }
        trialpayManager.open(touchpoint);
        // The request is reported as successful right after open is called, before any onOpen
        // event arrives.
        reportResult("Request","Succ");
    }

    @Override
    protected void startVideo() {
        Logger.error("does not support!");
    }

    @Override
    protected void onCancel() {
        Logger.error("does not support!");
    }

    @Override
    protected RewardProvider getVendorType() {
        return RewardProvider.TRIALPAY;
    }
}
