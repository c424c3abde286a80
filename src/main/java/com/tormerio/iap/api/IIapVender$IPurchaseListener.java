package com.tormerio.iap.api;

public abstract interface IIapVender$IPurchaseListener
{
  /**
   * check result.isSuccess() before relying on the purchase fields
   */
  public abstract void onPurchaseResult(HSIapResult result, HSIapPurchase purchase);
}
