/*
 * Resends the held user status as presence, but only when an account exists, the register reports
 * a connection, and the held status is itself a connected one.
 */
package com.belrino.tiger.xmpp;

import com.belrino.tiger.prov.ProvMgr;

class XMPPRegister$4$1 implements Runnable {
    final /* synthetic */ XMPPRegister$4 this$0;

    XMPPRegister$4$1(XMPPRegister$4 receiver) {
        this.this$0 = receiver;
    }

    public void run() {
        if (ProvMgr.getInstance().getGTalkAccount() != null && this.this$0.xmppRegister.isConnected() && this.this$0.xmppRegister.userStatus.isConnected()) {
            this.this$0.xmppRegister.setOnlineStatus(this.this$0.xmppRegister.userStatus);
        }
    }
}
