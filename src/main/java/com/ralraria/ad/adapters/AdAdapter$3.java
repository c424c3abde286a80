/*
 * Runnable that hands a load failure and its exception to the adapter's listener, and does nothing
 * when no listener is set, as after unloading.
 */
package com.ralraria.ad.adapters;

class AdAdapter$3
  implements Runnable
{
  final AdAdapter adapter;
  private final Exception exception;

  AdAdapter$3(AdAdapter adapter, Exception exception)
  {
    this.adapter = adapter;
    this.exception = exception;
  }
  
  public void run()
  {
    if (this.adapter.listener != null) {
      this.adapter.listener.onAdFailed(this.adapter, this.exception);
    }
  }
}
