/*
 * Base class for one attempt to show a reward through one vendor. start picks the offer-wall or
 * video path and, for video, arms a per-vendor timeout first. Subclasses report back through play,
 * onLoadFailed or setResult. setResult always leads into finish, which cancels the timeout, closes
 * any progress dialog, calls the listener if it is still set, drops its references and resets the
 * shared RewardsManager. play hands control to the manager's next vendor unless the user
 * cancelled.
 */
package com.tormerio.d.rewards;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.tormerio.rewards.RewardListener;
import com.tormerio.rewards.RewardProvider;
import com.tormerio.rewards.RewardResult;
import com.tormerio.rewards.RewardType;

public abstract class RewardRequest {
    // rewardsState analytics
    protected final String requestKey = "Request";
    protected final String showedKey = "Showed";
    protected final String resultKey = "Result";
    protected final String successKey = "Succ";
    protected final String failKey = "Fail";
    protected final String noOfferKey = "NoOffer";

    protected Handler handler = new Handler();
    public Activity activity;
    protected String placement;
    private RewardListener listener;
    protected RewardType rewardType;
    public RewardResult result;
    public boolean cancelled;
    private ProgressDialog progressDialog;

    public RewardRequest(String placement, Activity activity, RewardListener listener, RewardType rewardType) {
        this.activity = activity;
        this.placement = placement;
        this.listener = listener;
        this.rewardType = rewardType;
        result = RewardResult.UNKNOWN;
        cancelled = false;
        progressDialog = null;
    }

    /**
     * Per-vendor video timeout: lets the subclass abort its work, hides the dialog, then ends the
     * request as a load failure. It is posted on a Handler created with this object, so it runs on
     * that thread's looper.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.info("timeout..., needCancel =" + cancelled);
            onCancel();
            try {
                dismissProgress();
            } catch (IllegalArgumentException e) {
                Logger.error("timeout..., error dismissing progress bar");
            }
            setResult(RewardResult.RESULT_RESOURCE_LOAD_FAIL);
        }
    };

    private void scheduleTimeout() {
        // The timeout comes from the VIDEO config entry for this subclass's provider, which Vendor
        // reads in seconds (20 by default) and stores in milliseconds.
        long timeoutMillis = VendorManager.getInstance().getVendor(RewardType.VIDEO, getVendorType()).getTimeoutMillis();
        handler.postDelayed(timeoutTask, timeoutMillis);
    }

    /**
     * Called only from finish, after the listener has been told. With the listener null, a later
     * finish skips the callback, and the Activity is no longer held.
     */
    private void clearReferences() {
        activity = null;
        listener = null;
        rewardType = null;
        progressDialog = null;
    }

    protected abstract void startOfferWall();

    protected void showProgress(Activity context) {
        // Does nothing for a missing or finishing Activity, because a dialog cannot be shown on
        // it.
        if (context == null || context.isFinishing()) {
            return;
        }
        // Closes any earlier dialog first, so only one dialog is tracked at a time.
        dismissProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("loading ...");
        progressDialog.setCanceledOnTouchOutside(false);
        // Back press may cancel the dialog but a touch outside may not; a cancel is treated as a
        // user abort.
        progressDialog.setCancelable(true);
        progressDialog.show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A user cancel stops the manager's overall timeout and sets cancelled, so play
                // will not move on to another vendor. It then lets the subclass abort and ends
                // with RESULT_USER_CANCEL.
                RewardsManager.getSharedInstance().stopTimeout();
                cancelled = true;
                notifyCancelled();
                setResult(RewardResult.RESULT_USER_CANCEL);
            }
        });

    }

    /**
     * Storing the result and calling finish together means every outcome goes through the same
     * teardown.
     */
    public final void setResult(RewardResult result) {
        this.result = result;
        finish();
    }

    public void reportResult(String placement, String result) {
        if (rewardType != null) {
            // The event name joins the provider name, the type name and the placement, as
            // Rewards_<provider>_<type><placement>, with no separator before the placement. It is
            // skipped once finish has cleared rewardType.
            AnalyticsTracker.logEvent("Rewards_" + getVendorType().getName() + "_" + rewardType.getName() + placement
                    , resultKey, result);
        }
    }

    protected abstract void startVideo();


    protected abstract void onCancel();

    protected abstract RewardProvider getVendorType();

    public void start() {
        // Only VIDEO arms the per-vendor timeout; any other type except OFFER_WALL starts nothing.
        if (rewardType == RewardType.OFFER_WALL) {
            startOfferWall();
        } else if (rewardType == RewardType.VIDEO) {
            scheduleTimeout();
            startVideo();
        }
    }

    public void cancelTimeout() {
        // A null token removes every pending post of timeoutTask.
        handler.removeCallbacks(timeoutTask, null);
    }

    public void onLoadFailed() {
        dismissProgress();
        setResult(RewardResult.RESULT_RESOURCE_LOAD_FAIL);
    }

    protected void notifyCancelled() {
        onCancel();
    }

    public void dismissProgress() {

        // The guard makes repeated calls do nothing once the dialog is gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void play() {
        // The vendor has answered, so the per-vendor timeout no longer applies.
        if (rewardType == RewardType.VIDEO) {
            cancelTimeout();
        }
        if (cancelled) {
            return;
        }

        if (activity != null && listener != null) {
            // tryNextVendor replaces the manager's currentRequest with a new request for the next
            // vendor and passes this listener along. It returns false when the list is used up or
            // the vendor type is unknown.
            boolean status = RewardsManager.getSharedInstance().tryNextVendor(activity, listener, rewardType);
            if (!status) {
                // failed
                Logger.info("rewards finished in error status");
                setResult(RewardResult.RESULT_RESOURCE_LOAD_FAIL);
            }
        } else {
            // Once finish has cleared the Activity or listener, no further vendor can be tried.
            setResult(RewardResult.RESULT_RESOURCE_LOAD_FAIL);
        }
    }

    public final void finish() {
        Logger.info("result=" + result + ", listener is null:" + (listener == null));
        cancelTimeout();
        dismissProgress();
        if (listener != null) {
            listener.onRewardsResult(result, rewardType);
        }
        clearReferences();
        // Clearing the manager's currentRequest and overall timeout lets the next startRequest go
        // ahead instead of answering ERROR_ALREADY_EXISTS.
        RewardsManager.getSharedInstance().reset();
    }
}
