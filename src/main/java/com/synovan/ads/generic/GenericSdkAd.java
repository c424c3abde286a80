/*
 * Wraps one third-party ad network behind the ad base class and turns its asynchronous callbacks
 * into a blocking request. The constructor picks an adapter from the network name and asks it, on
 * the UI thread, to build and display a view. It then waits on this object's monitor until
 * handleAdReceived or handleAdFailed notifies it, or until the timeout ends, and reports the
 * outcome once. Later open, present, leave and dismiss messages update the shared interstitial
 * state and forward a click through action.
 */
package com.synovan.ads.generic;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.torroza.ads.AdInfo;
import com.mobile.ads.core.Ad;
import com.mobile.ads.core.AdAction;
import com.mobile.ads.core.AdManager;
import com.synovan.ads.core.InterstitialState;
import com.mobile.ads.core.Logger;
import com.torroza.ads.Reporter;
import com.synovan.ads.data.AdData;
import com.synovan.ads.adapters.AdMobAd;
import com.synovan.ads.adapters.FacebookAd;
import com.synovan.ads.adapters.GreyStripeAd;
import com.synovan.ads.adapters.InMobiAd;
import com.synovan.ads.adapters.MillennialAd;

public class GenericSdkAd extends Ad {

    /**
     * Stays null when the network name is unknown or its library fails to load; the constructor
     * then sends no request and no report.
     */
    ThirdPartyAd adapter;
    private final Activity activity;
    private long responseTime;
    // -3 initial, -2 timed out, -1 no ad, 1 ad received
    private int status = -3;
    private boolean clicked = false;
    /**
     * Set on the UI thread by createThirdPartyAd and returned later by the action built in
     * handleAdReceived.
     */
    View adView;

    public GenericSdkAd(AdManager adManager, Reporter reporter, AdData adData, int timeout) {
        super(adManager, reporter);
        long currentTimeMillis = System.currentTimeMillis();
        Logger.debug("GenericSDKAd", "startTime " + currentTimeMillis);
        this.adData = adData;
        activity = adManager.getActivity();
        adInfo = (AdInfo)adManager.getAdInfo();
        if (adInfo != null) {
            adConfig = adInfo.getListener();
        }

        // Enforces a minimum banner size; for example a width of 300 becomes 320, while 480 is
        // kept.
        width = width >= 320 ? width : 320;
        height = height >= 50 ? height : 50;
        // Built on the main looper so adapter callbacks are handled on the UI thread rather than
        // on the thread running this constructor.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                ThirdPartyAd adapter = (ThirdPartyAd) msg.obj;

                switch (msg.what) {
                    default:
                        super.handleMessage(msg);
                        return;
                    case 123451: // ad received
                        handleAdReceived(adapter);
                        return;

                    case 123452: // ad failed
                        handleAdFailed(adapter);
                        return;

                    case 123453: // ad opened
                        handleFullScreen(adapter);
                        return;

                    case 123455: // leave application
                        handleLeaveApp(adapter);
                        return;

                    case 123454: // dismiss screen
                        handleDismissScreen(adapter);
                        return;

                    // Handled the same as an opened ad.
                    case 123456: // present screen
                        handleFullScreen(adapter);
                        return;
                }
            }
        };
        try {
            if (adData.network.equals("ADMOB")) {
                adapter = new AdMobAd(activity, handler);
            } else if (adData.network.equals("GREYSTRIPE")) {
                adapter = new GreyStripeAd(activity, handler);
            } else if (adData.network.equals("INMOBI")) {
                adapter = new InMobiAd(activity, handler);
            } else if (adData.network.equals("MILLENNIAL")) {
                adapter = new MillennialAd(activity, handler);
            } else if (adData.network.equals("FACEBOOK")) {
                adapter = new FacebookAd(activity, handler);
            } else {
                Logger.error("GenericSDKAd", adData.network + "banner ads are not supported");
            }
        } catch (NoClassDefFoundError nod) {
            Logger.error("GenericSDKAd", adData.network + " specified but supporting library not present;  check that thrid party library is included in build", nod);
        } catch (VerifyError velr) {
            Logger.error("GenericSDKAd", adData.network + " specified but supporting library not present;  check that thrid party library is included in build", velr);
        }
        if (adapter != null) {
            // Holding the monitor before starting the request means the synchronized result
            // handlers cannot record a result until wait releases it, so a fast callback is not
            // lost.
            synchronized (this) {
                createThirdPartyAd(adData.thirdPartyId);
                Logger.debug("GenericSDKAd", "waiting...");
                long timeWaiting = timeout;
                try {
                    wait(timeWaiting); // timeout after the given msecs
                } catch (InterruptedException e) {
                }

                Logger.debug("GenericSDKAd", "done waiting " + responseTime);
                // responseTime is set only by the two result handlers, so zero means neither
                // arrived within the timeout; the adapter is then detached so its late callbacks
                // are dropped.
                if (responseTime == 0) {
                    Logger.debug("GenericSDKAd", "timed out");
                    setAdData(adapter);
                    status = -2;
                    delay = timeout;
                } else if (status == -1) {
                    action = null;
                }
                // Delay is the elapsed time in milliseconds; for example a start of 1000 and a
                // response at 1350 give 350. On time-out it was already set to timeout.
                if(delay == 0) {
                    delay = responseTime - currentTimeMillis;
                }
                Logger.debug("GenericSDKAd", "adding request, status=" + status + ", responseTime=" + delay);
                sendReport(status,adData);
            }
        }


    }
    /**
     * Runs detach on the UI thread, which nulls the adapter's handler so any callback it sends
     * afterwards is ignored.
     */
    private void setAdData(ThirdPartyAd dapt) {

        final ThirdPartyAd ad = dapt;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ad.detach();
            }
        });
    }
    /**
     * Runs on the main thread through the handler; it blocks until the constructor's wait releases
     * the monitor, then records success and wakes the constructor.
     */
    private synchronized void handleAdReceived(ThirdPartyAd ad) {
        Logger.debug("GenericSDKAd", "handleAdReceived from " + ad.getClass().getSimpleName());
        status = 1;
        action = new AdAction() {
            @Override
            public View createView() {
                return adView;
            }
        };
        responseTime = System.currentTimeMillis();
        notify();
    }

    private synchronized void handleAdFailed(ThirdPartyAd ad) {
        Logger.debug("GenericSDKAd", "handleAdFailed from " + ad.getClass().getSimpleName());
        status = -1;
        responseTime = System.currentTimeMillis();
        notify();
    }

    /**
     * The adapter builds its view on the UI thread, and displayAd is skipped when it returns no
     * view.
     */
    private void createThirdPartyAd(final String thirdPartyId) {
        Logger.debug("GenericSDKAd", "createThirdPartyAd");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView = adapter.createView(width, height, thirdPartyId);
                if (adView != null) {
                    adapter.displayAd();
                }
            }
        });
    }

    /**
     * The clicked flag makes the display report happen only once even if open, present and leave
     * messages all arrive; each message still forwards a click and marks the interstitial as not
     * dismissed.
     */
    final void handleFullScreen(ThirdPartyAd ad) {
        Logger.debug("GenericSDKAd", "handleFullScreen from " + ad.getClass().getSimpleName());
        Logger.debug("GenericSDKAd", "ad was " + (clicked ? "" : "NOT ") + "already clicked");
        if (!clicked) {
            clicked = true;
            addDisplayToReport();
        }
        InterstitialState.setDismissed(false);
        action.performClick();
    }

    final void handleDismissScreen(ThirdPartyAd ad) {
        Logger.debug("GenericSDKAd", "handleDismissScreen from " + ad.getClass().getSimpleName());
        InterstitialState.setDismissed(true);

    }

    /**
     * Same as handleFullScreen except the interstitial dismissed state is left unchanged.
     */
    final void handleLeaveApp(ThirdPartyAd ad) {
        Logger.debug("GenericSDKAd", "handleLeaveApp from " + ad.getClass().getSimpleName());
        Logger.debug("GenericSDKAd", "ad was " + (clicked ? "" : "NOT ") + "already clicked");
        if (!clicked) {
            clicked = true;
            addDisplayToReport();
        }
        action.performClick();
    }

    /**
     * Returns the action set by handleAdReceived, or null after a reported failure.
     */
    @Override
    public AdAction createAction(Activity activity) {
        return action;
    }

}
