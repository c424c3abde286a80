/*
 * Coordinates importing phone contacts into the local store and uploading them to the server, as a
 * process-wide singleton. Import and upload requests are posted as messages 1 and 2 to a handler
 * on a dedicated HandlerThread, so that work runs in turn off the caller's thread. The same
 * handler is handed to ContactUploader and also handles message 3, whose arg1 carries the upload
 * result. The auto-upload switch, the last synced account mid and the last country code are kept
 * in default shared preferences, and the last two decide whether the next upload is a full reset.
 * Account events drive uploads, and the query and marking methods forward to the contact DAO
 * singletons.
 */
package com.tormerio.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountListener;
import com.tormerio.sync.Logger;
import com.tormerio.sync.WeakReferenceList;
import com.tormerio.contacts.api.ContactUpdateListener;
import com.tormerio.contacts.api.CountryCodeProvider;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.api.ImportSyncListener;
import com.tormerio.contacts.database.ContactsDbHelper;
import com.tormerio.contacts.database.ContactsLoader;
import com.tormerio.contacts.database.FriendContentKey;
import com.tormerio.contacts.database.FriendsContentDao;
import com.tormerio.contacts.database.LocalContactDao;
import com.tormerio.contacts.database.LocalContentStore;
import com.tormerio.contacts.util.ContactHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactService implements AccountListener {

    /**
     * Used only to reach the default shared preferences and to initialise the database and photo
     * loader singletons.
     */
    private Context context;
    /**
     * True only while the worker thread is running an import.
     */
    boolean importing = false;
    /**
     * Set when an import is requested and cleared by requestUpload, so a validation event can tell
     * that an import was asked for but no upload followed.
     */
    private boolean importPending = false;
    /**
     * Set when an import returns 11 and cleared as an upload starts, so a newly imported set of
     * contacts is uploaded even when no reset is needed.
     */
    private boolean contactsImported = false;
    /**
     * Cached copy of the preference; when false, startSyncToServer returns before doing anything.
     */
    private boolean autoUploadEnabled = false;
    /**
     * Volatile so that the double-checked locking in getInstance(Context) never publishes a
     * half-built instance.
     */
    private static volatile ContactService sInstance = null;
    private ContactPhotoLoader contactStore;
    /**
     * Listeners are held weakly, so entries can come back as null; both notify loops skip those.
     */
    private WeakReferenceList syncListeners;
    private CountryCodeProvider countryCodeProvider;
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * The account listener is registered last, because a sign-in event calls requestUpload, which
     * needs workerHandler to exist already.
     */
    private ContactService(Context context) {
        this.context = context;
        this.syncListeners = new WeakReferenceList();
        this.countryCodeProvider = new DefaultCountryCodeProvider(this);
        autoUploadEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "cnt_key_auto_upload_enabled", false);
        ContactsDbHelper.getOrCreateInstance(context);
        contactStore = ContactPhotoLoader.getInstance(context);

        workerThread = new HandlerThread("ContactSyncWorkerLooper");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Logger.info("msg.what = " + msg.what);
                // 1: import local contacts, 2: upload local contacts, 3: upload finished
                switch (msg.what) {
                    // The import runs synchronously on the worker thread, so a queued upload
                    // message is handled only after it finishes.
                    case 1: {
                        importing = true;
                        int importResult = new ContactImporter().importPhoneContacts2();
                        importing = false;
                        onImportResult(importResult);
                        break;
                    }
                    case 2: {
                        startSyncToServer();
                        break;
                    }
                    case 3: {
                        onUploadResult(msg.arg1);
                        break;
                    }
                }

            }
        };
        AccountApi.getInstance().addListener(this);
    }

    /**
     * Returns null until getInstance(Context) has been called once.
     */
    public static ContactService getInstance() {
        return sInstance;
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static ContactService getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ContactService.class) {
                if (sInstance == null) {
                    sInstance = new ContactService(context);
                }
            }
        }
        return sInstance;
    }

    private List resolveContacts(List<String> contactIds) {
        return LocalContentStore.getInstance().getContentsByContactIds(contactIds);
    }

    /**
     * Result 13 notifies success and saves the current mid and country code, which become the
     * baseline the next startSyncToServer compares against; 22 notifies failure; any other value
     * notifies no listener and saves nothing.
     */
    private void onUploadResult(int msgResult) {
        Logger.info("uploading contacts finished result = " + msgResult);
        switch (msgResult) {
        case 13:
            notifySyncFinished(true);

            AccountBase account = AccountApi.getInstance().getAccount();
            if (account != null) {
                saveLastMid(account.getMid());
            }
            saveLastCountryCode(getCountryCode());
            break;
        case 22:
            notifySyncFinished(false);
            break;
        }
    }

    /**
     * Result 11 and 12 both report success, but only 11 sets contactsImported so that the next
     * sync uploads; every other value reports failure.
     */
    private void onImportResult(int importResult) {
        Logger.info("importResult = " + importResult);
        boolean importSuccess = false;
        switch (importResult) {
        case 11:
            importSuccess = true;
            contactsImported = true;
            break;
        case 12:
            importSuccess = true;
            break;
        default:
            break;
        }
        notifyImportFinished(importSuccess);
    }

    /**
     * Runs on the worker thread, so listeners are called there rather than on the thread that
     * registered them.
     */
    private void notifyImportFinished(boolean success) {
        for (ImportSyncListener l : (Iterable<ImportSyncListener>) syncListeners) {
            if (l != null) {
                l.onImportFinished(success);
            }
        }
    }

    private void notifySyncFinished(boolean success) {
        for (ImportSyncListener l : (Iterable<ImportSyncListener>) syncListeners) {
            if (l != null) {
                l.onSyncFinished(success);
            }
        }
    }

    /**
     * Example: the saved mid is "A" and the account now has "B", so favourite tags are cleared,
     * friend tags are rebuilt from the stored sids and the upload runs with mode 0. When no mid
     * was saved yet, the change still forces a reset and mode 0, but nothing is cleared. With the
     * same mid and country code, the upload runs with mode 1, and only after an import that
     * returned 11. Without an account, nothing happens.
     */
    final void startSyncToServer() {
        if (!autoUploadEnabled) {
            Logger.debug("auto upload is not enabled");
            return;
        }

        AccountBase account = AccountApi.getInstance().getAccount();
        if (account != null) {
            // passed to the uploader: 0 after a reset, 1 otherwise
            int uploadMode = 1;
            boolean isTokenChange = !account.getMid().equals(getLastMid());
            if (isTokenChange && !TextUtils.isEmpty(getLastMid())) {
                LocalContactDao.getInstance().clearFavoriteTags();
            }
            boolean needReset = isTokenChange;
            // check if the country code has changed
            String countryCode = getCountryCode();
            String lastCountryCode = getLastCountryCode();
            // The saved code defaults to the current region. With the default provider, a first
            // sync therefore does not count as a country change. The new code is saved once the
            // upload succeeds.
            if (!countryCode.equals(lastCountryCode)) {
                needReset = true;
            }
            Logger.info("start sync to server, needReset: " + needReset);
            if (needReset) {
                long start = System.currentTimeMillis();
                // remark friend tags only when a previous account mid was saved
                if (!TextUtils.isEmpty(getLastMid())) {
                    LocalContentStore.getInstance().clearFriends();
                    LocalContactDao.getInstance().clearFriendTags();
                    markFriends(FriendsContentDao.getInstance().getSids(), true);
                }
                Logger.info("PhoneContactMgr",
                        "remark friends tag before uploading contacts to server,  time= "
                                + (System.currentTimeMillis() - start));
                uploadMode = 0;
            }
            // The flag is cleared before the upload starts, so a later sync does not upload again
            // unless another import or a reset happens.
            if (needReset || contactsImported) {
                contactsImported = false;
                new ContactUploader(workerHandler).updateContacts(uploadMode);
            }
        }
    }

    private void saveLastMid(String mid) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("cnt_key_last_mid", mid).commit();
    }

    private void saveLastCountryCode(String countryCode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("cnt_key_last_country_code", countryCode).commit();
    }

    /**
     * Drops queued import and upload messages; work already running on the worker thread is not
     * stopped.
     */
    private void resetAll() {
        Logger.info("reset everything. remove all messages and callbacks, clean the ids");
        workerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * An empty string stands for no account having completed an upload yet.
     */
    private String getLastMid() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "cnt_key_last_mid", "");
    }

    private String getLastCountryCode() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "cnt_key_last_country_code", ContactHelper.getRegion());
    }

    public IPhoneContact getContactById(long id) {
        return LocalContactDao.getInstance().getContactById(String.valueOf(id));
    }

    /**
     * Takes the first hit in search order, so with several bits set an email match wins over a
     * phone match, and a phone match wins over a name match.
     */
    public IPhoneContact findContact(String content, int searchType) {
        List result = searchContacts(content, searchType);
        return result.isEmpty() ? null : (IPhoneContact) result.get(0);
    }

    public ArrayList getContacts(int type, boolean groupByPhone) {
        return LocalContactDao.getInstance().getContentList(type, groupByPhone);
    }

    public List getContactList(int type) {
        return LocalContentStore.getInstance().getContentsByType(type);
    }

    public void addContactObserver(ContactUpdateListener callback) {
        LocalContactDao.getInstance().addListener(callback);
    }

    public void removeContactObserver(ContactUpdateListener callback) {
        LocalContactDao.getInstance().removeListener(callback);
    }

    public void addSyncListener(ImportSyncListener listener) {
        syncListeners.add(listener);
    }

    public void setCountryCodeProvider(CountryCodeProvider provider) {
        this.countryCodeProvider = provider;
    }

    /**
     * Copying into a HashSet drops duplicate entries before the DAO call.
     */
    public void markContacts(List contacts, boolean isFriend) {
        LocalContactDao.getInstance().markFriend2(new HashSet(contacts), isFriend);
    }

    /**
     * For each phone key, marks the content store entry, collects the contact ids that share that
     * phone, and builds one FriendContentKey per key and id pair. It then records those pairs in
     * the friend content DAO, updates the friend flag of each involved contact in the local
     * contact table, and finally notifies observers once with every involved id.
     */
    public void markFriends(List<String> friends, boolean autoUploadContacts) {
        long start = System.currentTimeMillis();
        long tmpTime = System.currentTimeMillis();

        List<FriendContentKey> friendContentKeys = new ArrayList<>();
        HashSet<Long> contactIds = new HashSet<>();

        HashSet<Long> nonFriendIds = new HashSet<>();
        for (String key : friends) {
            LocalContentStore.getInstance().setFriend(key, autoUploadContacts);
            Set<Long> cids = LocalContentStore.getInstance().getContactIdsByPhone(key);
            contactIds.addAll(LocalContentStore.getInstance().getContactIdsByPhone(key));
            for (Long cid : cids) {
                friendContentKeys.add(new FriendContentKey(key, String.valueOf(cid)));
            }
        }

        Logger.info(
                "PhoneContactMgr",
                "mark all the formatted contents in localContentDao and return all the involved contact ids,  time= "
                        + (System.currentTimeMillis() - tmpTime));
        tmpTime = System.currentTimeMillis();
        FriendsContentDao.getInstance().setFriendContents(friendContentKeys, autoUploadContacts);
        Logger.info("PhoneContactMgr",
                "mark all the formatted friend contents in friendContentDao, size:"
                        + friendContentKeys.size() + ", time= "
                        + (System.currentTimeMillis() - tmpTime));
        tmpTime = System.currentTimeMillis();
        HashSet<Long> friendIds = new HashSet<Long>();
        nonFriendIds = new HashSet<Long>();
        // Two empty sets are passed in, and the next two calls mark their contents as friends and
        // as non-friends.
        LocalContentStore.getInstance().collectNonFriendIds(contactIds, friendIds, nonFriendIds);

        LocalContactDao.getInstance().markFriend2(friendIds, true);
        LocalContactDao.getInstance().markFriend2(nonFriendIds, false);

        Logger.info("PhoneContactMgr",
                " mark friend in local contact table, time= "
                        + (System.currentTimeMillis() - tmpTime));
        Logger.info("Performance",
                " mark friend ended, total time = " + (System.currentTimeMillis() - start));

        LocalContactDao.getInstance().notifyContactsChanged(contactIds);
    }

    public void updateContacts(List contactIds, boolean isFavorite) {
        LocalContactDao.getInstance().markFavorites2(contactIds, isFavorite);
    }

    /**
     * Resolves the ids to contents through LocalContentStore, then passes isTSList on as
     * markFriends' autoUploadContacts flag.
     */
    public void markFriendsFromList(List<String> contactIds, boolean isTSList) {
        markFriends(resolveContacts(contactIds), isTSList);
    }

    public ArrayList getContactsByType(String content, int type) {
        ArrayList contacts = new ArrayList<>();
        // only type 3 is looked up, any other type gives an empty list
        switch (type) {
        case 3:
            contacts = ContactsLoader.getInstance().queryByPhoneNumber(content);
        }
        return contacts;
    }

    public boolean isAutoUploadEnabled() {
        return autoUploadEnabled;
    }

    /**
     * Persists the switch but does not post an upload itself; it only affects later
     * startSyncToServer calls.
     */
    public void setAutoUploadEnabled(boolean enabled) {
        this.autoUploadEnabled = enabled;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("cnt_key_auto_upload_enabled", autoUploadEnabled).commit();
    }

    /**
     * Results are appended in email, phone, name order without removing duplicates, so a contact
     * matching two types appears twice; for example, searchType 5 searches email, then name. The
     * phone search is skipped when the keyword is not a valid phone number.
     */
    public List searchContacts(String keyword, int searchType) {
        ArrayList results = new ArrayList<>();
        // searchType is a bit mask: 4 email, 2 phone number, 1 name
        if ((searchType & 4) == 4) {
            Logger.info("search by type email");
            results.addAll(LocalContactDao.getInstance().getContactsByContent(keyword));
        }

        if ((searchType & 2) == 2) {
            Logger.info("search by type number");
            if (ContactHelper.isValidPhoneNumber(keyword)) {
                results.addAll(LocalContactDao.getInstance().getContactsByPhoneNumber(keyword));
            }
        }

        if ((searchType & 1) == 1) {
            Logger.info("search by type name");
            results.addAll(LocalContactDao.getInstance().getContactsByDisplayName(keyword));
        }

        return results;
    }

    /**
     * importPending is set even when an import message is already queued; the hasMessages check
     * keeps at most one import waiting.
     */
    public void importLocalContacts() {
        importPending = true;
        Message msg = workerHandler.obtainMessage(1);
        if (!workerHandler.hasMessages(1)) {
            Logger.info("send message MSG_IMPORT_LOAL_CONTACT");
            workerHandler.sendMessage(msg);
        } else {
            Logger.info("already has a message for import");
        }
    }

    /**
     * At most one upload message waits in the queue, and importPending is cleared whether or not a
     * new message was sent.
     */
    public void requestUpload() {
        Message msg = workerHandler.obtainMessage();
        msg.what = 2;

        if (!workerHandler.hasMessages(2)) {
            Logger.info("send message MSG_UPLOAD_LOCAL_CONTACT");
            workerHandler.sendMessage(msg);
        }
        importPending = false;

    }

    public String getCountryCode() {
        return countryCodeProvider.getCountryCode();
    }

    /**
     * A sign-in always requests an upload, a logout drops queued work, and a validation requests
     * one only if an import was asked for with no upload request after it.
     */
    @Override
    public void onAccountUpdated(AccountEvent accountEvent) {
        switch (accountEvent.getType()) {
            case SIGNIN_SUCCEEDED:
                requestUpload();
                break;
            case LOGOUT_SUCCEEDED:
                Logger.info("Logout succeedded, login again");
                resetAll();
                break;
            case VALIDATE_SUCCEEDED:
                Logger.info("validate succeedded, so start sync again if needed");
                if (importPending) {
                    requestUpload();
                }
                break;
        }
    }

    public List getAllContacts() {
        return LocalContactDao.getInstance().getAllContacts();
    }

    public List getFriendContacts() {
        return LocalContactDao.getInstance().getFriendContacts();
    }

    public List getFavoriteContacts() {
        return LocalContactDao.getInstance().getFavoriteContacts();
    }

}
