/*
 * Stand-in: Flurry's ad listener interface.
 */
package com.flurry.android;

/**
 * Callbacks for ad events; the FlurryAds stub only ever calls spaceDidFailToReceiveAd, unlike
 * Flurry's SDK, which also reports received ads.
 */
public interface FlurryAdListener {
    void onAdClicked(String adSpace);

    void onAdClosed(String adSpace);

    void onAdOpened(String adSpace);

    void onApplicationExit(String adSpace);

    void onRenderFailed(String adSpace);

    void onRendered(String adSpace);

    void onVideoCompleted(String adSpace);

    boolean shouldDisplayAd(String adSpace, FlurryAdType type);

    void spaceDidFailToReceiveAd(String adSpace);

    void spaceDidReceiveAd(String adSpace);
}
