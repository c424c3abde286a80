/*
 * Stand-in: Google Mobile Ads' banner view (obfuscated build's names), which can't be had here. It has no ads:
 * every load is answered onAdFailedToLoad(3), "no fill", on the main thread; a() destroys it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(c_2 request) {
        NoFill.post(this, listener);
    }

    public void a() {
        listener = null;
    }
}
