/*
 * Decides which packets reach an XMPPCall's packet listener: only packets of type u whose b()
 * value equals the call's callId pass, and INITIATE actions among them are still refused.
 * XMPPCall.start pairs this filter with b(IQ.Type.SET) through a_2.
 */
package com.belrino.tiger.xmpp;

import com.tormerio.sync.Logger;

import org.b.a.a.c;
import org.b.a.b.j;
import org.b.b.c.u;
import org.b.b.c.v;

class CallEventFilter implements c {

    final XMPPCall call;

    CallEventFilter(final XMPPCall xmppCall) {
        call = xmppCall;
    }

    @Override
    public boolean accept(j packet) {
        if (packet instanceof u) {

            // call id must be equal
            final u googlePacket = (u) packet;
            if (!call.callId.equals(googlePacket.b())) {
                Logger.debug("CallEventFilter::accept(), session id is not equal to call id, ignore, session id = " + googlePacket.b()
                        + ", call id = " + call.callId);
                return false;
            }

            // do not handle initiate message
            final v action = googlePacket.a();
            if (v.INITIATE == action) {
                return false;
            }

            return true;
        }
        return false;
    }
}
