/*
 * Serves offer-wall reward requests through TapjoyConnect; startVideo and onCancel only log.
 * startOfferWall sets the placement as the Tapjoy user id, requests the offers and installs a view
 * notifier. The offers notifier records success or failure. The view notifier keeps viewOpen up to
 * date and finishes the request when the view closes.
 */
package com.tormerio.ads.vendor;

import android.app.Activity;

import com.tormerio.d.rewards.RewardRequest;
import com.tormerio.rewards.RewardListener;
import com.tormerio.rewards.RewardProvider;
import com.tormerio.rewards.RewardResult;
import com.tormerio.rewards.RewardType;
import com.tormerio.sync.Logger;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyOffersNotifier;
import com.tapjoy.TapjoyViewNotifier;

public class TapjoyAdapter extends RewardRequest {

    public TapjoyAdapter(String requestKey, Activity parentActivity, RewardListener listener, RewardType rewardType) {
        super(requestKey, parentActivity, listener, rewardType);
    }

    /**
     * Records the outcome without calling finish(). On success the request finishes later, when
     * viewDidClose fires.
     */
    private TapjoyOffersNotifier offersNotifier = new TapjoyOffersNotifier() {

        @Override
        public void getOffersResponse() {
            Logger.debug("getOffersResponse ");
            result = RewardResult.RESULT_SUCCESS;
            reportResult("Showed", "Succ");
        }

        @Override
        public void getOffersResponseFailed(String error) {
            Logger.debug("getOffersResponseFailed " + error);
            reportResult("Showed", "Fail");
            result = RewardResult.RESULT_RESOURCE_LOAD_FAIL;
            // Falls back to play() only if no view was open at the time of failure;
            // otherwise viewDidClose calls finish().
            if (!viewOpen) {
                play();
            }
        }
    };
    
    
    /**
     * Set to true by every open or close phase except viewDidClose, which clears it after calling
     * finish(). getOffersResponseFailed reads it to choose between play() and waiting for the
     * close.
     */
    boolean viewOpen=false;
    private TapjoyViewNotifier viewNotifier = new TapjoyViewNotifier() {

        @Override
        public void viewDidClose(int type) {
            Logger.debug("viewDidClose " + type);
            finish();
            viewOpen=false;
        }

        @Override
        public void viewDidOpen(int type) {
            Logger.debug("viewDidOpen " + type);
            viewOpen=true;
        }

        @Override
        public void viewWillClose(int type) {
            Logger.debug("viewWillClose " + type);
            viewOpen=true;
        }

        @Override
        public void viewWillOpen(int type) {
            Logger.debug("viewWillOpen " + type);
            viewOpen=true;
        }
    };

    @Override
    protected void startOfferWall() {
        Logger.debug("showOfferWall");

        // Without a placement, no Tapjoy user id can be set, so play() takes over.
        if (placement == null) {
            Logger.error(" mId is null.");
            play();
            return;
        }

        TapjoyConnect.getTapjoyConnectInstance().setUserID(placement);
        TapjoyConnect.getTapjoyConnectInstance().showOffers(offersNotifier);
        TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(viewNotifier);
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
        return RewardProvider.TAPJOY;
    }
}
