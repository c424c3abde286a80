/*
 * Stand-in: Google Mobile Ads' answer when it has no ad (error code 3, no fill), given on the main thread.
 */
package com.google.android.gms.ads;

import android.view.View;

public final class NoFill implements Runnable {
    private final AdListener listener;

    private NoFill(AdListener listener) {
        this.listener = listener;
    }

    public static void post(View view, AdListener listener) {
        if (listener != null) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new NoFill(listener));
        }
    }

    @Override
    public void run() {
        listener.onAdFailedToLoad(3);
    }
}
