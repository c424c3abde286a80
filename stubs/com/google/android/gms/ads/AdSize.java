/*
 * Stand-in: Google Mobile Ads' ad sizes (obfuscated build's names); g is the smart banner.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize g = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
