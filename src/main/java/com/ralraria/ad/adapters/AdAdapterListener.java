/*
 * Receives an adapter's ad lifecycle events; each method gets the adapter that raised the event,
 * and onAdFailed also gets the cause of the failure.
 */
package com.ralraria.ad.adapters;

public abstract interface AdAdapterListener
{
  public abstract void onAdLoaded(AdAdapter adapter);
  
  public abstract void onAdFailed(AdAdapter adapter, Exception exception);
  
  public abstract void onAdExpanded(AdAdapter adapter);
  
  public abstract void onAdLeftApplication(AdAdapter adapter);
  
  public abstract void onAdClosed(AdAdapter adapter);
  
  public abstract void onAdClicked(AdAdapter adapter);
}
