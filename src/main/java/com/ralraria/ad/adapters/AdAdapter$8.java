/*
 * Runnable that tells the adapter's listener the user left the application; it is skipped when the
 * listener is null.
 */
package com.ralraria.ad.adapters;

class AdAdapter$8
  implements Runnable
{
  final AdAdapter adapter;

  AdAdapter$8(AdAdapter adapter)
  {
    this.adapter = adapter;
  }
  
  public void run()
  {
    if (this.adapter.listener != null) {
      this.adapter.listener.onAdLeftApplication(this.adapter);
    }
  }
}
