/*
 * Stand-in: Trialpay's offer-wall SDK, which can't be had here. It has no offer wall to open, so open() opens
 * nothing and no event follows (the SDK has no "unavailable" event).
 */
package com.trialpay.android.base;

import android.app.Activity;

public class TrialpayManager {
    private static final TrialpayManager instance = new TrialpayManager();

    public interface EventListener {
        void onOpen(String touchpointName);

        void onClose(String touchpointName);

        void onBalanceUpdate(String touchpointName);
    }

    public static TrialpayManager getInstance(Activity activity) {
        return instance;
    }

    public void setSid(String sid) {
    }

    public void registerVic(String touchpointName, String vic) {
    }

    public void addEventListener(EventListener listener) {
    }

    public void open(String touchpointName) {
    }
}
