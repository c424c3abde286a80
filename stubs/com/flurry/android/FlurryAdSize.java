/*
 * Stand-in: Flurry's ad sizes.
 */
package com.flurry.android;

public enum FlurryAdSize {
    BANNER_TOP, BANNER_BOTTOM, FULLSCREEN
}
