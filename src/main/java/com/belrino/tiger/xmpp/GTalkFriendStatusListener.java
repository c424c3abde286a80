/*
 * Turns each available or unavailable presence from another user into a PresenceInfo, kept per
 * client tag in GTalkPresenceMgr.presenceMap under the address before the slash. After each update
 * it picks that user's primary entry. If the user is new or the primary's status or message
 * changed, it marks the friend (GVPHONE app only) and schedules a debounced contact update. If the
 * photo hash differs, it fetches the vcard on the gtalk work thread and updates the stored
 * contact.
 */
package com.belrino.tiger.xmpp;

import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.contacts.GmailContact;
import com.belrino.tiger.dao.GmailContactDao;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.prov.ProvMgr;

import java.util.LinkedList;
import java.util.List;

import org.b.a.b.j;
import org.b.a.b.l;
import org.b.a.m;
import org.b.b.c.ab;
import org.b.b.c.ac;
import org.jivesoftware.smack.packet.Presence;

class GTalkFriendStatusListener implements m {
    final GTalkPresenceMgr presenceMgr;

    GTalkFriendStatusListener(GTalkPresenceMgr presenceMgr) {
        this.presenceMgr = presenceMgr;
    }

    private IGmailContact.XMPPStatus getStatusFromPresence(l presence) {
        StringBuilder logInfo = new StringBuilder();
        logInfo.append("getStatusFromPresence(), presence type = ").append(presence.a());
        logInfo.append(", presence mode = ").append(presence.d());
        Logger.debug(logInfo.toString());

        // The checks run in order: unavailable wins over any d() value, then dnd, then away or xa,
        // then the available cases; a packet matching none of them stays OFFLINE. For example, an
        // available packet whose d() is dnd maps to BUSY.
        IGmailContact.XMPPStatus status = IGmailContact.XMPPStatus.OFFLINE;
        if (Presence.Type.unavailable == presence.a()) {
            status = IGmailContact.XMPPStatus.OFFLINE;
        } else if (Presence.Mode.dnd == presence.d()) {
            status = IGmailContact.XMPPStatus.BUSY;
        } else if (Presence.Mode.away == presence.d() || Presence.Mode.xa == presence.d()) {
            status = IGmailContact.XMPPStatus.AWAY;
        } else if (Presence.Type.available == presence.a() || Presence.Mode.available == presence.d()
                || Presence.Mode.chat == presence.d()) {
            status = IGmailContact.XMPPStatus.ONLINE;
        }

        return status;
    }

    @Override
    public void processPacket(j packet) {
        if (null == packet) {
            Logger.debug("GTalkFriendStatusListener, processPacket(), packet is null ");
            return;
        }

        l presence = (l)packet;
        // Skips the signed-in account's own resources by comparing the address before the slash,
        // ignoring case, with the provisioned Gmail address.
        if (presence.getFrom().split("\\/", 2)[0].equalsIgnoreCase(ProvMgr.getInstance().getGTalkAccount().getGmail())) {
            Logger.debug("GTalkFriendStatusListener, processPacket(), self presence info");
            return;
        }

        PresenceInfo p = new PresenceInfo(presenceMgr);
        p.userLocationUri = presence.getFrom();
        p.statusMessage = presence.b();
        p.priority = presence.c();
        p.status = getStatusFromPresence(presence);

        String splits[] = presence.getFrom().split("\\/", 2);
        String filteredName = splits[0];
        p.clientTag = splits.length > 1 ? splits[1] : "";

        // Without the caps extension, isCallable keeps its default of false; without the vcard
        // update extension, photoHash stays null.
        ac ext = (ac)packet.getExtension("http://jabber.org/protocol/caps");
        if (null != ext) {
            StringBuilder logInfo = new StringBuilder();
            logInfo.append("GTalkFriendStatusListener, processPacket(), gtalk caps is not null, user name = ");
            logInfo.append(filteredName).append(", isCallable = ").append(ext.c());
            Logger.debug(logInfo.toString());

            p.isCallable = ext.c();
        }
        ab vcard = (ab)packet.getExtension("vcard-temp:x:update");
        if (null != vcard) {
            p.photoHash = vcard.c();
        }
        // Flagged for now; selectPresenceInfo below clears the flag on every entry in the list and
        // sets it on the one it picks.
        p.isPrimary = true;

        StringBuilder logInfo = new StringBuilder();
        logInfo.append("GTalkFriendStatusListener, processPacket(), presence = ").append(presence);
        logInfo.append(", type = ").append(presence.a());
        logInfo.append(", user name = ").append(filteredName);
        logInfo.append(", client tag = ").append(p.clientTag);
        logInfo.append(", is callable = ").append(p.isCallable);
        logInfo.append(", photo hash = ").append(p.photoHash);
        Logger.debug(logInfo.toString());

        PresenceInfo oldPrimaryPresenceInfo = null;
        PresenceInfo newPrimaryPresenceInfo = null;

        List presenceList = (List)(presenceMgr.presenceMap.get(filteredName));
        // Lists are created on a user's first presence. A new user has no old primary, which later
        // forces both the notification and the vcard fetch.
        if (null == presenceList) {
            presenceList = new LinkedList();

            Logger.debug("GTalkFriendStatusListener, processPacket(), add presence list to map, user name = " + filteredName
                    + ", presence list = " + presenceList);

            presenceMgr.presenceMap.put(filteredName, presenceList);
        } else {
            if (presenceList.size() > 0) {
                for (int i = 0; i < presenceList.size(); i++) {
                    PresenceInfo presenceInfo = (PresenceInfo)presenceList.get(i);
                    if (presenceInfo.isPrimary) {
                        oldPrimaryPresenceInfo = presenceInfo;
                        break;
                    }
                }
            }
        }

        int pos = -1;
        // Find the entry from the same resource by client tag, skipping entries whose tag is null;
        // a match is replaced in place, so each tag keeps one entry.
        for (int i = 0; i < presenceList.size(); ++i) {
            PresenceInfo tempInfo = (PresenceInfo)presenceList.get(i);
            if (null == tempInfo || null == tempInfo.clientTag) {
                continue;
            }

            if (tempInfo.clientTag.equals(p.clientTag)) {
                pos = i;
                break;
            }
        }

        if (-1 == pos) {
            Logger.debug("GTalkFriendStatusListener, processPacket(), position = " + pos
                    + ", add presence info to presence info list, user name = " + filteredName);
            presenceList.add(p);
        } else {
            Logger.debug("GTalkFriendStatusListener, processPacket(), position = " + pos
                    + ", set presence info to presence info list, user name = " + filteredName);
            // the old primary captured above stays what the new primary is compared against
            presenceList.set(pos, p);
        }

        newPrimaryPresenceInfo = selectPresenceInfo(presenceList);
        Logger.debug("GTalkFriendStatusListener, processPacket(), presence info for using = " + newPrimaryPresenceInfo);

        // Notify only for a new user or a change in the primary's status or message; a change in
        // priority or callability alone, or a switch to another resource with the same status and
        // message, sends nothing.
        if (null == oldPrimaryPresenceInfo || oldPrimaryPresenceInfo.status != newPrimaryPresenceInfo.status
                || !TextUtils.equals(oldPrimaryPresenceInfo.statusMessage, newPrimaryPresenceInfo.statusMessage)) {

            if (HSConfigContainer.AppId.GVPHONE == EngineTigerImpl.getInstance().getConfig().getAppId()) {
                // The friend is marked as an app user only when the new primary's client tag fully
                // matches clientPattern.
                boolean isAppUser = presenceMgr.clientPattern.matcher(newPrimaryPresenceInfo.clientTag).matches();
                GmailContactDao.getInstance().markFriend(filteredName, isAppUser);
            }

            // Debounce: the pending update is removed and reposted with a 5000 ms delay. Presences
            // for several users arriving 1 s apart therefore produce one batch 5 s after the last,
            // and addGmail keeps every address until then.
            presenceMgr.phone.getGtalkWorkThreadHandler().removeCallbacks(
                    presenceMgr.notifyContactUpdateRunnable);
            presenceMgr.notifyContactUpdateRunnable.addGmail(filteredName);
            presenceMgr.phone.getGtalkWorkThreadHandler()
                    .postDelayed(presenceMgr.notifyContactUpdateRunnable,
                            GTalkPresenceMgr.DURATION_NOTIFY_CONTACT_UPDATE_DELAY);
        }
        
        // The vcard is fetched only for a new user or when the new primary's photo hash differs
        // from the old one's; two null hashes count as equal under TextUtils.equals.
        if (oldPrimaryPresenceInfo != null
                && TextUtils.equals(newPrimaryPresenceInfo.photoHash, oldPrimaryPresenceInfo.photoHash)) {
        	return;
        }
        
        // The fetch runs later on the gtalk work thread, not in this listener; filteredName is
        // captured by the anonymous class.
        presenceMgr.phone.getGtalkWorkThreadHandler().post(new Runnable() {

            @Override
            public void run() {
                GTalkVcard gTalkVcard = presenceMgr.fetchGtalkVcard(filteredName);
                if (null != gTalkVcard) {
                    Logger.debug("processPacket(), fetch gtalk vcard, user name = " + filteredName);

                    GmailContact contact = GmailContactDao.getInstance().getGmailContact(filteredName);
                    // A contact that is not stored gets no update, and neither the contact
                    // notification nor the photo cache refresh is scheduled.
                    if (null == contact) {
                        return;
                    }

                    contact.setFormattedName(gTalkVcard.formattedName);
                    contact.setPhoto(gTalkVcard.avatar);
                    contact.setPhotoHash(gTalkVcard.photoHash);
                    contact.commit();

                    presenceMgr.phone.getGtalkWorkThreadHandler().removeCallbacks(
                            presenceMgr.notifyContactUpdateRunnable);
                    presenceMgr.notifyContactUpdateRunnable.addGmail(filteredName);
                    presenceMgr.phone.getGtalkWorkThreadHandler()
                            .postDelayed(presenceMgr.notifyContactUpdateRunnable,
                                    GTalkPresenceMgr.DURATION_NOTIFY_CONTACT_UPDATE_DELAY);

                    // The photo cache refresh is debounced the same way with a 10000 ms delay, so
                    // a burst of vcard updates triggers one refresh.
                    presenceMgr.phone.getGtalkWorkThreadHandler().removeCallbacks(
                            presenceMgr.refreshPhotoCacheRunnable);
                    presenceMgr.phone.getGtalkWorkThreadHandler().postDelayed(
                            presenceMgr.refreshPhotoCacheRunnable,
                            GTalkPresenceMgr.DURATION_REFRESH_PHOTO_CACHE_DELAY);
                }
            }

        });
    }

    /**
     * Scans once, clearing each isPrimary flag and keeping the entry that isImportantThan the best
     * so far, then flags the winner. Example: A (priority 0) and B (priority 5), both online with
     * non-app tags; B.isImportantThan(A) is true on priority, so B becomes primary. Returns null
     * for a null list.
     */
    private PresenceInfo selectPresenceInfo(List presenceList) {
        PresenceInfo information = null;
        if (null != presenceList) {
            for (int i = 0; i < presenceList.size(); i++) {
                PresenceInfo presenceInfo = (PresenceInfo)presenceList.get(i);
                presenceInfo.isPrimary = false;
                if (null == information) {
                    information = presenceInfo;
                } else if (presenceInfo.isImportantThan(information)) {
                    information = presenceInfo;
                }
            }
            information.isPrimary = true;
        }

        return information;
    }
}
