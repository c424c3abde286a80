package com.ralbetia;

/**
 * Receives the fetch outcome: OK when an ad was cached, NotAvailable otherwise.
 */
public interface RalbetiaInterstitial$Listener {
    public void onFinished(Ralbetia$Status status);
}
