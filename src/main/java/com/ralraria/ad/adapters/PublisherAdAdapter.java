/*
 * Serves banner ads through a Google Mobile Ads AdView with one fixed size, taking the ad unit
 * from the adapter's config map. requestAd creates the view, wires a shared AdListener and loads a
 * request with deduplicated keywords and optional targeting. Google callbacks are relayed to the
 * base class notify methods. releaseAdView detaches that listener and then defers to the base
 * release, while isSameConfig treats configurations with the same ad unit as equal.
 */
package com.ralraria.ad.adapters;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.c_2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class PublisherAdAdapter
  extends AdAdapter
{
  /**
   * Shared by every view this adapter creates. onAdOpened is reported as a click followed by an
   * expansion, and onAdLeftApplication as a click followed by leaving.
   */
  private AdListener gmsListener = new AdListener()
  {
    public void onAdClosed()
    {
      PublisherAdAdapter.this.notifyAdClosed();
    }
    
    public void onAdFailedToLoad(int error)
    {
      // The error code is folded into the message, so code 2 produces "ErrorCode:2".
      PublisherAdAdapter.this.notifyAdFailed(new Exception("ErrorCode:" + error));
    }
    
    public void onAdLeftApplication()
    {
      PublisherAdAdapter.this.notifyAdClicked();
      PublisherAdAdapter.this.notifyAdLeftApplication();
    }
    
    public void onAdLoaded()
    {
      PublisherAdAdapter.this.notifyAdLoaded();
    }
    
    public void onAdOpened()
    {
      PublisherAdAdapter.this.notifyAdClicked();
      PublisherAdAdapter.this.notifyAdExpanded();
    }
  };
  
  // Same ad unit (or publisher id as fallback) as the given configuration
  @Override
  public boolean isSameConfig(Map map)
  {
    boolean sameAdUnit = false;
    if (super.isSameConfig(map))
    {
      // Checked only after the base comparison agrees. Each side uses adUnitID, or publisherID
      // when adUnitID is absent, so adUnitID "y" matches a config holding only publisherID "y".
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
    // publisherID serves only as a fallback for a config without adUnitID.
    String adUnitId = (String)this.config.get("adUnitID");
    if (adUnitId == null) {
      adUnitId = (String)this.config.get("publisherID");
    }
    AdView view = new AdView(getContext());
    view.setAdUnitId(adUnitId);
    view.setAdSize(adSize);
    view.setAdListener(this.gmsListener);
    // Kept on the adapter before loadAd so that releaseAdView can reach the view even when loading
    // never completes.
    this.adView = view;
    c_2 requestBuilder = new c_2().a(new com.google.a.a.e.a_2()).a(new com.google.a.a.d.a_2()).a(new com.google.a.a.c.a_2());
    // Comma-separated keywords, duplicates removed
    if (this.keywords != null)
    {
      // "x,y,x" sends x and y once each, in HashSet order rather than string order; spaces are
      // kept, so "x, y" sends "x" and " y".
      Iterator iterator = new HashSet(Arrays.asList(this.keywords.split(","))).iterator();
      while (iterator.hasNext()) {
        requestBuilder.a((String)iterator.next());
      }
    }
    // Targeting goes into the request only when the targeting field is non-null.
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
      ((AdView)this.adView).setAdListener(null);
      ((AdView)this.adView).a();
    }
    // Runs after the listener is cleared, so Google events arriving during teardown no longer
    // reach this adapter.
    super.releaseAdView();
  }
}
