/*
 * Stand-in: the Inneractive network of HSAdBannerView, whose SDK can't be had here; it has no ad to give.
 */
package com.ralraria.ad.adapters;

public class InneractiveAdapter
  extends AdAdapter
{
  @Override
  public void requestAd()
  {
    notifyAdFailed(new Exception("Inneractive: no ad"));
  }
}
