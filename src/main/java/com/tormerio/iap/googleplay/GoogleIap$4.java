/*
 * Runnable that delivers one result to one listener; notifyPurchaseFinished posts it to that
 * listener's Handler, so the callback runs on the Handler's thread.
 */
package com.tormerio.iap.googleplay;

import com.tormerio.iap.api.HSIapPurchase;
import com.tormerio.iap.api.HSIapResult;
import com.tormerio.iap.api.IIapVender.IPurchaseListener;

class GoogleIap$4 implements Runnable {
    final GoogleIap owner;
    private final IPurchaseListener listener;
    private final HSIapResult result;
    private final HSIapPurchase purchase;

    GoogleIap$4(GoogleIap googleiapservice, IPurchaseListener listener, HSIapResult result, HSIapPurchase purchase) {
        owner = googleiapservice;
        this.listener = listener;
        this.result = result;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        listener.onPurchaseResult(result, purchase);
    }
}
