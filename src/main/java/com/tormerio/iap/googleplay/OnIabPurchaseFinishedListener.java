package com.tormerio.iap.googleplay;

public interface OnIabPurchaseFinishedListener {
    /**
     * purchase is null unless result is a success.
     */
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
}
