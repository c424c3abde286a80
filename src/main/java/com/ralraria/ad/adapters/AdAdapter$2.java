/*
 * Runnable that tears an adapter down: it marks it unloaded, releases its ad view, clears the
 * request time and listener, then logs the unload.
 */
package com.ralraria.ad.adapters;

import com.tormerio.sync.Logger;

class AdAdapter$2
  implements Runnable
{
  final AdAdapter adapter;

  AdAdapter$2(AdAdapter adapter)
  {
    this.adapter = adapter;
  }
  
  public void run()
  {
    this.adapter.unloaded = true;
    this.adapter.releaseAdView();
    this.adapter.requestDate = null;
    // Once this is null, the notification runnables find no listener and skip their callback.
    this.adapter.listener = null;
    Logger.log("HSAd", this.adapter.getName() + " is unloaded.");
  }
}
