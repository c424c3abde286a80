/*
 * Keeps the local Gmail contact table in step with the GTalk roster. The constructor registers a
 * connectionCreated callback that stores each new connection and attaches gtalkFriendListListener
 * to it. startLoadContacts then runs rosterCheckingRunnable, which hands a new t packet to the
 * connection and reposts itself on the GTalk work-thread handler until the listener sees a RESULT
 * or SET packet or the retry limit is reached. The listener sorts roster items into added and
 * deleted lists and applies them through GmailContactDao inside one SQLite transaction. It then
 * notifies the listener and may start a Google contact sync. addFriend, deleteGTalkFriend and
 * acknowledgeFriendRequest only send packets; they never touch the database themselves.
 */
package com.belrino.tiger.xmpp;

import android.database.sqlite.SQLiteDatabase;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSGmailContactMgr;
import com.belrino.tiger.contacts.ContactFlurryRecorder;
import com.belrino.tiger.contacts.GmailContact;
import com.belrino.tiger.dao.DBHelper;
import com.belrino.tiger.dao.GmailContactDao;
import com.belrino.tiger.friends.ContactFriendsMgr;
import com.belrino.tiger.friends.api.HSBelrinoFriendsMgr;
import com.belrino.tiger.prov.ProvMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.b.a.b.d;
import org.b.a.b.j;
import org.b.a.b.l;
import org.b.a.b.t;
import org.b.a.c_2;
import org.b.a.h;
import org.b.a.m;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * GTalk好友信息管理
 * 
 */
public class GTalkFriendInfoMgr {
    /**
     * Set only by init; getInstance returns null until init has run.
     */
    private static GTalkFriendInfoMgr instance;

    XMPPPhone phone;
    /**
     * Replaced on every connectionCreated callback and null before the first one, which is why
     * isConnected and the reply code in the listener test it for null.
     */
    c_2 connection;

    /**
     * Optional; called from the finally block of every roster update that reaches the database
     * transaction, whether the transaction commits or not.
     */
    IGTalkFriendInfoListener listener;
    /**
     * Runs for each packet passed by the filter built from t.class in connectionCreated; the cast
     * to t below relies on that filter.
     */
    m gtalkFriendListListener = new m() {

        @Override
        public void processPacket(j org_packet) {
            Logger.log("gtalkFriendListChangeListener, processPacket() start, packet = " + org_packet);
            if (null == org_packet) {
                return;
            }

            t roster_packet = (t) org_packet;
            Logger.log("gtalkFriendListChangeListener, processPacket(), roster id = " + roster_packet.getPacketID()
                    + ", roster type = " + roster_packet.getType() + ", roster item count = "
                    + roster_packet.b());
            // Packets of any type other than IQ.Type.RESULT or IQ.Type.SET leave the contacts and the retry loop
            // untouched.
            if (IQ.Type.RESULT != roster_packet.getType() && IQ.Type.SET != roster_packet.getType()) {
                return;
            }

            // Any RESULT or SET packet counts as the roster answer, so the pending retry loop is
            // cancelled here; only a later startLoadContacts starts it again.
            phone.getGtalkWorkThreadHandler().removeCallbacks(rosterCheckingRunnable);

            // A received IQ.Type.SET packet is answered with an empty IQ.Type.RESULT packet that reuses its packet ID
            // and addresses our own JID; no answer is sent when not connected.
            if (IQ.Type.SET == roster_packet.getType()) {
                d receipt = new d() {
                    @Override
                    public String getChildElementXML() {
                        return null;
                    }

                };

                if (null != connection && connection.f()) {
                    receipt.setType(IQ.Type.RESULT);
                    receipt.setPacketID(roster_packet.getPacketID());
                    receipt.setFrom(connection.d());
                    receipt.setTo(connection.d());
                    connection.a(receipt);
                }
            }

            Collection<RosterPacket.Item> rosterItems = roster_packet.c();
            ArrayList<GTalkFriend> added = new ArrayList<>();
            ArrayList<GTalkFriend> deleted = new ArrayList<>();

            for (final RosterPacket.Item item : rosterItems) {
                Logger.log("gtalkFriendListChangeListener, processPacket(), " + "user = " + item.getUser() + ", nick name = " + item.getName() + ", type = " + item.getItemType() + ", status = "
                        + item.getItemStatus());
                GTalkFriend friend = new GTalkFriend(GTalkFriendInfoMgr.this);
                friend.user = item.getUser();
                friend.nickName = item.getName();

                // Items of type RosterPacket.ItemType.both become confirmed friends and RosterPacket.ItemType.none pending ones; RosterPacket.ItemType.remove
                // items are deleted, and any other type is ignored.
                if (RosterPacket.ItemType.both == item.getItemType() || RosterPacket.ItemType.none == item.getItemType()) {
                    friend.isPending = RosterPacket.ItemType.both != item.getItemType();
                    added.add(friend);
                } else if (RosterPacket.ItemType.remove == item.getItemType()) {
                    deleted.add(friend);
                }

            }

            // The recorded count includes pending items, and it is recorded even when the packet
            // changes nothing below.
            ContactFlurryRecorder.recordGtalkImportedContactsFlurry(phone.getContext(), added.size());
            // Returning here skips the transaction entirely, so the listener is not called for a
            // packet with no both, none or remove items.
            if (added.isEmpty() && deleted.isEmpty()) {
                Logger.log("gtalkFriendListChangeListener, processPacket() end, gtalk friend list is empty");
                return;
            }

            // When ProvMgr returns -1, the whole update is dropped, including deletions.
            long accountId = ProvMgr.getInstance().getGtalkAccountId();
            if (accountId == -1) {
                Logger.log("gtalkFriendListChangeListener, account id = " + accountId);
                return;
            }

            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            // Declared outside try (it was declared inside and read after finally, which does not compile).
            boolean needSyncContact = false;
            // Writes made on db between beginTransaction and endTransaction are kept only if
            // setTransactionSuccessful has run. If a DAO call throws, that call is skipped and the
            // transaction rolls back, yet finally still calls the listener.
            db.beginTransaction();

            try {
                GmailContactDao contactDao = GmailContactDao.getInstance();
                // A user with no stored contact is skipped.
                for (GTalkFriend user : deleted) {
                    GmailContact contact = contactDao.getGmailContact(user.user);
                    if (contact != null) {
                        contactDao.delete(contact.getContactId());
                    }
                }

                // With removals only, the transaction is marked successful and contacts are
                // notified here. The return still passes through finally, which commits and calls
                // the listener, but it skips the notify and sync after the finally block.
                if (added.isEmpty()) {
                    db.setTransactionSuccessful();
                    GmailContactDao.getInstance().notifyContactsUpdated(new ArrayList<GmailContact>());
                    Logger.log("gtalkFriendListChangeListener, gtalk friend list to add is empty");
                    return;
                }

                // Each added friend found here is removed from the map, so whatever is left
                // afterwards is a stored contact that this packet did not list.
                HashMap<String, GmailContact> oldContacts = contactDao.getGmailContactMap();
                for (GTalkFriend contactInfo : added) {
                    String user = contactInfo.nickName;
                    String str = contactInfo.user;

                    if (user == null) {
                        user = str.split("\\@", 2)[0];
                    }
                    GmailContact c = new GmailContact(accountId, str, user, false);

                    c.setInvitePending(contactInfo.isPending);
                    c.setGmail(str);
                    c.setNickName(contactInfo.nickName);
                    GmailContact oldContact = oldContacts.get(str);

                    // A sync is needed when a confirmed friend is new or was stored as pending;
                    // pending items and already confirmed contacts do not trigger one.
                    if ((oldContact == null || oldContact.isInvitePending()) && !contactInfo.isPending) {
                         needSyncContact = true;
                    }
                    // An existing contact keeps its friend and favorite flags, formatted name,
                    // photo and photo hash, which a roster item does not carry; removing it from
                    // oldContacts also protects it from the pruning below.
                    if (oldContact != null) {
                        GmailContact old = oldContacts.get(str);
                        c.setFriend(old.isFriend());
                        c.setFavorite(old.isFavorite());
                        c.setFormattedName(old.getFormattedName());
                        c.setPhoto(old.getPhoto());
                        c.setPhotoHash(old.getPhotoHash());
                        oldContacts.remove(str);
                    }
                    contactDao.save(c);
                }

                // 删除不在gTalk里面多余的联系人
                if (roster_packet.getType() == IQ.Type.RESULT && !oldContacts.isEmpty()) {
                    // Only a RESULT packet prunes. A SET packet lists just the changed items, so
                    // for SET the leftovers in oldContacts are kept.
                    for (Object gmail : oldContacts.keySet()) {
                        GmailContact c = oldContacts.get(gmail);
                        contactDao.delete(c.getContactId());
                    }
                    needSyncContact = true;
                }
               
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                if (listener != null) {
                    listener.onFriendsReceived();
                }
            }

            // Reached only after a transaction that had additions; an exception from the try block
            // propagates before this line.
            GmailContactDao.getInstance().notifyContactsUpdated(new ArrayList<GmailContact>());

            if (needSyncContact){
                // Friends content is marked before startSync is called; the two calls run in that
                // order.
                HSGmailContactMgr.markFriend(HSBelrinoFriendsMgr.getFriendsContent(ContactFriendsMgr.AccountType.GOOGLE), true);
                Logger.log("gtalkFriendListChangeListener, start sync google account contacts, needSyncContact = " + needSyncContact);
                HSGmailContactMgr.startSync();
            }
            Logger.log("gtalkFriendListChangeListener, processPacket() end");
        }

    };

    RosterCheckingRunnable rosterCheckingRunnable;

    public interface IGTalkFriendInfoListener {
        void onFriendsReceived();
    }

    /**
     * Retry loop for the roster request. Each run hands a new t packet to the connection if
     * isConnected, then reposts itself 10 s later while checkingCount is below 5. After
     * resetCount, runs happen with counts 0 through 5, so there are at most six sends over about
     * 50 s. The repost happens even when the send was skipped for lack of a connection.
     */
    static class RosterCheckingRunnable implements Runnable {
        private int checkingCount;
        private static final int MAX_ROSTER_CHECKING_COUNT = 5;
        private static final int DURATION_CHECKING_DELAY = 10 * 1000;

        final GTalkFriendInfoMgr outer;

        RosterCheckingRunnable(GTalkFriendInfoMgr instance) {
            outer = instance;
        }

        public void resetCount() {
            checkingCount = 0;
        }

        @Override
        public void run() {
            try {
                if (outer.isConnected()) {
                    Logger.log("sendRosterPacket(), run(), checking count = " + checkingCount);
                    outer.connection.a(new t());
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Logger.log("java.lang.IllegalStateException : Not connected to server.");
            }

            if (checkingCount < MAX_ROSTER_CHECKING_COUNT) {
                checkingCount++;
                outer.phone.getGtalkWorkThreadHandler().postDelayed(this, DURATION_CHECKING_DELAY);
            }
        }
    };

    private GTalkFriendInfoMgr(XMPPPhone p) {
        phone = p;

        // Packets from later connections also reach gtalkFriendListListener, because each new
        // connection gets it here.
        c_2.a(new h() {

            @Override
            public void connectionCreated(c_2 connection) {
                Logger.log("connectionCreated(), connection = " + connection);
                GTalkFriendInfoMgr.this.connection = connection;
                connection.a(gtalkFriendListListener,
                        new org.b.a.a.e(t.class));
            }
        });

        rosterCheckingRunnable = new RosterCheckingRunnable(this);
    }

    public static GTalkFriendInfoMgr getInstance() {
        return instance;
    }

    /**
     * synchronized so that concurrent first calls build only one instance; later calls return that
     * instance and ignore p.
     */
    public synchronized static GTalkFriendInfoMgr init(XMPPPhone p) {
        if (null == instance) {
            instance = new GTalkFriendInfoMgr(p);
        }
        return instance;
    }

    public void destroy() {

    }
    
    final boolean isConnected() {
        return connection != null && connection.f();
    }

    /**
     * Sends subscribed when accept is true and unsubscribed otherwise. Returns false only when not
     * connected, and in that case nothing is sent.
     */
    public boolean acknowledgeFriendRequest(String user, boolean accept) {
        Logger.log("acknowledgeFriendRequest(), gmail = " + user + ", accept = " + accept);
        boolean suc = true;
        Presence.Type type;
        if (accept) {
            type = Presence.Type.subscribed;
        } else {
            type = Presence.Type.unsubscribed;
        }

        l presence = new l(type);
        presence.setTo(user);
        if (!isConnected()) {
            suc = false;
        } else {
            connection.a((j) presence);
        }
        return suc;
    }

    /**
     * Sends two packets: a SET roster item with no name for user, then a subscribe presence. The
     * connection is checked before each one, so losing it between the two returns false after the
     * roster item has already gone out.
     */
    public boolean addFriend(String user) {
        Logger.log("addFriend(), gmail = " + user);
        boolean suc = true;

        t packet = new t();
        RosterPacket.Item rosterEntry = new RosterPacket.Item(user, null);
        packet.setType(IQ.Type.SET);
        packet.a(rosterEntry);

        if (!isConnected()) {
            Logger.log("addFriend(), not connected, send roster item failed");
            suc = false;
        } else {
            connection.a(packet);

            l presence = new l(Presence.Type.subscribe);
            presence.setTo(user);
            if (!isConnected()) {
                Logger.log("addFriend(), not connected, send subscribe presence failed");
                suc = false;
            } else {
                connection.a((j) presence);
            }

        }

        return suc;
    }

    /**
     * Sends a SET packet whose single item has type remove, and returns false only when not
     * connected. Local contacts are not touched here; gtalkFriendListListener deletes a contact
     * when it receives a remove item.
     */
    public boolean deleteGTalkFriend(String user) {
        boolean suc = true;

        if (!isConnected()) {
            suc = false;
        } else {
            RosterPacket.Item entry = new RosterPacket.Item(user, null);
            entry.setItemType(RosterPacket.ItemType.remove);

            t rosterPacket = new t();
            rosterPacket.a(entry);
            rosterPacket.setType(IQ.Type.SET);

            connection.a(rosterPacket);
        }

        return suc;
    }

    public void setListener(IGTalkFriendInfoListener l) {
        listener = l;
    }

    /**
     * The first attempt runs at once on the calling thread, so the first send is synchronous and
     * only the reposts go through the handler.
     */
    public void startLoadContacts() {
        phone.getGtalkWorkThreadHandler().removeCallbacks(rosterCheckingRunnable);
        rosterCheckingRunnable.resetCount();
        rosterCheckingRunnable.run();
    }

    /**
     * Holds one parsed roster item until the database step; nickName is null when the item has no
     * name.
     */
    static class GTalkFriend {
        public String nickName; // nullable
        final GTalkFriendInfoMgr outer;
        public String user;
        public boolean isPending;

        GTalkFriend(GTalkFriendInfoMgr instance) {
            outer = instance;
        }
    }
}
