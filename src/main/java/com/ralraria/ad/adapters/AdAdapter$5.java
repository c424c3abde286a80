/*
 * Runnable that tells the adapter's listener the ad expanded; it is skipped when the listener is
 * null.
 */
package com.ralraria.ad.adapters;

class AdAdapter$5
  implements Runnable
{
  final AdAdapter adapter;

  AdAdapter$5(AdAdapter adapter)
  {
    this.adapter = adapter;
  }
  
  public void run()
  {
    if (this.adapter.listener != null) {
      this.adapter.listener.onAdExpanded(this.adapter);
    }
  }
}
