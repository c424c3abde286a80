/*
 * Callback interface that receives every account outcome as one AccountEvent.
 */
package com.tormerio.account.api;

public interface AccountListener {
    void onAccountUpdated(AccountEvent accountEvent);
}
