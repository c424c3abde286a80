/*
 * Callback interface with a single hook fired when a banner view has loaded an ad.
 */
package com.ralraria.ad;

public interface BannerViewListener
{
    void bannerViewDidLoadAd();
}
