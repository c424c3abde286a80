/*
 * Stand-in: the Ralbetia ad SDK's app instance (install and event reporting), which can't be had here; it is only
 * built after a registration, which never completes, and it reports nothing.
 */
package com.ralbetia;

import android.content.Context;

import java.util.List;

class AppInstance extends Thread {
    AppInstance(Context context) {
    }

    void waitUntilReady() {
    }

    void setInstallCallback(Ralbetia.EventCallbackListener callback) {
    }

    void setEventCallback(Ralbetia.EventCallbackListener callback) {
    }

    void sendEvent(String eventName, boolean paid) {
    }

    void registerInstall(String referrerInfo) {
    }

    void registerEvent(String eventName) {
    }

    static void addCommonParams(List params) {
    }
}
