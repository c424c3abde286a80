/*
 * Listens for connectivity broadcasts and calls loginContinuously on the register once an active
 * network is connected. A change to no network is only logged, and other actions are ignored.
 */
package com.belrino.tiger.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.tormerio.sync.Logger;

class XMPPRegister$2 extends BroadcastReceiver {
    final /* synthetic */ XMPPRegister xmppRegister;

    XMPPRegister$2(XMPPRegister register) {
        this.xmppRegister = register;
    }

    public void onReceive(Context context, Intent intent) {
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            // A null manager, no active network, or a network that is not yet connected all count
            // as NOT CONNECTED.
            if (cm == null || cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
                Logger.debug("onReceive(), connect status changed to NOT CONNECTED");
                return;
            }
            Logger.debug("onReceive(), connect status changed to CONNECTED");
            this.xmppRegister.loginContinuously();
        }
    }
}
