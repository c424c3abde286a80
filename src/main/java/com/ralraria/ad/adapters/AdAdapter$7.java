/*
 * Runnable that tells the adapter's listener the ad was clicked; it is skipped when the listener
 * is null.
 */
package com.ralraria.ad.adapters;

class AdAdapter$7
  implements Runnable
{
  final AdAdapter adapter;

  AdAdapter$7(AdAdapter adapter)
  {
    this.adapter = adapter;
  }
  
  public void run()
  {
    if (this.adapter.listener != null) {
      this.adapter.listener.onAdClicked(this.adapter);
    }
  }
}
