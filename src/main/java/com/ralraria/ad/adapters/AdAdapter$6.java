/*
 * Runnable that tells the adapter's listener the ad closed; it is skipped when the listener is
 * null.
 */
package com.ralraria.ad.adapters;

class AdAdapter$6
  implements Runnable
{
  final AdAdapter adapter;

  AdAdapter$6(AdAdapter adapter)
  {
    this.adapter = adapter;
  }
  
  public void run()
  {
    if (this.adapter.listener != null) {
      this.adapter.listener.onAdClosed(this.adapter);
    }
  }
}
