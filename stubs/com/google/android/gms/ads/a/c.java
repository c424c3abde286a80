/*
 * Stand-in: Google Mobile Ads' publisher (DFP) ad request builder (obfuscated build's names): a(extras),
 * a(keyword) and a(location) add to the request, a() builds it (the stand-in's request is the builder itself).
 */
package com.google.android.gms.ads.a;

import android.location.Location;

public class c {
    public c a(Object networkExtras) {
        return this;
    }

    public c a(String keyword) {
        return this;
    }

    public c a(Location location) {
        return this;
    }

    public c a() {
        return this;
    }
}
