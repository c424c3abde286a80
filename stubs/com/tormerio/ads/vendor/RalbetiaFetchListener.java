/*
 * Stand-in: one of the Ralbetia callbacks of RalbetiaAdapter (inner classes lost in decompiling); the Ralbetia SDK
 * here never has an ad, so it only passes a failure on to the next vendor and grants nothing.
 */
package com.tormerio.ads.vendor;

import com.ralbetia.Ralbetia;
import com.tormerio.sync.Logger;

class RalbetiaFetchListener implements Ralbetia.RalbetiaListener {
    @Override
    public void onFinished(Ralbetia.Status status) {
        Logger.debug("Ralbetia fetch: " + status);
    }
}
