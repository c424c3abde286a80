/*
 * Stand-in: one of the Ralbetia callbacks of RalbetiaAdapter (inner classes lost in decompiling); the Ralbetia SDK
 * here never has an ad, so it only passes a failure on to the next vendor and grants nothing.
 */
package com.tormerio.ads.vendor;

import com.ralbetia.Ralbetia;

class RalbetiaInterstitialListener implements Ralbetia.RalbetiaListener {
    private final RalbetiaAdapter adapter;

    RalbetiaInterstitialListener(RalbetiaAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onFinished(Ralbetia.Status status) {
        if (status != Ralbetia.Status.OK) {
            adapter.dismissProgress();
            adapter.reportResult("Request", "Fail");
            adapter.play();
        }
    }
}
