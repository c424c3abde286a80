/*
 * Tests the engine's contact manager over a phone book served by PhoneBook and, in the sync and
 * invitation tests, a replacement server. Before each test setUp calls startEngine, which refills
 * the phone book with Alice (id 1, number and e-mail) and Bob (id 2, number only), builds the
 * engine and fills its config. Tests then import or sync through startSync and wait for the result
 * in one of two ways: ImportSyncListener callbacks, or waitFor, which idles the main looper so
 * that events posted there get delivered. Server tests sign up a TEL account through ProvMgr and
 * wait until AccountApi reports it before syncing, because the upload checks look the data up by
 * that account's mid.
 */
package com.belrino.tiger.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.config.AppIdConfig;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSGmailContactMgr;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IContactMgr.SearchType;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.tiger.dao.GmailContactDao;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.replacement.ContactsService;
import com.belrino.replacement.ReplacementServer;
import com.tormerio.account.api.AccountApi;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.SignedRequest;
import com.tormerio.app.activity.AppContext;
import com.tormerio.contacts.api.ContactItem;
import com.tormerio.contacts.api.ContactManager;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.api.ImportSyncListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ContactMgrTest {
    /**
     * Rebuilt by setUp before every test; each test reads and syncs through this manager.
     */
    IContactMgr contactMgr;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the phone book is refilled each time and does not carry rows
        // over from an earlier test.
        contactMgr = startEngine();
    }

    /** The engine as the app builds it, over a phone book of Alice and Bob. */
    public static IContactMgr startEngine() throws Exception {
        // install clears both static row lists and registers the provider, so it must come before
        // add and before the engine reads contacts.
        PhoneBook.install();
        PhoneBook.add(1, "Alice Smith", "+16502530000", "alice@example.com");
        // Bob's e-mail is null, so PhoneBook stores only a phone data row for him, and only
        // Alice's address can show up in e-mail invitation lists.
        PhoneBook.add(2, "Bob Jones", "+12127365000", null);
        HSConfigContainer config = new HSConfigContainer();
        config.setAppId(AppIdConfig.appId);
        config.setString(HSConfigContainer.HSConfigKey.PACAKGE_NAME, "com.belrino.monkey");
        // The keys below are set through engine.getConfig(), so they land in the config the engine
        // holds rather than in the local one passed here.
        HSEngineTiger engine = HSEngineTiger.getInstance(RuntimeEnvironment.getApplication(), config);
        // as BelrinoApplication configures the engine
        engine.getConfig().setString(HSConfigContainer.HSConfigKey.URL_SIP_CSCF_PROXY_SERVER, UIConstant.getServerURL("CscfProxy"));
        // The invitation endpoint is the Invitation server URL with "invite" appended to it.
        engine.getConfig().setString(HSConfigContainer.HSConfigKey.URL_INVITE_PROXY_SERVER,
                UIConstant.getServerURL("Invitation") + "invite");
        // The batch limit is read from the Application config rather than hard-coded, matching
        // what the app itself sets.
        engine.getConfig().setInt(HSConfigContainer.HSConfigKey.EMAIL_INVITATION_BATCH_LIMIT,
                ConfigReader.getInt("Application", "Invitation", "ViaServerEmail", "InvitationLimit"));
        return engine.getContactMgr();
    }

    /** Imports the phone book the way the screens start it, and waits for the import to finish. */
    void importPhoneBook() throws Exception {
        // Count of one: the first onImportFinished releases the wait, whether its success flag is
        // true or false.
        final CountDownLatch imported = new CountDownLatch(1);
        ImportSyncListener listener = new ImportSyncListener() {
            public void onImportFinished(boolean success) {
                imported.countDown();
            }

            public void onSyncFinished(boolean success) {
            }
        };
        // Registered before startSync, so a fast import cannot finish before anyone is listening.
        ContactManager.addImportSyncListener(listener);
        contactMgr.startSync();
        // Fails the test if the import has not finished within 10 seconds instead of hanging.
        assertTrue(imported.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void importedPhoneBookIsSearchedByNameAndNumber() throws Exception {
        importPhoneBook();
        // Both rows from setUp are imported: Alice and Bob.
        assertEquals(2, contactMgr.getPhoneContacts().size());
        assertEquals("1", contactMgr.searchContact("Alice Smith", SearchType.BY_NAME).getContactId());
        // The query is spaced and dashed while Bob is stored as "+12127365000", so a number search
        // has to match across that formatting.
        assertEquals("2", contactMgr.searchContact("+1 212-736-5000", SearchType.BY_NUMBER).getContactId());
    }

    @Test
    public void contactDetailsHoldNumbersAndEmails() throws Exception {
        importPhoneBook();
        // The id is the string form of the _id given to PhoneBook.add.
        IPhoneContact alice = (IPhoneContact) contactMgr.retrieveContact("1");
        assertEquals("+16502530000", alice.getPhoneNumbers().get(0).getNumber());
        // "Mobile" comes from the Phone.TYPE_MOBILE value the data row carries in data2.
        assertEquals("Mobile", alice.getPhoneNumbers().get(0).getLabel());
        assertEquals("alice@example.com", alice.getEmails().get(0).getValue());
    }

    @Test
    public void favouriteIsMarkedListedAndUnmarked() throws Exception {
        importPhoneBook();
        // Marked through the object the search returned and unmarked through the one the
        // favourites list returned, so both handles must change the same stored favourite flag.
        contactMgr.searchContact("Bob Jones", SearchType.BY_NAME).markFavorite(true);
        List<IContactBase> favourites = contactMgr.getFavoriteContacts();
        assertEquals(1, favourites.size());
        assertEquals("Bob Jones", favourites.get(0).getDisplayName());
        favourites.get(0).markFavorite(false);
        assertTrue(contactMgr.getFavoriteContacts().isEmpty());
    }

    /** Polls on the main thread (so events posted there are delivered) until the check holds. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> check) throws Exception {
        // Up to 400 rounds of 50 ms, about 20 seconds. The final check is returned rather than
        // asserted, so callers wrap it in assertTrue.
        for (int i = 0; i < 400 && !check.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return check.call();
    }

    @Test
    public void uploadedPhoneBookComesBackWithItsFriendsMarked() throws Exception {
        // The server must be running before the signed signup request below and before the
        // engine's own account calls.
        ReplacementServer.start();
        // Bob is an app user: his number signed up on the account server from his own phone
        new SignedRequest(ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl") + "/account/v1/signup",
                HttpMethod.POST, new JSONObject().put("tp_info", new JSONObject().put("acnt_typ", "phone")
                .put("client_verified", 1).put("sid", "+12127365000"))).execute();
        // Our own number differs from Bob's, so after the sync Bob is the only contact known as an
        // app user.
        HSEngineTiger.getInstance().getProvMgr().create(HSLionAccount.SubAccountType.TEL, "+14085550123", true);
        // The sync is started only once an account exists; the upload check below reads the
        // account's mid.
        assertTrue(waitFor(() -> AccountApi.getInstance().getAccount() != null));
        contactMgr.startSync();
        // Only Bob's number signed up, so exactly one Lion contact is expected.
        assertTrue(waitFor(() -> contactMgr.getLionContacts().size() == 1));
        assertEquals("Bob Jones", contactMgr.getLionContacts().get(0).getDisplayName());
        // The "tel" upload maps number to name, and Alice appears in it, so the whole phone book
        // was uploaded and not only the app users.
        assertEquals("Alice Smith", ContactsService.uploaded(AccountApi.getInstance().getAccount().getMid(), "tel").get("+16502530000"));
    }

    @Test
    public void gmailUploadWithoutGmailContactsSucceeds() throws Exception {
        ReplacementServer.start();
        // A thread-safe list, so the callback can add from whatever thread it runs on while
        // waitFor reads it.
        final List<Boolean> synced = new CopyOnWriteArrayList<Boolean>();
        ImportSyncListener listener = new ImportSyncListener() {
            public void onImportFinished(boolean success) {
            }

            public void onSyncFinished(boolean success) {
                synced.add(success);
            }
        };
        // Registered on HSGmailContactMgr, so only the Gmail sync's finish is recorded here, not
        // the phone book import's.
        HSGmailContactMgr.addSyncFinishListener(listener);
        // signed up by number, not signed in to GTalk: no Gmail contacts to upload
        HSEngineTiger.getInstance().getProvMgr().create(HSLionAccount.SubAccountType.TEL, "+14085550124", true);
        assertTrue(waitFor(() -> AccountApi.getInstance().getAccount() != null));
        contactMgr.startSync();
        assertTrue(waitFor(() -> !synced.isEmpty()));
        // "[true]" means exactly one callback, reporting success; a second call or a failure would
        // change the string.
        assertEquals("[true]", synced.toString());
        HSGmailContactMgr.removeSyncFinishListener(listener);
    }

    @Test
    public void uploadedGmailContactsClearedFromTheServer() throws Exception {
        ReplacementServer.start();
        // signed in to GTalk, with Carol in the roster: what the XMPP side stores
        GTalkAccount me = new GTalkAccount("me@gmail.com", "secret");
        // Stored with the application context, then installed as ProvMgr's GTalk account, so the
        // Gmail sync has an account to read.
        me.commit(RuntimeEnvironment.getApplication());
        ProvMgr.getInstance().setGtalkAccount(me);
        // Carol is saved under this account's id, making her the one roster entry the Gmail upload
        // sends.
        GmailContactDao.getInstance().save(new GmailContact(me.getId(), "carol@gmail.com", "Carol"));
        HSEngineTiger.getInstance().getProvMgr().create(HSLionAccount.SubAccountType.TEL, "+14085550125", true);
        assertTrue(waitFor(() -> AccountApi.getInstance().getAccount() != null));
        // Read once the account exists, so both waits below look up the uploads of the same
        // account.
        String mid = AccountApi.getInstance().getAccount().getMid();
        contactMgr.startSync();
        assertTrue(waitFor(() -> ContactsService.uploaded(mid, "gmail").containsKey("carol@gmail.com")));
        // After Carol's upload has been confirmed, clearing must leave the "gmail" upload for this
        // mid empty.
        HSGmailContactMgr.clearServerData();
        assertTrue(waitFor(() -> ContactsService.uploaded(mid, "gmail").isEmpty()));
    }

    static String contents(List<ContactItem> items) {
        List<String> contents = new ArrayList<String>();
        for (ContactItem item : items) {
            contents.add(item.getContent());
        }
        return contents.toString();
    }

    @Test
    public void invitationListedForEachTypeAndSentByEmail() throws Exception {
        ReplacementServer.start();
        // Imported first, so phone-book numbers and e-mails are available to the invitation lists.
        importPhoneBook();
        // signed in to GTalk, with Carol in the roster: what the XMPP side stores
        GTalkAccount me = new GTalkAccount("me@gmail.com", "secret");
        me.commit(RuntimeEnvironment.getApplication());
        GmailContactDao.getInstance().save(new GmailContact(me.getId(), "carol@gmail.com", "Carol"));
        // Alice is no app user (Bob may be one, if the upload ran first)
        assertTrue(contents(contactMgr.getInvitationList(SearchType.BY_NUMBER)).contains("+16502530000"));
        assertEquals("[carol@gmail.com]", contents(contactMgr.getInvitationList(SearchType.BY_GTALK)));
        // Phone-book e-mails come first and roster addresses after them; Bob has no e-mail, so the
        // list holds only Alice and Carol.
        assertEquals("[alice@example.com, carol@gmail.com]", contents(contactMgr.getInvitationList(SearchType.BY_EMAIL_GTALK)));
        IContactMgr.HSInviteMessage invitation = new IContactMgr.HSInviteMessage();
        invitation.invitee = "carol@gmail.com";
        invitation.inviteeName = "Carol";
        invitation.type = IContactMgr.HSInviteMessage.InviteType.INVITE;
        // Counted before sending, so the check holds whatever earlier tests left in the shared
        // INVITATIONS list.
        int sent = ContactsService.INVITATIONS.size();
        assertTrue(contactMgr.sendEmailInvitation(Arrays.asList(invitation)));
        // One invitee gives exactly one more recorded invitation.
        assertEquals(sent + 1, ContactsService.INVITATIONS.size());
    }

    @Test
    public void friendRequestReachesTheListener() {
        final List<String> requests = new ArrayList<String>();
        // The listener is added through the engine's IContactMgr while the notification goes
        // through ContactMgr.getInstance(), so both must reach the same listener list.
        contactMgr.addFriendRequestListener(new IContactMgr.IFriendRequestListener() {
            public void onFriendRequest(String lionId) {
                requests.add(lionId);
            }
        });
        ContactMgr.getInstance().notifyFriendRequestListener("carol@gmail.com");
        // Checked right away with no waiting, so the listener has to be called on the notifying
        // thread.
        assertEquals("[carol@gmail.com]", requests.toString());
    }
}
