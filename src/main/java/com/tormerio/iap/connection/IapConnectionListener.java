/*
 * Receives a connection's outcome, along with the tag given at construction.
 */
package com.tormerio.iap.connection;

public abstract interface IapConnectionListener
{
  public abstract void onConnectionFailed(int statusCode, String message, Object tag);

  public abstract void onConnectionSuccess(Object response, Object tag);
}
