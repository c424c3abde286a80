/*
 * Stand-in: the Supersonic ("LanraNia") offer-wall and video SDK, which can't be had here. It has no offers: a
 * brand-connect (video) init is answered "no more offers", on the main thread; the offer wall shows nothing.
 */
package com.lanrania.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanrania.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.util.Map;

public class LanraNiaPublisherAgent {
    private static final LanraNiaPublisherAgent instance = new LanraNiaPublisherAgent();
    private OnBrandConnectStateChangedListener listener;

    public static LanraNiaPublisherAgent getInstance(Activity activity) {
        return instance;
    }

    public void initializeBrandConnect(Activity activity, String applicationKey, String userId, OnBrandConnectStateChangedListener stateListener,
            Map<String, String> params) {
        listener = stateListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.noMoreOffers();
                }
            }
        });
    }

    public void setmOnBrandConnectStateChangedListener(OnBrandConnectStateChangedListener stateListener) {
        listener = stateListener;
    }

    public void showOfferWall(Activity activity, String applicationKey, String userId) {
    }

    public void showBrandConnect(Activity activity) {
    }

    public void applicationRestarted(Activity activity) {
    }

    public void applictionResumed() {
    }

    public void applictionPaused() {
    }

    public void applictionStopped(Context context) {
    }

    public void release() {
    }

    public void setIsRefreshInterval(boolean refresh) {
    }

    public void setAllowMultiInitCalls(boolean allow) {
    }
}
