/*
 * Stand-in: the Amazon network of HSAdBannerView, whose SDK can't be had here; it has no ad to give.
 */
package com.ralraria.ad.adapters;

public class AmazonAdapter
  extends AdAdapter
{
  @Override
  public void requestAd()
  {
    notifyAdFailed(new Exception("Amazon: no ad"));
  }
}
