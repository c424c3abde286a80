/*
 * Stand-in: the InMobi network of HSAdBannerView, whose SDK can't be had here; it has no ad to give.
 */
package com.ralraria.ad.adapters;

public class InMobiAdapter
  extends AdAdapter
{
  @Override
  public void requestAd()
  {
    notifyAdFailed(new Exception("InMobi: no ad"));
  }
}
