/*
 * Stand-in: the Facebook network of HSAdBannerView, whose SDK can't be had here; it has no ad to give.
 */
package com.ralraria.ad.adapters;

public class FacebookAdapter
  extends AdAdapter
{
  @Override
  public void requestAd()
  {
    notifyAdFailed(new Exception("Facebook: no ad"));
  }
}
