/*
 * Callback that receives the outcome of billing setup as an IabResult.
 */
package com.tormerio.iap.googleplay;

public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
}
