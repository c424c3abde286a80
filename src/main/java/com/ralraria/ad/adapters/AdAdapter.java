package com.ralraria.ad.adapters;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.ralraria.ad.util.NumberUtil;

import java.util.Date;
import java.util.Map;

/**
 * One ad network behind HSAdBannerView, built from one configuration map ("network", "adUnitID" or
 * "publisherID", "cpm", "keywords"). Requests, unloading and every event to the listener run on
 * the main thread through the runnables AdAdapter$1 to AdAdapter$8, so this class must declare no
 * anonymous class of its own.
 */
public abstract class AdAdapter
{
  Date requestDate;
  boolean unloaded;
  AdAdapterListener listener;
  Map config;
  String keywords;
  Location targeting;
  Object adView;
  private Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public void setup(Context context, Map config, AdAdapterListener listener)
  {
    this.context = context;
    this.config = config;
    this.listener = listener;
    this.keywords = (String)config.get("keywords");
  }

  public abstract void requestAd();

  /** Asks the network for an ad, on the main thread. */
  public void start()
  {
    this.handler.post(new AdAdapter$1(this));
  }

  /** Drops the ad and the listener, on the main thread. */
  public void unload()
  {
    this.handler.post(new AdAdapter$2(this));
  }

  public void releaseAdView()
  {
    this.adView = null;
  }

  public Object getAdView()
  {
    return this.adView;
  }

  public String getName()
  {
    return getClass().getSimpleName();
  }

  /** The configured cpm; adapters with a higher score are asked first. */
  public float getScore()
  {
    return NumberUtil.toFloat(this.config.get("cpm"));
  }

  /** Same network named in both configurations. */
  public boolean isSameConfig(Map map)
  {
    return map != null && String.valueOf(this.config.get("network")).equals(String.valueOf(map.get("network")));
  }

  public Context getContext()
  {
    return this.context;
  }

  public Location getTargeting()
  {
    return this.targeting;
  }

  protected void notifyAdFailed(Exception exception)
  {
    this.handler.post(new AdAdapter$3(this, exception));
  }

  protected void notifyAdLoaded()
  {
    this.handler.post(new AdAdapter$4(this));
  }

  protected void notifyAdExpanded()
  {
    this.handler.post(new AdAdapter$5(this));
  }

  protected void notifyAdClosed()
  {
    this.handler.post(new AdAdapter$6(this));
  }

  protected void notifyAdClicked()
  {
    this.handler.post(new AdAdapter$7(this));
  }

  protected void notifyAdLeftApplication()
  {
    this.handler.post(new AdAdapter$8(this));
  }
}
