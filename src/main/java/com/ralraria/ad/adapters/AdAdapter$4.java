/*
 * Runnable that tells the adapter's listener an ad has loaded; it is skipped when the listener is
 * null.
 */
package com.ralraria.ad.adapters;

class AdAdapter$4
  implements Runnable
{
  final AdAdapter adapter;

  AdAdapter$4(AdAdapter adapter)
  {
    this.adapter = adapter;
  }
  
  public void run()
  {
    if (this.adapter.listener != null) {
      this.adapter.listener.onAdLoaded(this.adapter);
    }
  }
}
