/*
 * Merges the phone book (ContactManager) and the Gmail contacts (HSGmailContactMgr,
 * GmailContactDao) into shared lists and searches, while friend actions go to GTalkFriendInfoMgr
 * and invitations go to EmailInviteSender or GVoiceSmsSender. The singleton must first be built
 * with a Context through getInstance(Context). Its constructor sets up both stores, registers
 * itself for import and sync callbacks, and runs the version-6 upgrade steps. Syncing is chained:
 * startSync uploads the contacts, and only a successful onSyncFinished starts the friends sync.
 * Friend-request listeners sit in a copy-on-write list, so they may be added or removed while a
 * notification is running.
 */
package com.belrino.tiger.contacts;

import android.content.Context;
import android.widget.ImageView;

import com.tormerio.contacts.ContactService;
import com.tormerio.contacts.api.ContactItem;
import com.tormerio.contacts.api.ContactManager;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.ImportSyncListener;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSGmailContactMgr;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.dao.GmailContactDao;
import com.belrino.tiger.dao.Version6Upgrader;
import com.belrino.tiger.friends.BelrinoFriendsMgr;
import com.belrino.tiger.friends.api.HSBelrinoFriendsMgr;
import com.belrino.tiger.xmpp.GTalkFriendInfoMgr;
import com.belrino.tiger.xmpp.GVoiceSmsSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/** Class ContactMgr
 *
 *         The app's contacts: the phone book (com.tormerio.contacts) and the Gmail contacts
 *         (GmailContactMgr) behind IContactMgr, with friend requests, invitations and photos.
 */
public class ContactMgr implements IContactMgr, ImportSyncListener
{
    // bit masks of ContactService.searchContacts
    private static final int SEARCH_NAME = 1;
    /**
     * The flags can be ORed together; for example, BY_NAME_NUMBER passes 1 | 2 = 3.
     */
    private static final int SEARCH_NUMBER = 2;
    private static final int SEARCH_EMAIL = 4;

    private static ContactMgr instance = null;

    private Context context;
    /**
     * A copy-on-write list lets add and remove run from any thread without a lock.
     * notifyFriendRequestListener loops over a snapshot, so a listener that removes itself during
     * onFriendRequest does not disturb the loop.
     */
    private List<IFriendRequestListener> friendRequestListeners = new CopyOnWriteArrayList<IFriendRequestListener>();
    private EmailInviteSender emailInviteSender;
    private int bulletinVersion;

    // phone contacts, then Gmail contacts, by sort key ignoring case
    private Comparator<IContactBase> nameComparator = new Comparator<IContactBase>()
    {
        @Override
        public int compare(IContactBase theContact1, IContactBase theContact2)
        {
            // String.valueOf turns a null sort key into the text "null", so such a contact sorts
            // as if it had that name instead of throwing.
            return String.valueOf(theContact1.getSortKey()).compareToIgnoreCase(String.valueOf(theContact2.getSortKey()));
        }
    };

    private ContactMgr(Context theContext)
    {
        context = theContext;
        // Both stores are set up before this object registers as a listener and before the upgrade
        // steps below write into the phone-book store.
        ContactManager.initialize(context);
        HSGmailContactMgr.init(context);
        ContactManager.addImportSyncListener(this);
        // hands the flags of a database upgraded to version 6 to the phone-book store; both do
        // nothing without the old all_contacts table, and friends must go first (favourites drop it)
        Version6Upgrader.markLocalFriends();
        Version6Upgrader.markLocalFavorite();
        emailInviteSender = new EmailInviteSender(context);
    }

    public static synchronized ContactMgr getInstance(Context theContext)
    {
        // Only the first Context passed is kept; later calls return the existing instance and
        // ignore their argument.
        if (instance == null)
        {
            instance = new ContactMgr(theContext);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run.
     */
    public static ContactMgr getInstance()
    {
        return instance;
    }

    @Override
    public void pauseLoadImage()
    {
        ContactPhotoMgr.getInstance().pause();
    }

    @Override
    public void resumeLoadImage()
    {
        ContactPhotoMgr.getInstance().resume();
    }

    @Override
    public boolean addFriend(String lionId)
    {
        GTalkFriendInfoMgr friendInfoMgr = GTalkFriendInfoMgr.getInstance();
        // When GTalkFriendInfoMgr has no instance, this reports false instead of failing;
        // deleteContact and acknowledgeFriendRequest use the same guard.
        return friendInfoMgr != null && friendInfoMgr.addFriend(lionId);
    }

    /**
     * Removes a Gmail contact (a pending invitation) from the GTalk roster.
     */
    @Override
    public boolean deleteContact(IContactBase contact)
    {
        GTalkFriendInfoMgr friendInfoMgr = GTalkFriendInfoMgr.getInstance();
        // The Gmail contact's id is what the roster entry is deleted by.
        return friendInfoMgr != null && friendInfoMgr.deleteGTalkFriend(contact.getContactId());
    }

    @Override
    public boolean acknowledgeFriendRequest(String lionId, boolean confirm)
    {
        GTalkFriendInfoMgr friendInfoMgr = GTalkFriendInfoMgr.getInstance();
        return friendInfoMgr != null && friendInfoMgr.acknowledgeFriendRequest(lionId, confirm);
    }

    @Override
    public void addFriendRequestListener(IFriendRequestListener listener)
    {
        friendRequestListeners.add(listener);
    }

    @Override
    public void removeFriendRequestListener(IFriendRequestListener listener)
    {
        friendRequestListeners.remove(listener);
    }

    /**
     * Called by the XMPP side when someone asks to be our GTalk friend.
     */
    public void notifyFriendRequestListener(String from)
    {
        Logger.debug("notifyFriendRequestListener(), from = " + from);
        // Each listener is called on the caller's thread, in the order it was added.
        for (IFriendRequestListener listener : friendRequestListeners)
        {
            listener.onFriendRequest(from);
        }
    }

    public void setBulletinVersion(int version)
    {
        bulletinVersion = version;
    }

    /**
     * Imports the phone book and uploads it and the Gmail contacts; once the upload is done the
     * friends are fetched (onSyncFinished).
     */
    @Override
    public void startSync()
    {
        // Sync is switched on before the refresh and upload requests are made. The Gmail sync is
        // started alongside them, and its outcome is not awaited here.
        ContactManager.setSyncEnabled(true);
        ContactManager.refreshContacts();
        ContactService.getInstance().requestUpload();
        HSGmailContactMgr.startSync();
    }

    @Override
    public void onImportFinished(boolean success)
    {
        Logger.debug("onImportFinished(), success = " + success);
    }

    @Override
    public void onSyncFinished(boolean success)
    {
        Logger.debug("onSyncFinished(), success = " + success);
        // The friends sync runs only after a successful sync and only when BelrinoFriendsMgr
        // exists; otherwise friends stay unsynced until the next sync finishes.
        if (success && BelrinoFriendsMgr.getInstance() != null)
        {
            HSBelrinoFriendsMgr.startSync();
        }
    }

    /**
     * The argument is the id of a phone-book contact, or of a Gmail contact (its address).
     */
    @Override
    public IContactBase retrieveContact(String account)
    {
        return account.contains("@") ? GmailContactDao.getInstance().getGmailContact(account)
                : ContactManager.getPhoneContact(account);
    }

    @Override
    public List<IContactBase> getLionContacts()
    {
        // The store's list is copied first, so the sort reorders only this new list, which the
        // caller may change freely.
        List<IContactBase> contacts = new ArrayList<IContactBase>(ContactManager.getFriendContacts());
        contacts.addAll(HSGmailContactMgr.getFriends());
        Collections.sort(contacts, nameComparator);
        return contacts;
    }

    @Override
    public List<IContactBase> getFavoriteContacts()
    {
        List<IContactBase> contacts = new ArrayList<IContactBase>(ContactManager.getFavoriteContacts());
        contacts.addAll(HSGmailContactMgr.getFavorites());
        Collections.sort(contacts, nameComparator);
        return contacts;
    }

    @Override
    public List<IContactBase> getGmailContacts()
    {
        return HSGmailContactMgr.getContacts();
    }

    @Override
    public List<IContactBase> getPhoneContacts()
    {
        return ContactManager.getAllContacts();
    }

    @Override
    public List<IContactBase> getAllContacts()
    {
        // Phone contacts come first in the list, but the sort then merges them with the Gmail
        // contacts into a single name order.
        List<IContactBase> contacts = new ArrayList<IContactBase>(getPhoneContacts());
        contacts.addAll(getGmailContacts());
        Collections.sort(contacts, nameComparator);
        return contacts;
    }

    @Override
    public Vector<IContactBase> searchContacts(String input, SearchType type)
    {
        Vector<IContactBase> result = new Vector<IContactBase>();
        // For BY_GTALK or any unlisted type, phoneSearch stays 0 and is passed to the phone-book
        // search as such.
        int phoneSearch = 0;
        switch (type)
        {
            case BY_NAME:
                phoneSearch = SEARCH_NAME;
                break;
            case BY_NUMBER:
                phoneSearch = SEARCH_NUMBER;
                break;
            case BY_EMAIL:
            case BY_EMAIL_GTALK:
                phoneSearch = SEARCH_EMAIL;
                break;
            case BY_NAME_NUMBER:
                phoneSearch = SEARCH_NAME | SEARCH_NUMBER;
                break;
            default:
                break;
        }
        for (Object contact : ContactManager.searchContacts(input, phoneSearch))
        {
            // Contacts the phone-book search returns more than once are added only once, as judged
            // by equals.
            if (!result.contains(contact))
            {
                result.add((IContactBase) contact);
            }
        }
        // The Gmail lookup is an exact match on the whole input. It is appended after the phone
        // results without the duplicate check.
        if (type == SearchType.BY_GTALK || type == SearchType.BY_EMAIL_GTALK)
        {
            GmailContact gmailContact = GmailContactDao.getInstance().getGmailContact(input);
            if (gmailContact != null)
            {
                result.add(gmailContact);
            }
        }
        return result;
    }

    @Override
    public IContactBase searchContact(String input, SearchType type)
    {
        List<IContactBase> result = searchContacts(input, type);
        // This never returns null: with no match, a DummyContact built from the input is returned,
        // e.g. an unknown "5551234" gives a dummy carrying that text.
        return result.isEmpty() ? new DummyContact(input, false) : result.get(0);
    }

    /**
     * Numbers are looked up in the contacts provider; other types give one item per contact found.
     */
    @Override
    public List<Object> searchItem(String input, SearchType type)
    {
        List<Object> items = new ArrayList<Object>();
        if (type == SearchType.BY_NUMBER)
        {
            // For numbers, the items are whatever the phone-book key search returns, not
            // SearchResultItem objects.
            items.addAll(ContactManager.searchContactsByKey(input, 3));
        }
        else
        {
            for (IContactBase contact : searchContacts(input, type))
            {
                // Gmail contacts are tagged GTALK_EMAIL and all others LOCAL_EMAIL, and each item
                // keeps the input it was found by.
                items.add(new SearchResultItem(contact instanceof IGmailContact
                        ? SearchResultItem.ContentType.GTALK_EMAIL
                        : SearchResultItem.ContentType.LOCAL_EMAIL, contact, input, ""));
            }
        }
        return items;
    }

    /**
     * Gmail contacts that are not app users yet; the phone numbers that are not friends too when
     * the account can send Google Voice messages.
     */
    @Override
    public List<ContactItem> getInformList(IGTalkAccount.UserLevel maxUserLevel)
    {
        List<ContactItem> items = new ArrayList<ContactItem>(GmailContactDao.getInstance().getInvitationGmails(true));
        // The check relies on the enum's declaration order: any level declared at or after
        // GTALK_AND_GVOICE_CALL_MSG adds the phone-book items as well.
        if (maxUserLevel.ordinal() >= IGTalkAccount.UserLevel.GTALK_AND_GVOICE_CALL_MSG.ordinal())
        {
            // The raw cast lets the phone-book results join the ContactItem list without a
            // compile-time check, so the sort below needs them to be ContactItem.
            items.addAll((List) ContactManager.getFilteredContacts(0, false));
        }
        // Sorting by ContactItem's natural order interleaves the Gmail and phone entries instead
        // of keeping them in blocks.
        Collections.sort(items);
        return items;
    }

    /**
     * BY_NUMBER: phone numbers of contacts not yet friends; BY_GTALK: Gmail contacts not yet app
     * users; BY_EMAIL_GTALK: both the e-mail addresses of the phone book and those Gmail contacts.
     */
    @Override
    public List<ContactItem> getInvitationList(SearchType filterType)
    {
        List<ContactItem> items = new ArrayList<ContactItem>();
        // The three checks are not exclusive: BY_EMAIL_GTALK passes the second and third, while
        // types such as BY_NAME match none and give an empty list.
        if (filterType == SearchType.BY_NUMBER)
        {
            items.addAll((List) ContactManager.getFilteredContacts(0, false));
        }
        if (filterType == SearchType.BY_EMAIL_GTALK)
        {
            items.addAll((List) ContactManager.getFilteredContacts(1, false));
        }
        if (filterType == SearchType.BY_GTALK || filterType == SearchType.BY_EMAIL_GTALK)
        {
            items.addAll(GmailContactDao.getInstance().getInvitationGmails(true));
        }
        Collections.sort(items);
        return items;
    }

    @Override
    public boolean sendEmailInvitation(List<HSInviteMessage> messageList)
    {
        // The sender's own result is passed back as the success flag.
        return emailInviteSender.sendEmailInvitation(messageList);
    }

    @Override
    public void sendGVoiceInvitation(List<HSInviteMessage> messageList)
    {
        // No result comes back from this call, so the caller cannot learn here whether the
        // messages were sent.
        GVoiceSmsSender.getInstance().sendInviteSms(messageList);
    }

    @Override
    public void loadThumbnail(ImageView imageView, IContactBase contact, int loadingDrawResId)
    {
        // The loading drawable is passed as the failure drawable as well; loadPhoto makes the same
        // thumbnail call but with its own failure drawable.
        ContactPhotoMgr.getInstance().loadThumbnail(imageView, contact, loadingDrawResId, loadingDrawResId);
    }

    @Override
    public void loadPhoto(ImageView imageView, IContactBase contact, int loadingDrawResId, int failedDrawResId)
    {
        ContactPhotoMgr.getInstance().loadThumbnail(imageView, contact, loadingDrawResId, failedDrawResId);
    }

    @Override
    public IGmailContact retrieveGmailContact(IContactBase contact)
    {
        // The lookup is by contact id, the same key retrieveContact uses for addresses containing
        // "@".
        return GmailContactDao.getInstance().getGmailContact(contact.getContactId());
    }
}
