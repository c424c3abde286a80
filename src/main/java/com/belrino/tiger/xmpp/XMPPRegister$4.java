/*
 * Turns every received event, whatever its name or data, into a presence refresh posted to the
 * gtalk work thread, so the checks and the send run there rather than on the notifying thread.
 */
package com.belrino.tiger.xmpp;

import com.tormerio.commons.notification.EventReceiver;
import com.tormerio.sync.EventData;

/* synthetic */ class XMPPRegister$4 implements EventReceiver {
    final /* synthetic */ XMPPRegister xmppRegister;

    XMPPRegister$4(XMPPRegister register) {
        this.xmppRegister = register;
    }

    public void onReceive(String eventName, EventData eventData) {
        this.xmppRegister.phone.getGtalkWorkThreadHandler().post(new XMPPRegister$4$1(this));
    }
}
