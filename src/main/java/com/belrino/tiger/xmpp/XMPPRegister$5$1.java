/*
 * Second presence send, run 10 seconds after the friend list arrives: it logs the connection state
 * and held status, then resends that status if the checks below pass.
 */
package com.belrino.tiger.xmpp;

import com.tormerio.sync.Logger;
import com.belrino.tiger.prov.ProvMgr;

class XMPPRegister$5$1 implements Runnable {
    final /* synthetic */ XMPPRegister$5 this$0;

    XMPPRegister$5$1(XMPPRegister$5 listener) {
        this.this$0 = listener;
    }

    public void run() {
        Logger.debug("initAfterConnect(), send 2nd presence after loggin, is connected = " + this.this$0.xmppRegister.isConnected() + ", status = " + this.this$0.xmppRegister.userStatus);
        // Conditions are checked again because a logout or status change may have happened during
        // the delay.
        if (ProvMgr.getInstance().getGTalkAccount() != null && this.this$0.xmppRegister.isConnected() && this.this$0.xmppRegister.userStatus.isConnected()) {
            this.this$0.xmppRegister.setOnlineStatus(this.this$0.xmppRegister.userStatus);
        }
    }
}
