/*
 * Stand-in: Google Mobile Ads' publisher (DFP) banner view (obfuscated build's names), which can't be had here. It
 * has no ads: every load is answered onAdFailedToLoad(3), "no fill", on the main thread; a() destroys it.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NoFill;
import com.google.android.gms.ads.a.c;

public class PublisherAdView extends FrameLayout {
    private AdListener listener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize[] adSizes) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(c request) {
        NoFill.post(this, listener);
    }

    public void a() {
        listener = null;
    }
}
