/*
 * Stand-in: the Flurry network of HSAdBannerView, whose SDK can't be had here; it has no ad to give.
 */
package com.ralraria.ad.adapters;

public class FlurryAdapter
  extends AdAdapter
{
  @Override
  public void requestAd()
  {
    notifyAdFailed(new Exception("Flurry: no ad"));
  }
}
