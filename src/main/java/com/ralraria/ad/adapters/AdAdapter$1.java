/*
 * Runnable that stamps the adapter's request time with the current date and then starts its ad
 * request.
 */
package com.ralraria.ad.adapters;

import java.util.Date;

class AdAdapter$1
  implements Runnable
{
  final AdAdapter adapter;

  AdAdapter$1(AdAdapter adapter)
  {
    this.adapter = adapter;
  }
  
  public void run()
  {
    this.adapter.requestDate = new Date();
    this.adapter.requestAd();
  }
}
