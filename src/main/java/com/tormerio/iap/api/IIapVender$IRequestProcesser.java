package com.tormerio.iap.api;

import org.json.JSONObject;

/**
 * hooks supplied with the three-argument purchase call
 */
public abstract interface IIapVender$IRequestProcesser
{
  public abstract void afterRequest(JSONObject response);

  public abstract JSONObject beforeRequest();

  public abstract String getRequestKey();
}
