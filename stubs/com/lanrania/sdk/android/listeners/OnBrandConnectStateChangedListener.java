/*
 * Stand-in: the Supersonic ("LanraNia") SDK's brand-connect callback interface.
 */
package com.lanrania.sdk.android.listeners;

import com.lanrania.sdk.android.BrandConnectParameters;

public interface OnBrandConnectStateChangedListener {
    void noMoreOffers();

    void onAdFinished(String eventName, int testEventCounter);

    void onInitFail(String description);

    void onInitSuccess(BrandConnectParameters parameters);
}
