/*
 * Stores, fetches, deletes and downloads chat messages, and groups their threads into per-contact
 * summaries for the message list and search. Calls go through the DAO singletons for message rows
 * and thread rows, then fan out to registered observers through the private notify methods, so a
 * write is persisted first and announced second. Image and audio messages also have local files,
 * which are deleted alongside their rows, and remote data fetched by the image and audio
 * processors using the current account's main id and session id. The shared instance is created
 * only by getInstance(Context); the no-argument getInstance returns null until that has run once.
 */
package com.belrino.tiger.message;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tormerio.contacts.PhoneContact;
import com.tormerio.contacts.api.ContactManager;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessage.MessageState;
import com.belrino.tiger.api.IMessageAudioContent;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IMessageImageContent;
import com.belrino.tiger.api.IMessageMgr;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.contacts.DummyContact;
import com.belrino.tiger.contacts.GmailContact;
import com.belrino.tiger.dao.GmailContactDao;
import com.belrino.tiger.dao.MessageDao;
import com.belrino.tiger.dao.MessageThreadDao;
import com.belrino.tiger.dao.MessageThreadDao.MessageThread;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.phone.PhoneMgr;
import com.belrino.tiger.prov.LionAccount;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.Utils;
import com.belrino.tiger.utils.WeakRefLinkedList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The class to manage message data.
 */
public class MessageMgr implements IMessageMgr{
    /**
     * Single shared instance, created lazily under the class lock in getInstance(Context).
     */
    private static MessageMgr instance = null;
    private MessagePhotoMgr photoMgr;
    /**
     * Observers are added at the head, so the most recently added observer is notified first;
     * entries can come back null during iteration and every notify loop skips them.
     */
    private WeakRefLinkedList<IMessageObserver> observers;
    /**
     * Both DAOs are singletons fetched once when the manager is constructed and shared by all
     * methods below.
     */
    private MessageDao messageDao = MessageDao.getInstance();
    private MessageThreadDao messageThreadDao = MessageThreadDao.getInstance();

    private MessageMgr(Context context){
        photoMgr = MessagePhotoMgr.getInstance(context);
        observers = new WeakRefLinkedList<IMessageObserver>();
    }
    
    /**
     * Picks the processor class from the message's content type; returns null when no account is
     * provisioned or the type is not TEXT, AUDIO, IMAGE or STICKER, so callers must check for null
     * before using it.
     */
    public static MessageProcessor createMessageProcessor(Context context,
            MessageBase message, Handler handler) {
        MessageProcessor processor = null;
        HSLionAccount account = ProvMgr.getInstance().getLionAccount();
        if (null != account) {
            LionAccount lionAccount = (LionAccount) account;
            switch (message.getContent().getContentType()) {
            case TEXT:
                processor = new MessageTextProcessor(context, message, handler);
                break;
            case AUDIO:
                // Audio and image processors need the app id plus the account's main id and
                // session id for the remote transfer; text and sticker processors do not.
                processor = new MessageAudioProcessor(context, message,
                        EngineTigerImpl.getInstance().getConfig().getAppId().get(),
                        lionAccount.getMainId(), lionAccount.getSessionID(), handler);
                break;
            case IMAGE:
                processor = new MessageImageProcessor(context, message,
                        EngineTigerImpl.getInstance().getConfig().getAppId().get(),
                        lionAccount.getMainId(), lionAccount.getSessionID(), handler);
                break;
            case STICKER:
                processor = new MessageStickerProcessor(context, message, handler);
                break;
            default:
                processor = null;
                break;
            }
        }
        return processor;
    }

    /**
     * Removes the local media files of a message: both photo and thumbnail for images, the single
     * file for audio, nothing for other types. Empty paths are skipped and a failed delete is
     * ignored, so the method never throws on missing files.
     */
    final void deleteMessageFiles(IMessage msg) {
        Logger.debug("deleteMessageFiles(), message content = " + msg.getContent());
        switch (msg.getContent().getContentType()) {
        case IMAGE:
            IMessageImageContent image = (IMessageImageContent) msg.getContent();
            Logger.debug("deleteMessageFiles(), photo file path = " + image.getPhotoFilePath()
                    + ", thumbnail file path = " + image.getThumbnailFilePath());
            if (!TextUtils.isEmpty(image.getPhotoFilePath())) {
                File file = new File(image.getPhotoFilePath());
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
            }
            if (!TextUtils.isEmpty(image.getThumbnailFilePath())) {
                File file = new File(image.getThumbnailFilePath());
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
            }
            break;
        case AUDIO:
            IMessageAudioContent audio = (IMessageAudioContent) msg.getContent();
            if (!TextUtils.isEmpty(audio.getFilePath())) {
                File file = new File(audio.getFilePath());
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Starts a remote fetch for image or audio content with the current account's credentials on
     * the calling thread; does nothing for other types or when no account is provisioned. Unlike
     * download(IMessage), it neither checks nor changes the message state.
     */
    public static void download(MessageBase message, Handler handler) {
        switch (message.getContent().getContentType()) {
        case IMAGE:
        case AUDIO:
            HSLionAccount account = ProvMgr.getInstance().getLionAccount();
            if (null != account) {
                LionAccount la = (LionAccount) account;
                if (IMessage.ContentType.IMAGE == message.getContent().getContentType()) {
                    MessageImageProcessor.download(EngineTigerImpl.getInstance().getConfig()
                            .getAppId().get(), la.getMainId(), la.getSessionID(), message, handler);
                } else {
                    MessageAudioProcessor.download(EngineTigerImpl.getInstance().getConfig()
                            .getAppId().get(), la.getMainId(), la.getSessionID(), message, handler);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns null until getInstance(Context) has created the instance, so callers that cannot
     * supply a Context depend on earlier initialisation.
     */
    public synchronized static MessageMgr getInstance(){
    	return instance;
    }
    
    /**
     * Get MessageMgr instance (singleton)
     * @return Return MessageMgr instance
     */
    public synchronized static MessageMgr getInstance(Context context){
        if (instance == null){
            instance = new MessageMgr(context);
        }
        return instance;
    }
    
    /**
     * Maps a contact to the thread numbers stored in the database that belong to it, returning
     * them in their stored form so the DAO queries that take this list match rows exactly. Any
     * contact that is neither a PhoneContact nor a GmailContact is cast to DummyContact, whose
     * display name is taken as an email when it contains '@' and as a phone number otherwise.
     */
    private List<String> getMatchedMessageNumbers(IContactBase contact) {
        // initialize the message sender list
        List<String> senders = new ArrayList<String>();

        List<String> numbers = new ArrayList<String>();
        List<String> emails = new ArrayList<String>();
        if (contact instanceof PhoneContact) {
            PhoneContact phoneContact = (PhoneContact) contact;
            for (IPhoneContact.HSContactContent data : phoneContact.getNumbers()) {
                numbers.add(data.getValue());
            }
            for (IPhoneContact.HSContactContent data : phoneContact.getEmails()) {
                emails.add(data.getValue());
            }
        } else if (contact instanceof GmailContact) {
            GmailContact gmailContact = (GmailContact) contact;
            emails.add(gmailContact.getGmail());
        } else {
            DummyContact dummyContact = (DummyContact) contact;
            String name = dummyContact.getDisplayName();
            if (name.contains("@")) {
                emails.add(name);
            } else {
                numbers.add(name);
            }
        }

        // Scans every thread, not just unread ones. A thread number containing '@' is matched by
        // exact string equality against the emails; any other number uses
        // PhoneNumberUtils.compare, which tolerates formatting differences such as spaces or
        // dashes. Each thread is added at most once thanks to the break.
        List<MessageThread> msgThreads = messageThreadDao.findMessageThead(false);
        for (MessageThread msgThread : msgThreads) {
            if (msgThread.number.contains("@")) {
                // compare to find if message sender exists before.
                for (String email : emails) {
                    if (email.equals(msgThread.number)) {
                        senders.add(msgThread.number);
                        break;
                    }
                }
            } else {
                for (String number : numbers) {
                    if (PhoneNumberUtils.compare(number, msgThread.number)) {
                        senders.add(msgThread.number);
                        break;
                    }
                }
            }
        }

        return senders;
    }

    @Override
    public void addMessageObserver(IMessageObserver observer) {
        // Added at the head of the list, which matters for notifyMessageCreated because it stops
        // at the first observer that returns true.
        observers.addFirst(observer);
    }

    @Override
    public void delete(IContactBase contact) {
        // Database work, so callers must be off the main thread.
        Utils.checkNotRunOnMainThread();
        List<String> numbers = getMatchedMessageNumbers(contact);
        messageThreadDao.delete (numbers);
        // The messages are fetched before their rows are deleted, because afterwards the query
        // would find nothing and their files could not be located.
        final List<IMessage> messages = messageDao.getAllMessages(numbers, -1, -1);
        // File deletion runs on its own thread while the rows are deleted on the calling thread;
        // the captured list keeps the paths available after the rows are gone. No deletion
        // notification is sent to observers here, unlike delete(IMessage).
        Thread thread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                for (IMessage message : messages) {
                    deleteMessageFiles(message);
                }
            }
        });
        thread.start();
        messageDao.delete (messages);
    }
    
    @Override
    public void delete(IMessage message) {
        Utils.checkNotRunOnMainThread();
        // Files go first while the content still holds their paths, then the message row, then the
        // thread entry, and observers hear about it last.
        deleteMessageFiles(message);
        messageDao.delete(message);
        messageThreadDao.deleteMessage(message);
        notifyMessageDeleted(message);
    }

    @Override
    public void download(IMessage message) {
        Logger.debug("download(), message state = " + message.getMessageState());
        // A download already in progress is left alone, which keeps repeated taps from starting a
        // second transfer.
        if (IMessage.MessageState.DOWNLOADING != message.getMessageState()
                && IMessage.MessageState.RECEIVING != message.getMessageState()) {
            if (IMessage.ContentType.IMAGE == message.getContent().getContentType()) {
                MessageImageContent imageContent = (MessageImageContent) message.getContent();
                // Both local files present means nothing is left to fetch.
                if (!TextUtils.isEmpty(imageContent.getThumbnailFilePath())
                        && !TextUtils.isEmpty(imageContent.getPhotoFilePath())) {
                    Logger.debug("download(), both thumbnail and photo are downloaded, do nothing");
                } else if (TextUtils.isEmpty(imageContent.getPhotoRemotePath())
                        || 0 == imageContent.getPhotoHeight()
                        || 0 == imageContent.getPhotoWidth()) {
                    Logger.debug("download(), full image is empty or null, "
                            + "or width height have problem, discard");
                } else {
                    final MessageState newState;
                    // No thumbnail yet means the message is still being received (RECEIVING); a
                    // thumbnail already on disk means only the full photo is pending
                    // (DOWNLOADING).
                    if (TextUtils.isEmpty(imageContent.getThumbnailFilePath())) {
                        newState = IMessage.MessageState.RECEIVING;
                    } else {
                        newState = IMessage.MessageState.DOWNLOADING;
                    }
                    // The new state is set on the object and persisted and broadcast before the
                    // worker starts, so a second call sees DOWNLOADING or RECEIVING and returns
                    // early.
                    message.setMessageState(newState);
                    updateMessageState(message.getId(), message.isOutgoing(), message.getRouteType(),
                            newState);
                    Thread downloadImage = new Thread(new Runnable() {
                        public void run() {
                            HSLionAccount account = ProvMgr.getInstance().getLionAccount();
                            if (null != account) {
                                LionAccount lionAccount = (LionAccount) account;
                                Logger.debug("download(), message state = " + message.getMessageState());
                                // Runs on the worker thread with a null handler; the processor is
                                // passed the MessageBase itself, so the caller's message must be a
                                // MessageBase.
                                MessageImageProcessor.download(
                                        EngineTigerImpl.getInstance().getConfig().getAppId().get(),
                                        lionAccount.getMainId(), lionAccount.getSessionID(), (MessageBase) message, null);
                            }
                        }
                    });
                    downloadImage.start();
                }
            } else if (IMessage.ContentType.AUDIO == message.getContent().getContentType()) {
                MessageAudioContent audioContent = (MessageAudioContent) message.getContent();
                // A non-empty local path means the audio is already stored.
                if (!TextUtils.isEmpty(audioContent.getFilePath())) {
                    Logger.debug("download(), audio file path already exists");
                } else {
                    // Audio has no thumbnail stage, so it always moves straight to RECEIVING
                    // before the worker thread fetches it.
                    message.setMessageState(IMessage.MessageState.RECEIVING);
                    updateMessageState(message.getId(), message.isOutgoing(), message.getRouteType(),
                            IMessage.MessageState.RECEIVING);
                    Thread downloadImage = new Thread(new Runnable() {
                        public void run() {
                            HSLionAccount account = ProvMgr.getInstance().getLionAccount();
                            if (null != account) {
                                LionAccount lionAccount = (LionAccount) account;
                                MessageAudioProcessor.download(
                                        EngineTigerImpl.getInstance().getConfig().getAppId().get(),
                                        lionAccount.getMainId(), lionAccount.getSessionID(), (MessageBase) message, null);
                            }
                        }
                    });
                    downloadImage.start();
                }
            }
        } else {
            Logger.debug("message state is DOWNLOADING or RECEIVING, do nothing");
        }
    }

    public IMessage getMessage(long id){
        return messageDao.getMessage(id);
    }

    @Override
    public List<HSMessageSummaryRecord> getMessageSummaries(boolean unreadOnly) {
        // Sorted by default; searchMessages asks for the unsorted form because it sorts its own
        // result.
        return getMessageSummaries(unreadOnly, true);
    }

    /**
     * Groups threads by contact: each thread is matched to a Gmail contact, then to a phone
     * contact's email, or for non-email numbers to a phone contact's number, and threads of one
     * contact share a record. Threads that match no contact each get their own record with a
     * DummyContact.
     */
    public List<HSMessageSummaryRecord> getMessageSummaries(boolean unreadOnly, boolean sort) {
        Logger.debug("MessageMgr", "getMessageSummaries(), start, only unread = " + unreadOnly
                + "--------------------------");
        Utils.checkNotRunOnMainThread();

        // Step 1: initialize the stores
        final List<HSMessageSummaryRecord> msgSummaryRecords = new ArrayList<HSMessageSummaryRecord>();
        List<IPhoneContact.HSContactContent> phoneNumbers = null;
        List<IPhoneContact.HSContactContent> phoneEmails = null;
        List<IContactBase> gmails = null;
        // Keyed by contact id so that several threads of the same contact, such as two of its
        // numbers, end in one record; Gmail records use the id as returned and phone records use a
        // boxed Long.
        final Map<Object, HSMessageSummaryRecord> recordCache = new HashMap<Object, HSMessageSummaryRecord>();

        // Step 2: load message threads from database
        Logger.debug("MessageMgr", "getMessageSummaries(), call " +
                "MessageThreadDao.findMessageThread() start");
        final List<MessageThread> msgThreads = messageThreadDao.findMessageThead(unreadOnly);
        Logger.debug("MessageMgr", "getMessageSummaries(), call " +
                "MessageThreadDao.findMessageThread() end");

        // Step 3.1: Parse the message threads to merge into the message summary records
        for (MessageThread msgThread : msgThreads) {
            Logger.debug("MessageMgr", "getMessageSummaries(), msg thread = " + msgThread);
            if (msgThread.number.contains("@")) {
                // Contact lists are loaded lazily and only once per call, so a run with no email
                // threads never queries Gmail contacts.
                if (null == gmails) {
                    gmails = GmailContactDao.getInstance().getGmailContacts();
                }

                boolean matched = false;
                for (IContactBase gmailContact : gmails) {
                    GmailContact gmail = (GmailContact) gmailContact;
                    if (gmail.getGmail().equals(msgThread.number)) {
                        matched = true;
                        HSMessageSummaryRecord record = recordCache.get(gmail.getContactId());
                        if (null == record) {
                            Logger.debug("getMessageSummaries(), new gmail contact message summary "
                                    + "record, contact id = " + gmail.getContactId());
                            record = new HSMessageSummaryRecord();
                            record.contact = gmail;
                            recordCache.put(gmail.getContactId(), record);
                            msgSummaryRecords.add(record);
                        }
                        record.msgThreads.add(msgThread);
                        break;
                    }
                }
                // The list loaded with type 1 is compared against email thread numbers, and the
                // one loaded with type 0 (below) against phone numbers.
                if (!matched) {// fall back to the e-mail addresses of phone contacts
                    if (null == phoneEmails) {
                        phoneEmails = ContactManager.getContactsByType(1);
                    }
                    for (IPhoneContact.HSContactContent email : phoneEmails) {
                        if (email.getValue().equals(msgThread.number)) {
                            HSMessageSummaryRecord record = recordCache.get(Long.valueOf(email
                                    .getContactId()));
                            if (null == record) {
                                Logger.debug("getMessageSummaries(), new phone contact message summary"
                                        + " record, contact id = " + email.getContactId());
                                record = new HSMessageSummaryRecord();
                                // The full phone contact is loaded only when its first thread is
                                // seen; later threads of the same contact reuse the cached record.
                                record.contact = ContactManager.getPhoneContact(email.getContactId());
                                recordCache.put(Long.valueOf(email.getContactId()), record);
                                msgSummaryRecords.add(record);
                            }
                            record.msgThreads.add(msgThread);
                            break;
                        }
                    }
                }
            } else {
                if (null == phoneNumbers) {
                    phoneNumbers = ContactManager.getContactsByType(0);
                }
                for (IPhoneContact.HSContactContent number : phoneNumbers) {
                    // Loose number comparison, so a thread stored without separators still matches
                    // a contact number written with spaces or dashes.
                    if (PhoneNumberUtils.compare(number.getValue(), msgThread.number)) {
                        HSMessageSummaryRecord record = recordCache
                                .get(Long.valueOf(number.getContactId()));
                        if (null == record) {
                            Logger.debug("getMessageSummaries(), new phone contact message summary"
                                    + " record, contact id = " + number.getContactId());
                            record = new HSMessageSummaryRecord();
                            record.contact = ContactManager.getPhoneContact(number.getContactId());
                            recordCache.put(Long.valueOf(number.getContactId()), record);
                            msgSummaryRecords.add(record);
                        }
                        record.msgThreads.add(msgThread);
                        break;
                    }
                }
            }
        }

        // Step 3.2: merge message thread information into the message summary records
        for (HSMessageSummaryRecord summaryRecord : msgSummaryRecords) {
            // Adds up unread counts and picks the thread with the latest serverDate as the
            // representative; for example threads with 2 and 3 unread and serverDates 100 and 200
            // give unreadCount 5 with the serverDate 200 thread representing. On equal dates the
            // first thread is kept.
            int unReadCount = 0;
            for (MessageThread msgThread : summaryRecord.msgThreads) {
                unReadCount += msgThread.unreadCount;
                if (null == summaryRecord.representThread
                        || summaryRecord.representThread.serverDate < msgThread.serverDate) {
                    summaryRecord.representThread = msgThread;
                }
                summaryRecord.unreadCount = unReadCount;
                // Removing matched threads from the loaded list leaves only unmatched ones for
                // Step 3.3; this removes from msgThreads while iterating the record's own list,
                // not msgThreads.
                msgThreads.remove(msgThread);
            }
        }

        // Step 3.3: create records with a dummy contact for the threads that
        // matched no contact
        for (MessageThread msgThread : msgThreads) {
            HSMessageSummaryRecord record = new HSMessageSummaryRecord();
            // Each unmatched thread gets its own record, so two unknown numbers never merge even
            // if they look alike.
            record.contact = new DummyContact(msgThread.number, false);
            record.msgThreads.add(msgThread);
            record.representThread = msgThread;
            record.unreadCount = msgThread.unreadCount;
            msgSummaryRecords.add(record);
        }

        // Step 4: sort the message summary records and return
        if (sort) {
            // Uses the natural ordering of HSMessageSummaryRecord.
            Collections.sort(msgSummaryRecords);
        }
        Logger.debug("getMessageSummaries(), end, msgSummaryRecords size = " + msgSummaryRecords.size()
                + "--------------------------");
        return msgSummaryRecords;
    }

    @Override
    public List<IMessage> getMessages(IContactBase contact, int maxRecords, long lastDid) {
        Utils.checkNotRunOnMainThread();
        List<String> numbers = getMatchedMessageNumbers(contact);
        final List<IMessage> messages = messageDao.getAllMessages(numbers, maxRecords, lastDid);
        Collections.reverse(messages);
        return messages;
    }

    @Override
    public List<IMessage> getMessages(List<String> numbers, int maxRecords, long lastDid) {
        // Same as the contact version but takes thread numbers directly and skips the main-thread
        // check.
        final List<IMessage> messages = messageDao.getAllMessages(numbers, maxRecords, lastDid);
        Collections.reverse(messages);
        return messages;
    }

    public ArrayList<MessageBase> getReceiptMessage(){
    	Utils.checkNotRunOnMainThread();
        return messageDao.getReceiptMessage();
    }

    @Override
    public int getUnreadCount() {
        Utils.checkNotRunOnMainThread();
        return messageThreadDao.getUnReadCount();
    }

    /**
     * The thread is updated and observers told only when the insert returns a non-negative id; the
     * id is returned in both cases so the caller can tell them apart.
     */
    public long insertMessage(MessageBase message) {
        Logger.debug("insertMessage(), message = " + message);
        long id = messageDao.insert(message);
        if (id >= 0) {
            messageThreadDao.insertMessage(message);
            notifyMessageCreated(message);
        }
        return id;
    }

    public boolean isSameMinuteMsgExist(String sender, String body,String foreignKey, 
    		boolean isFrom,IPhoneMgr.RouteType type,long serverData){
        // Passes straight to the DAO, which decides whether a message with the same sender, body,
        // key, direction and route already exists in the same minute of serverData.
        return messageDao.isSameMinuteMsgExist(sender, body,foreignKey, isFrom, type, serverData);
    }

    /**
     * Stops at the first observer that returns true, so that observer consumes the event and
     * observers after it, which are the ones added earlier, never see it.
     */
    private synchronized void notifyMessageCreated(IMessage message) {
        for (IMessageObserver observer : observers) {
            if (null != observer &&  observer.onMessageCreated(message)) {
                return;
            }
        }
    }

    /**
     * Unlike creation, every non-null observer sees deletion, media and state events regardless of
     * what the others do.
     */
    private synchronized void notifyMessageDeleted(IMessage message) {
        for (IMessageObserver observer : observers) {
            if (null != observer) {
                observer.onMessageDeleted(message);
            }
        }
    }

    private synchronized void notifyMessageMediaInfoUpdated(long id, IMessageContent info) {
        for (IMessageObserver observer : observers) {
            if (null != observer) {
                observer.onMessageMediaInfoUpdated(id, info);
            }
        }
    }

    private synchronized void notifyMessageReadState(List<Long> msgs, int readState) {
        for (IMessageObserver observer : observers) {
            if (null != observer) {
                observer.onMessageReadStateChanged(msgs, readState);
            }
        }
    }

    private synchronized void notifyMessageStatusChanged(long id, boolean fromUi, RouteType rt,
            MessageState status) {
        for (IMessageObserver observer : observers) {
            if (null != observer) {
                observer.onMessageStatusChanged(id, fromUi, rt, status);
            }
        }
    }

    @Override
    public void loadThumbnail(ImageView view, String key, int type) {
    	// The type argument is ignored; only the key is used.
    	photoMgr.loadThumbnail(view, key);
    }

    @Override
    public void markReceivedMessagePlayed(IMessage message) {
        Logger.debug("message = " + message);
        Utils.checkNotRunOnMainThread();
        messageDao.setMessageReadState(message, 2);
        PhoneMgr.getInstance().sendReceipt(IPhoneMgr.PhoneType.SIP_PHONE);
        messageThreadDao.clearUnreadCount(message);
    }

    @Override
    public void markReceivedMessageRead(IContactBase contact) {
        Logger.debug("contact = " + contact);
        Utils.checkNotRunOnMainThread();
        // Marks all received messages of every thread matched to the contact, sends receipts, then
        // clears those threads' unread counts.
        List<String> numbers = getMatchedMessageNumbers(contact);
        messageDao.setReceivedMessageRead(numbers);
        PhoneMgr.getInstance().sendReceipt(IPhoneMgr.PhoneType.SIP_PHONE);
        messageThreadDao.clearUnreadCount(numbers);
    }

    @Override
    public void markReceivedMessageRead(IMessage message) {
        Logger.debug("message = " + message);
        Utils.checkNotRunOnMainThread();
        messageDao.setMessageReadState(message, 1);
        PhoneMgr.getInstance().sendReceipt(IPhoneMgr.PhoneType.SIP_PHONE);
        messageThreadDao.clearUnreadCount(message);
    }
    
    @Override
    public void markReceivedMessageRead(List<String> destNumber) {
        messageDao.setReceivedMessageRead(destNumber);
        PhoneMgr.getInstance().sendReceipt(IPhoneMgr.PhoneType.SIP_PHONE);
        messageThreadDao.clearUnreadCount(destNumber);
    }

    @Override
    public void removeMessageObserver(IMessageObserver observer) {
        observers.remove(observer);
    }

    @Override
    public List<HSMessageSummaryRecord> searchMessages(String arg) {
        Utils.checkNotRunOnMainThread();
        List<HSMessageSummaryRecord> matchedRecords = new ArrayList<HSMessageSummaryRecord>();
        List<HSMessageSummaryRecord> records = getMessageSummaries(false, false);
        // get matched message records first
        List<IMessage> messages = messageDao.getMatchedMessages(arg);

        // find content match records
        for (HSMessageSummaryRecord record : records) {
            boolean hasMatched = false;
            for (IMessage message : messages) {
                // findMatchedMessageThread picks the thread of this record that holds the message;
                // a null result means the message belongs to another contact.
                MessageThread mt = record.findMatchedMessageThread(message);
                if (null != mt) {
                    hasMatched = true;
                    HSMessageSummaryRecord matchedRecord = new HSMessageSummaryRecord(record);
                    matchedRecord.representThread = MessageThread.createFromMessage(message,
                            mt.unreadCount);
                    matchedRecords.add(matchedRecord);
                }
            }
            // find name match records if not match item found in the content
            // match step
            if (!hasMatched) {
                // The null check now comes before toLowerCase (it came after it and never held).
                String name = record.contact.getDisplayName();
                // Case-insensitive substring match using English locale rules so results do not
                // shift with the device locale; records whose contact has no display name are
                // skipped.
                if (null != name && name.toLowerCase(Locale.ENGLISH).contains(arg.toString().toLowerCase(Locale.ENGLISH))) {
                    matchedRecords.add(record);
                }
            }
        }
        // Sorted once at the end, which is why the summaries were fetched unsorted.
        Collections.sort(matchedRecords);

        return matchedRecords;
    }

    public void setMessageReceiptSent(ArrayList<String> message){
        Utils.checkNotRunOnMainThread();
        // Passes the list to the DAO, which records that the receipt for these messages has been
        // sent.
        messageDao.setMessageReceiptSent(message);
    }

    public void setSentMessageRead(ArrayList<String> message){
        Utils.checkNotRunOnMainThread();
        // The DAO returns the ids it changed; observers are told only when it returns a non-null
        // list.
        List<Long> msgs = messageDao.setSentMessageRead(
                1, message);
        if (null != msgs) {
            notifyMessageReadState(msgs, 1);
        }
    }

    public void updateMediaInfo(long id, IMessageContent mediaInfo) {
        // Persisted before observers hear of it, so an observer that reloads the row sees the new
        // media info.
        messageDao.updateMediaInfo(id, mediaInfo);
        notifyMessageMediaInfoUpdated(id, mediaInfo);
    }

    public void updateMessageState(long id, boolean isFrom, RouteType rt, MessageState state) {
        // Used by download(IMessage) as well, so observers learn of RECEIVING or DOWNLOADING
        // before the worker thread starts.
        messageDao.updateMessageState(id, state);
        notifyMessageStatusChanged(id, isFrom, rt, state);
    }
}
