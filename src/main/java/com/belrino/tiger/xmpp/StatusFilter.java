/*
 * For GTalkFriendStatusListener, accepts only packets that are instances of l whose a() is
 * Presence.Type.available or unavailable; the subscription types are accepted by InvitationFilter
 * instead.
 */
package com.belrino.tiger.xmpp;

import org.b.a.a.c;
import org.b.a.b.j;
import org.b.a.b.l;
import org.jivesoftware.smack.packet.Presence;

class StatusFilter implements c {
    final GTalkPresenceMgr presenceMgr;

    StatusFilter(GTalkPresenceMgr presenceMgr) {
        this.presenceMgr = presenceMgr;
    }

    @Override
    public boolean accept(j packet) {
        boolean match = false;
        if (packet instanceof l) {
            l p = (l)packet;
            match = Presence.Type.available == p.a() || Presence.Type.unavailable == p.a();
        }
        return match;
    }

}
