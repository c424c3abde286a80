/*
 * Stand-in: Google Mobile Ads' ad request builder (obfuscated build's names): a(extras), a(keyword) and
 * a(location) add to the request, a() builds it (the stand-in's request is the builder itself).
 */
package com.google.android.gms.ads;

import android.location.Location;

public class c_2 {
    public c_2 a(Object networkExtras) {
        return this;
    }

    public c_2 a(String keyword) {
        return this;
    }

    public c_2 a(Location location) {
        return this;
    }

    public c_2 a() {
        return this;
    }
}
