/*
 * Holds the presence state for the signed-in account's contacts and wires presence handling into
 * each new connection. The constructor registers a callback that stores every created connection
 * and adds the invitation and status listener/filter pairs to it. GTalkFriendStatusListener then
 * fills presenceMap with one PresenceInfo list per bare address and flags a primary entry, which
 * the query methods read. sendUserPresence publishes the user's own status, and the vcard methods
 * load a name, avatar and photo hash. getInstance returns null until init has run.
 */
package com.belrino.tiger.xmpp;

import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.contacts.ContactPhotoMgr;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.ProvMgr;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.b.a.b.j;
import org.b.a.b.l;
import org.b.a.c_2;
import org.b.a.h;
import org.b.b.c.ac;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

public class GTalkPresenceMgr {
    private static GTalkPresenceMgr instance = null;
    c_2 connection;
    /**
     * An app client has a resource tag of exactly "BelriNo" plus eight hex digits. For example,
     * "BelriNo0a1B2c3D" matches and "BelriNo0a1B2c3" (seven digits) does not.
     */
    // "BelriNo" as the comment, the config tag and XMPPCall.CLIENT_TAG say (it read "MoPlus", a rename leftover).
    Pattern clientPattern = Pattern.compile("^BelriNo[0-9a-fA-F]{8}$");
    /**
     * Maps a user's address without resource to the list of PresenceInfo for that user's client
     * tags.
     */
    ConcurrentHashMap presenceMap = new ConcurrentHashMap();
    XMPPPhone phone = null;

    /**
     * A single shared instance lets GTalkFriendStatusListener cancel and repost it to batch
     * contact updates; both delays below are in milliseconds for postDelayed.
     */
    ContactUpdateRunnable notifyContactUpdateRunnable = new ContactUpdateRunnable(this);
    static long DURATION_NOTIFY_CONTACT_UPDATE_DELAY = 5000;

    Runnable refreshPhotoCacheRunnable = new Runnable() {

        @Override
        public void run() {
            ContactPhotoMgr.getInstance().refreshCache();
        }
    };
    static long DURATION_REFRESH_PHOTO_CACHE_DELAY = 10000;

    public static synchronized GTalkPresenceMgr getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their phone
     * argument.
     */
    public static synchronized GTalkPresenceMgr init(XMPPPhone phone) {
        if (null == instance) {
            instance = new GTalkPresenceMgr(phone);
        }

        return instance;
    }

    /**
     * Returns the entry flagged primary, or null when the address has no list or no flagged entry.
     * The public getters turn null into defaults: false, null, OFFLINE or the empty string.
     */
    private PresenceInfo getPresenceInfo(String gmail) {
        if (presenceMap.containsKey(gmail)) {
            for (PresenceInfo presenceInfo : (List<PresenceInfo>)presenceMap.get(gmail)) {
                if (presenceInfo.isPrimary) {
                    return presenceInfo;
                }
            }
        }
        
        return null;
    }

    private GTalkPresenceMgr(XMPPPhone phone) {
        this.phone = phone;
        // connectionCreated stores the new connection and attaches the listener/filter pairs, so
        // this happens again for every connection created.
        c_2.a(new h() {

            @Override
            public void connectionCreated(c_2 connection) {
                Logger.debug("connectionCreated(), connection = " + connection);

                GTalkPresenceMgr.this.connection = connection;

                connection.a(new GTalkFriendInvitationListener(GTalkPresenceMgr.this),
                        new InvitationFilter(GTalkPresenceMgr.this));

                connection.a(new GTalkFriendStatusListener(GTalkPresenceMgr.this),
                        new StatusFilter(GTalkPresenceMgr.this));
            }
        });
    }

    private boolean isConnected() {
        return null != connection && connection.f();
    }

    public void clear() {
        this.presenceMap.clear();
    }

    public boolean isCallable(String gmail) {
        PresenceInfo presenceInfo = getPresenceInfo(gmail);
        return null != presenceInfo ? presenceInfo.isCallable : false;
    }

    public String getClientTag(String gmail) {
        PresenceInfo presenceInfo = getPresenceInfo(gmail);
        return null != presenceInfo ? presenceInfo.clientTag : null;
    }

    public boolean isAppUser(String gmail) {
        PresenceInfo presenceInfo = getPresenceInfo(gmail);
        // An unknown address gives false; otherwise the primary entry's client tag must fully
        // match clientPattern.
        return null != presenceInfo ? clientPattern.matcher(presenceInfo.clientTag).matches() : false;
    }

    public IGmailContact.XMPPStatus getStatus(String gmail) {
        PresenceInfo presenceInfo = getPresenceInfo(gmail);
        return null != presenceInfo ? presenceInfo.status : IGmailContact.XMPPStatus.OFFLINE;
    }

    public String getStatusMessage(String gmail) {
        PresenceInfo presenceInfo = getPresenceInfo(gmail);
        return null != presenceInfo ? presenceInfo.statusMessage : "";
    }

    public void sendUserPresence(IPhoneMgr.OnlineStatus status, String statusMsg) {
        Logger.debug("setOnlineStatus(), status = " + status + ", status message = " + statusMsg);

        l pres = new l(Presence.Type.available);
        // highest presence priority allowed by XMPP
        pres.a(127);
        // A null or empty message is left out. Only BUSY adds the dnd value, so every other status
        // sends a plain available packet.
        if (!TextUtils.isEmpty(statusMsg)) {
            pres.a(statusMsg);
        }
        pres.addExtension(new ac());

        if (IPhoneMgr.OnlineStatus.BUSY == status) {
            pres.a(Presence.Mode.dnd);
        }

        // Without a connection, or when f() is false, the presence is built but not sent.
        if (isConnected()) {
            pres.setFrom(connection.d());
            connection.a((j)pres);
        }
    }

    /**
     * Returns null when connection.g() is false or loading throws; XMPPException and
     * IllegalArgumentException are logged and swallowed.
     */
    final GTalkVcard fetchGtalkVcard(String gmail) {
        GTalkVcard smackVcard = null;
        try {
            if (!connection.g()) {
                return null;
            }
            GTalkVcard loadedVcard = new GTalkVcard(this);
            VCard buddyVCard = new VCard();
            buddyVCard.load(c_2.real(connection), gmail);
            if (null != buddyVCard.getAvatar()) {
                loadedVcard.avatar = buddyVCard.getAvatar();
            }
            loadedVcard.photoHash = buddyVCard.getAvatarHash();

            String formattedName = buddyVCard.getField("FN");
            loadedVcard.formattedName = null == formattedName ? gmail.split("\\@", 2)[0] : formattedName.split("\\@",
                    2)[0];
            // only hand out the vcard once it has been loaded completely
            smackVcard = loadedVcard;
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Logger.debug("Connection is not authenticated !");
        }

        return smackVcard;
    }

    /**
     * Saves the loaded photo, hash and name onto the provisioned GTalk account and commits with
     * the phone's context; nothing is saved when the load fails or no account exists.
     */
    public void fetchAndSaveGtalkVcard(String gmail) {
        GTalkVcard gTalkVcard = fetchGtalkVcard(gmail);
        if (null != gTalkVcard) {
            GTalkAccount gTalkAccount = (GTalkAccount)ProvMgr.getInstance().getGTalkAccount();
            if (null != gTalkAccount) {
                gTalkAccount.setPhoto(gTalkVcard.avatar);
                gTalkAccount.setPhotoHashCode(gTalkVcard.photoHash);
                gTalkAccount.setFormattedName(gTalkVcard.formattedName);
                gTalkAccount.commit(phone.getContext());
            }
        }

    }


}
