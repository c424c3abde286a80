/*
 * Callback that receives an inventory query's outcome together with the purchases it found.
 */
package com.tormerio.iap.googleplay;

public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
}
