/*
 * Stand-in: one of the Ralbetia callbacks of RalbetiaAdapter (inner classes lost in decompiling); the Ralbetia SDK
 * here never has an ad, so it only passes a failure on to the next vendor and grants nothing.
 */
package com.tormerio.ads.vendor;

class RalbetiaTimeoutRunnable implements Runnable {
    RalbetiaTimeoutRunnable(RalbetiaAdapter adapter) {
    }

    @Override
    public void run() {
    }
}
