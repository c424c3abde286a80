/*
 * Turns stored call-log rows into records tagged with a contact and a number label, and tells
 * registered observers when records are added, deleted or marked read. Writes go through
 * getAccountId, which maps the route type and local name to a SIP or XMPP account id and drops the
 * write when none matches. The DAO then stores the row, the single-record fillContactInfo resolves
 * it, and notifyRecordAdded announces it. Queries pass both the Lion and Gtalk account ids to the
 * DAO and resolve the whole batch at once, caching lookups by remote name. Every public method
 * that reaches the DAO first checks that it is not on the main thread.
 */
package com.belrino.tiger.phone;

import android.telephony.PhoneNumberUtils;

import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.ContactManager;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.ICallLogMgr;
import com.belrino.tiger.api.ICallLogMgr.HSCallLogRawData;
import com.belrino.tiger.api.ICallLogMgr.HSCallLogRecord;
import com.belrino.tiger.api.ICallLogMgr.ICallLogObserver;
import com.belrino.tiger.api.IDummyContact;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.contacts.DummyContact;
import com.belrino.tiger.contacts.GmailContact;
import com.belrino.tiger.dao.CallLogDao;
import com.belrino.tiger.dao.GmailContactDao;
import com.belrino.tiger.friends.api.HSBelrinoFriendsMgr;
import com.belrino.tiger.prov.LionAccount;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.Utils;
import com.belrino.tiger.utils.WeakRefLinkedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton obtained through getInstance; the constructor binds the ProvMgr and
 * CallLogDao singletons once.
 */
public class CallLogMgr implements ICallLogMgr {

    private CallLogDao callLogDao;
    private ProvMgr provMgr;
    /**
     * addCallLogObserver puts new observers at the front of this list, and the notify methods skip
     * null entries while iterating it.
     */
    private WeakRefLinkedList<ICallLogObserver> observers;

    private static CallLogMgr instance = null;

    private CallLogMgr() {
        provMgr = ProvMgr.getInstance();
        callLogDao = CallLogDao.getInstance();
        observers = new WeakRefLinkedList<ICallLogObserver>();
    }

    /*
     * Fill contact info.
     */
    private List<HSCallLogRecord> fillContactInfo(List<HSCallLogRawData> rawDatas) {
        // Resolves the batch in input order. A record copies its contact and label from the
        // previous record when the remote name repeats. Otherwise it reads them from the per-batch
        // cache, or it does a full lookup whose result is then cached. For names A, A, B, A: the
        // first A is looked up, the second copies it, B is looked up, and the last A is read from
        // tempRecord with its label from tempLabelRecord.
        Logger.d("fillContactInfo(raw datas) start");
        List<HSCallLogRecord> result = new ArrayList<HSCallLogRecord>();
        // These one-slot holders let the three-argument lookup load each contact list lazily, at
        // most once for the whole batch, and keep it for later records.
        List<IPhoneContact.HSContactContent>[] phoneContacts = new List[1];
        List<IPhoneContact.HSContactContent>[] gmailContacts = new List[1];
        // Both caches are keyed by remote name: tempRecord holds the resolved contact, and
        // tempLabelRecord holds the first record resolved for that name, whose label later cache
        // hits reuse.
        Map<String, IContactBase> tempRecord = new HashMap<String, IContactBase>();
        Map<String, HSCallLogRecord> tempLabelRecord = new HashMap<String, HSCallLogRecord>();
        for (HSCallLogRawData rawData : rawDatas) {
            HSCallLogRecord record = new HSCallLogRecord();
            record.rawData = rawData;
            if(result.size() == 0 || !record.rawData.remotePartyName.equals(result.get(result.size() - 1).rawData.remotePartyName)){
                record.contact = tempRecord.get(record.rawData.remotePartyName);
                // A cached null contact counts as a miss, so that name is looked up again and
                // re-cached.
                if(record.contact == null){
                    fillContactInfo(record, phoneContacts, gmailContacts);
                    tempRecord.put(record.rawData.remotePartyName, record.contact);
                    tempLabelRecord.put(record.rawData.remotePartyName, record);
                }else{
                    record.label = tempLabelRecord.get(record.rawData.remotePartyName).label;
                }
            }else{
                record.contact = result.get(result.size() - 1).contact;
                record.label = result.get(result.size() - 1).label;
            }

            // Records with the same remote name share one contact object, so flagging a dummy
            // contact as a friend on a SIP-to-SIP call shows on every record that holds it.
            if (record.contact instanceof IDummyContact) {
                if (RouteType.SIP_TO_SIP == record.rawData.routeType) {
                    ((IDummyContact)record.contact).markFriend(true);
                }
            }
            
            result.add(record);
        }
        
        Logger.d("fillContactInfo(raw datas) end");
        return result;
    }

    /**
     * Single-record lookup used by the write paths. It loads both the type-0 list used for numbers
     * and the type-1 list used for addresses before delegating.
     */
    private void fillContactInfo(HSCallLogRecord record) {
        List<IPhoneContact.HSContactContent>[] phoneContacts = new List[1];
        phoneContacts[0] = ContactManager.getContactsByType(0);
        List<IPhoneContact.HSContactContent>[] gmailContacts = new List[1];
        gmailContacts[0] = ContactManager.getContactsByType(1);
        fillContactInfo(record, phoneContacts, gmailContacts);
    }

    /**
     * Sets record.contact, and sets record.label when a contact-list entry matches. A name without
     * '@' is matched against type-0 entries with PhoneNumberUtils.compare, so differently
     * formatted numbers can match. A name with '@' is first looked up in GmailContactDao, then
     * matched exactly against type-1 entries. The first match wins; with none, a DummyContact is
     * built from the name and its HSBelrinoFriendsMgr friend status. Null list slots are filled
     * here, which is how the batch caller shares them.
     */
    private void fillContactInfo(HSCallLogRecord record, List<IPhoneContact.HSContactContent>[] phoneContacts, List<IPhoneContact.HSContactContent>[] gmailContacts) {
        Logger.d("fillContactInfo(), start");

        if (!record.rawData.remotePartyName.contains("@")) {
            // phone number.
            if (phoneContacts[0] == null) {
                phoneContacts[0] = ContactManager.getContactsByType(0);
            }
            IPhoneContact.HSContactContent contactContent = null;
            for (IPhoneContact.HSContactContent contact : phoneContacts[0]) {
                if (PhoneNumberUtils.compare(record.rawData.remotePartyName, contact.getContent())) {
                    contactContent = contact;
                    break;
                }
            }
            if (contactContent == null) {
                record.contact = new DummyContact(record.rawData.remotePartyName, HSBelrinoFriendsMgr.isFriend(record.rawData.remotePartyName));
                Logger.d("fillContactInfo(), end");
                return;
            } else {
                record.contact = ContactManager.getPhoneContact(contactContent.getContactId());
                Logger.d("fillContactInfo(), number = " + contactContent.getContent() + ", label = " + contactContent.getLabel());
                record.label = contactContent.getLabel();
                Logger.d("fillContactInfo(), end");
                return;
            }

        } else {
            // gmail account.
            GmailContact gmailContact = GmailContactDao.getInstance().getGmailContact(record.rawData.remotePartyName);
            // A stored Gmail contact takes priority over the contact list and leaves the label
            // unset.
            if (gmailContact == null) {
                if (gmailContacts[0] == null) {
                    gmailContacts[0] = ContactManager.getContactsByType(1);
                }
                IPhoneContact.HSContactContent gmailContactContent = null;
                for (IPhoneContact.HSContactContent contact : gmailContacts[0]) {
                    if (contact.getContent().equals(record.rawData.remotePartyName)) {
                        gmailContactContent = contact;
                        break;
                    }
                }

                if (gmailContactContent != null) {
                    record.contact = ContactManager.getPhoneContact(gmailContactContent.getContactId());
                    record.label = gmailContactContent.getLabel();
                    Logger.d("fillContactInfo(), end");
                    return;
                } else {
                    record.contact = new DummyContact(record.rawData.remotePartyName, HSBelrinoFriendsMgr.isFriend(record.rawData.remotePartyName));
                    Logger.d("fillContactInfo(), end");
                    return;
                }
            } else {
                record.contact = gmailContact;
                Logger.d("fillContactInfo(), end");
                return;
            }
        }
    }
    
    /**
     * Returns -1 when no account matches, and callers reject ids <= 0. SIP routes need a Lion
     * account that knows the local name as a sub-id. XMPP routes need the GTalk account whose
     * Gmail equals local exactly. Any other route type yields -1.
     */
    private long getAccountId(RouteType routeType, String local) {
        Logger.w("getAccountId(), route type = " + routeType + ", local name = " + local);
        if (RouteType.SIP_TO_NUMBER == routeType || RouteType.SIP_TO_SIP == routeType) {
            HSLionAccount lionAccount = ProvMgr.getInstance().getLionAccount();
            if (lionAccount == null) {
                Logger.w("getAccountId(), sip call but lion account is null");
                return -1;
            } else {
                LionAccount account = (LionAccount) lionAccount;
                if (account.getSubId(local) == null) {
                    return -1;
                } else {
                    return account.getId();
                }
            }
        } else if (RouteType.XMPP_TO_NUMBER == routeType || RouteType.XMPP_TO_XMPP == routeType) {
            IGTalkAccount gTalkAccount = ProvMgr.getInstance().getGTalkAccount();
            if (gTalkAccount == null) {
                Logger.w("getAccountId(), xmpp call but google account is null");
                return -1;
            }
            if (gTalkAccount.getGmail().equals(local)) {
                return ProvMgr.getInstance().getGtalkAccountId();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Lazily created under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized CallLogMgr getInstance() {
        if (instance == null) {
            instance = new CallLogMgr();
        }
        return instance;
    }

    @Override
    public void addCallLogObserver(ICallLogObserver o) {
        // Adding at the front gives the most recently added observer the first chance to consume
        // an added record.
        observers.addFirst(o);
    }

    @Override
    public void addMissedCallRecord(String remote, String local, long time, RouteType routeType) {
        Utils.checkNotRunOnMainThread();

        // Calls whose route and local name match no account are dropped with a warning, and
        // observers hear nothing.
        long accountId = getAccountId(routeType, local);
        if (accountId <= 0) {
            Logger.w("insert(), account id <= 0, can not insert");
            return;
        }
        
        // The stored row is resolved to a contact and label before any observer sees it.
        HSCallLogRawData rawData = callLogDao.insertMissedCall(accountId, remote, local, time, routeType);
        HSCallLogRecord record = new HSCallLogRecord();
        record.rawData = rawData;
        
        /*
         * Put label, contact id.
         */
        fillContactInfo(record);
        
        notifyRecordAdded(record);
    }
    
    /* Should be called in background thread. */
    @Override
    public void deleteAll() {
        Utils.checkNotRunOnMainThread();
        // Deletes rows for both the Lion and the Gtalk account id, then tells every observer.
        callLogDao.deleteAll(new long[] {provMgr.getLionAccountId(), provMgr.getGtalkAccountId()});
        
        notifyRecordDeleted();
    }

    @Override
    public void deleteMissedCallLogs() {
        Utils.checkNotRunOnMainThread();
        callLogDao.deleteMissedCallLogs(new long[] {provMgr.getLionAccountId(), provMgr.getGtalkAccountId()});
        
        notifyRecordDeleted();
    }

    @Override
    public List<HSCallLogRecord> getCallLogs() {
        Utils.checkNotRunOnMainThread();
        
        // Passing both account ids returns SIP and XMPP history together; the batch resolver then
        // adds contacts and labels.
        List<HSCallLogRawData> rawDatas = callLogDao.getCallLogData(new long[] {provMgr.getLionAccountId(), provMgr.getGtalkAccountId()});
        List<HSCallLogRecord> result = fillContactInfo(rawDatas);
        return result;
    }

    @Override
    public List<HSCallLogRecord> getCallLogs(long time1, long time2) {
        Utils.checkNotRunOnMainThread();
        
        // Same as getCallLogs, but the DAO limits the rows to the range between the two
        // timestamps.
        List<HSCallLogRawData> rawDatas = callLogDao.getCallLogData(new long[] {provMgr.getLionAccountId(), provMgr.getGtalkAccountId()}, time1, time2);
        List<HSCallLogRecord> result = fillContactInfo(rawDatas);
        return result;
    }

    @Override
    public int getUnreadCallCount() {
        Utils.checkNotRunOnMainThread();
        
        return callLogDao.getUnreadCallCount(new long[] {provMgr.getLionAccountId(), provMgr.getGtalkAccountId()});
    }

    @Override
    public List<HSCallLogRecord> getUnreadCallLogs() {
        Utils.checkNotRunOnMainThread();
        
        // Only unread rows are fetched, and they are resolved like the full history.
        List<HSCallLogRawData> rawDatas = callLogDao.getUnreadCallLogData(new long[] { provMgr.getLionAccountId(), provMgr.getGtalkAccountId() });
        List<HSCallLogRecord> result = fillContactInfo(rawDatas);
        return result;
    }

    public void insert(HSCall call) {
        Utils.checkNotRunOnMainThread();
        
        long accountId = getAccountId(call.getRouteType(), call.getLocalName());
        if (accountId <= 0) {
            Logger.w("insert(), account id <= 0, can not insert");
            return;
        }
        
        HSCallLogRawData rawData = callLogDao.insert(accountId, call);
        // The DAO can return null here, and then nothing is resolved or announced.
        if (rawData != null) {
            HSCallLogRecord record = new HSCallLogRecord();
            record.rawData = rawData;
            
            /*
             * Put label, contact id.
             */
            fillContactInfo(record);
            
            /*
             * Notify observers.
             */
            notifyRecordAdded(record);
        }
    }

    @Override
    public void markRead() {
        Utils.checkNotRunOnMainThread();
        
        // Observers are told only after the DAO has marked the rows read.
        callLogDao.markRead(new long[] {provMgr.getLionAccountId(), provMgr.getGtalkAccountId()});
        notifyUnReadCleared();
    }

    @Override
    public void removeCallLogObserver(ICallLogObserver o) {
        observers.remove(o);
    }

    /**
     * Stops at the first observer that returns true, so observers after it in the list, which were
     * added earlier, never see that record.
     */
    private synchronized void notifyRecordAdded(HSCallLogRecord record) {
        for (ICallLogObserver observer : observers) {
            if (null != observer) {
                // consume the message if the return value is true
                if (observer.onRecordAdded(record)) {
                    break;
                }
            }
        }
    }
    
    /**
     * Unlike added records, deletions and read-clears reach every non-null observer.
     */
    private synchronized void notifyRecordDeleted() {
        for (ICallLogObserver observer : observers) {
            if (null != observer) {
                observer.onRecordDeleted();
            }
        }
    }
    
    private synchronized void notifyUnReadCleared() {
        for (ICallLogObserver observer : observers) {
            if (null != observer) {
                observer.onUnreadCallCleared();
            }
        }
    }
}
