/*
 * Pairs an AssetListener with the Handler its callbacks are posted to, along with the AssetManager
 * that registered it; all fields are set once in the constructor.
 */
package com.tormerio.asset;

import android.os.Handler;

class ListenerHolder {
    final AssetManager manager;
    private final AssetListener listener;
    /**
     * Fixed at registration, so it decides which thread each relayed callback runs on.
     */
    private final Handler handler;

    public ListenerHolder(AssetManager mng, AssetListener listener, Handler handler) {
        this.manager = mng;
        this.listener = listener;
        this.handler = handler;
    }

    public AssetListener getListener() {
        return listener;
    }

    public Handler getHandler() {
        return handler;
    }

}
