package com.belrino.tiger.xmpp;

import org.b.a.a.c;
import org.b.a.b.j;
import org.b.a.b.l;
import org.b.a.b.n;

/**
 * Lets through only subscribe, subscribed, unsubscribe and unsubscribed. Available and unavailable
 * are accepted by StatusFilter instead.
 */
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
            match = n.subscribe == p.a() || n.subscribed == p.a() 
                    || n.unsubscribe == p.a() || n.unsubscribed == p.a();
        }
        return match;
    }

}
