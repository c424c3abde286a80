/*
 * Stand-in: the Ralbetia ad SDK's reward poller, which can't be had here; it grants nothing.
 */
package com.ralbetia;

class RewardThread extends Thread {
    void setListener(Ralbetia.RewardListener listener) {
    }

    void onAdFinished() {
    }
}
