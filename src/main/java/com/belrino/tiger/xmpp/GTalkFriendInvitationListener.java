/*
 * Handles the packets that InvitationFilter lets through. Packets from the user's own address are
 * ignored, an unsubscribed packet removes the sender through GTalkFriendInfoMgr, and a subscribe
 * packet goes to ContactMgr as a friend request. The other accepted types, subscribed and
 * unsubscribe, are only logged.
 */
package com.belrino.tiger.xmpp;

import com.tormerio.sync.Logger;
import com.belrino.tiger.contacts.ContactMgr;

import org.b.a.b.j;
import org.b.a.b.l;
import org.b.a.m;
import org.jivesoftware.smack.packet.Presence;

class GTalkFriendInvitationListener implements m {
    final GTalkPresenceMgr presenceMgr;

    GTalkFriendInvitationListener(GTalkPresenceMgr presenceMgr) {
        this.presenceMgr = presenceMgr;
    }

    @Override
    public void processPacket(j packet) {
        if (null == packet) {
            Logger.debug("processPacket(), packet is null ");
            return;
        }

        l presence = (l)packet;
        String fromSelf = XMPPRegister.getInstance().getConnection().d();
        fromSelf = fromSelf.split("\\/", 2)[0];
        if (presence.getFrom().split("\\/", 2)[0].equals(fromSelf)) {
            Logger.debug("processPacket(), ignore self presence");
            return;
        }

        StringBuilder logInfo = new StringBuilder();
        logInfo.append("processPacket(), presence = ").append(presence);
        logInfo.append(", type = ").append(presence.a());
        logInfo.append(", from = ").append(presence.getFrom());
        Logger.debug(logInfo.toString());

        if (Presence.Type.unsubscribed == presence.a()) {
            GTalkFriendInfoMgr.getInstance().deleteGTalkFriend(presence.getFrom());
        } else if (Presence.Type.subscribe == presence.a()) {
            ContactMgr.getInstance().notifyFriendRequestListener(presence.getFrom());
        }
    }

}
