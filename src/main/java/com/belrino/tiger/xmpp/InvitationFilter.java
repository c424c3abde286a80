/*
 * For GTalkFriendInvitationListener, accepts only packets that are instances of l whose a() is one
 * of four subscription types: subscribe, subscribed, unsubscribe or unsubscribed. Everything else,
 * including null, is rejected.
 */
package com.belrino.tiger.xmpp;

import org.b.a.a.c;
import org.b.a.b.j;
import org.b.a.b.l;
import org.jivesoftware.smack.packet.Presence;

class InvitationFilter implements c {
    final GTalkPresenceMgr presenceMgr;

    InvitationFilter(GTalkPresenceMgr presenceMgr) {
        this.presenceMgr = presenceMgr;
    }

    @Override
    public boolean accept(j packet) {
        boolean match = false;
        if (packet instanceof l) {
            l p = (l)packet;
            match = Presence.Type.subscribe == p.a() || Presence.Type.subscribed == p.a() 
                    || Presence.Type.unsubscribe == p.a() || Presence.Type.unsubscribed == p.a();
        }
        return match;
    }

}
