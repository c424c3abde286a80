/*
 * Stand-in: Tapjoy's offer-wall SDK, which can't be had here. It has no offers: showOffers is answered
 * "get offers response failed", on the main thread, and no view opens.
 */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TapjoyConnect {
    private static final TapjoyConnect instance = new TapjoyConnect();

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String userId) {
    }

    public void showOffers(final TapjoyOffersNotifier notifier) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifier.getOffersResponseFailed("no offers available");
            }
        });
    }

    public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
    }
}
