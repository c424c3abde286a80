/*
 * Serves banner ads through a Google Mobile Ads PublisherAdView, taking the ad unit from the
 * adapter's config map. requestAd builds the view, attaches one shared AdListener and loads a
 * request that carries keywords and targeting. That listener turns Google's callbacks into the
 * base class notify methods. releaseAdView detaches the listener before the base release runs, and
 * isSameConfig compares ad units so that matching configurations can be recognised.
 */
package com.ralraria.ad.adapters;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.a.c;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class AdViewAdapter
  extends AdAdapter
{
  /**
   * A single listener instance is reused by every view this adapter creates. Opening the ad
   * reports a click plus an expansion, and leaving the app reports a click plus leaving.
   */
  private AdListener gmsListener = new AdListener()
  {
    public void onAdClosed()
    {
      AdViewAdapter.this.notifyAdClosed();
    }
    
    public void onAdFailedToLoad(int error)
    {
      // The numeric error code becomes the message, so code 3 gives "ErrorCode:3".
      AdViewAdapter.this.notifyAdFailed(new Exception("ErrorCode:" + error));
    }
    
    public void onAdLeftApplication()
    {
      AdViewAdapter.this.notifyAdClicked();
      AdViewAdapter.this.notifyAdLeftApplication();
    }
    
    public void onAdLoaded()
    {
      AdViewAdapter.this.notifyAdLoaded();
    }
    
    public void onAdOpened()
    {
      AdViewAdapter.this.notifyAdClicked();
      AdViewAdapter.this.notifyAdExpanded();
    }
  };
  
  // Same ad unit (or publisher id as fallback) as the given configuration
  @Override
  public boolean isSameConfig(Map map)
  {
    boolean sameAdUnit = false;
    if (super.isSameConfig(map))
    {
      // Reached only when the base comparison passes. Both sides fall back from adUnitID to
      // publisherID, so a config with only publisherID "x" matches one with adUnitID "x".
      String ownAdUnitId = (String)this.config.get("adUnitID");
      if (ownAdUnitId == null) {
        ownAdUnitId = (String)this.config.get("publisherID");
      }
      String otherAdUnitId = (String)map.get("adUnitID");
      if (otherAdUnitId == null) {
        otherAdUnitId = (String)map.get("publisherID");
      }
      sameAdUnit = ownAdUnitId.equals(otherAdUnitId);
    }
    return sameAdUnit;
  }
  
  @Override
  public void requestAd()
  {
    AdSize adSize = AdSize.g;
    // adUnitID takes precedence; publisherID is used only when adUnitID is absent.
    String adUnitId = (String)this.config.get("adUnitID");
    if (adUnitId == null) {
      adUnitId = (String)this.config.get("publisherID");
    }
    PublisherAdView view = new PublisherAdView(getContext());
    view.setAdSizes(new AdSize[] { adSize });
    view.setAdUnitId(adUnitId);
    view.setAdListener(this.gmsListener);
    // Stored before loading so that releaseAdView can find and detach the view even if the load
    // never completes.
    this.adView = view;
    c requestBuilder = new c().a(new com.google.a.a.e.a_2()).a(new com.google.a.a.d.a_2()).a(new com.google.a.a.c.a_2());
    // Comma-separated keywords, duplicates removed
    if (this.keywords != null)
    {
      // Keywords "a,b,a" become the set {a, b}, added in HashSet iteration order rather than
      // string order. Entries aren't trimmed, so "a, b" yields "a" and " b".
      Iterator iterator = new HashSet(Arrays.asList(this.keywords.split(","))).iterator();
      while (iterator.hasNext()) {
        requestBuilder.a((String)iterator.next());
      }
    }
    // Targeting is added only when the targeting field is set, using the value getTargeting
    // returns.
    if (this.targeting != null) {
      requestBuilder.a(getTargeting());
    }
    view.loadAd(requestBuilder.a());
  }
  
  @Override
  public void releaseAdView()
  {
    if (this.adView != null)
    {
      ((PublisherAdView)this.adView).setAdListener(null);
      ((PublisherAdView)this.adView).a();
    }
    // The listener is removed before the base release, so later Google callbacks have no path back
    // to this adapter during teardown.
    super.releaseAdView();
  }
}
