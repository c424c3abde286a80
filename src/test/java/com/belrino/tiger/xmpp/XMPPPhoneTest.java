/*
 * Drives the app's GTalk and Google Voice features end to end, with Smack peer connections playing
 * the other users. The first call to phoneMgr() starts a local XMPP server and the HTTP
 * replacement server, points the engine at them and connects bob; every later call reuses that
 * setup, whichever test runs first. The app does its work through the Android main looper, so
 * await() polls a condition while idling Robolectric's main looper, and next() and session() build
 * on it to catch what a peer receives after an action. All tests share one engine, so the online
 * status, Lion account and roster left by one test carry into the next; signIn() brings alice back
 * online when needed.
 */
package com.belrino.tiger.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.AppIdConfig;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.replacement.GoogleVoiceService;
import com.belrino.replacement.ReplacementServer;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.HSConfigContainer.HSConfigKey;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.dao.GmailContactDao;
import com.belrino.tiger.dao.MessageDao;
import com.belrino.tiger.message.MessageTextContent;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.ProvMgr;
import com.tormerio.app.activity.AppContext;
import com.tormerio.commons.config.ConfigReader;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

/** GTalk and Google Voice jobs through PhoneMgr/XMPPPhone, against Vysper and the replacement server; peers are Smack clients. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // MINA's TLS (Vysper) stalls on Conscrypt's engine; the JDK's serves both ends
public class XMPPPhoneTest {
    /**
     * Every account uses PW, so peer() can log in any user with it.
     */
    public static final String ALICE = "alice@gmail.com", BOB = "bob@gmail.com", PW = "secret";
    static final String ALICE_NUMBER = "+16502530000", BOB_NUMBER = "+12015550123";
    /**
     * Each status change the observer hears, stored as {new status, reason}; the old status is
     * dropped. Tests clear it before watching a change.
     */
    static final List<Object[]> statuses = new ArrayList<Object[]>();
    static final IPhoneMgr.IOnlineStatusObserver observer = (now, old, reason) -> statuses.add(new Object[] {now, reason});
    /**
     * Stays null until setup finishes, so it also acts as the run-once guard for phoneMgr().
     */
    static XMPPConnection bob;

    static IPhoneMgr phoneMgr() throws Exception {
        if (bob == null) {
            ReplacementServer.start();
            // Alice's credit "3.50" is what googleVoiceInfoAndCreditRefreshed later expects back
            // as 3.5f.
            GoogleVoiceService.addAccount(ALICE, PW, ALICE_NUMBER, "3.50");
            GoogleVoiceService.addAccount(BOB, PW, BOB_NUMBER, "1.00");
            // Carol and dave are not befriended; the friend-request tests use them as strangers.
            LocalXmppServer.start(ALICE, PW, BOB, PW, "carol@gmail.com", PW, "dave@gmail.com", PW);
            LocalXmppServer.befriend(ALICE, BOB);
            HSConfigContainer config = new HSConfigContainer();
            config.setAppId(AppIdConfig.appId);
            // Host and port are read from config.json the way the app reads them, so the engine
            // connects wherever that config says.
            config.setString(HSConfigKey.GTALK_SERVER_HOST, ConfigReader.getString("Application", "GoogleURLs", "XMPPServer", "Host"));
            config.setInt(HSConfigKey.GTALK_SERVER_PORT, ConfigReader.getInt("Application", "GoogleURLs", "XMPPServer", "Port"));
            config.setString(HSConfigKey.GTALK_CLIENT_TAG, "BelriNo");
            config.setString(HSConfigKey.URL_SIP_CSCF_PROXY_SERVER, UIConstant.getServerURL("CscfProxy"));
            // Each pair maps an engine config key to its entry name under APIURLs.
            String[][] urls = {{HSConfigKey.GVOICE_URL_LOGIN, "Login"}, {HSConfigKey.GVOICE_URL_CHECK_ACCOUNT, "CheckAccount"},
                    {HSConfigKey.GVOICE_URL_SEND_SMS, "SendSMS"}, {HSConfigKey.GVOICE_URL_FETCH_SMS, "FetchSMS"},
                    {HSConfigKey.GVOICE_FETCH_CREDIT, "FetchCredit"}};
            for (String[] url : urls) {
                config.setString(url[0], ConfigReader.getString("Application", "GoogleURLs", "APIURLs", url[1]));
            }
            config.setString(HSConfigKey.GVOICE_CREDIT_PATTERN, ConfigReader.getString("Application", "GoogleVoiceSettings", "GoogleVoiceCreditRegex"));
            // The engine is created here with context and config; later calls use the no-argument
            // getInstance(). The observer is added before any login, so statuses sees every
            // change.
            HSEngineTiger.getInstance(AppContext.getContext(), config).getPhoneMgr().addStatusObserver(PhoneType.XMPP_PHONE, observer);
            // Bob connects last; if an earlier step throws, bob stays null and the next call runs
            // the whole setup again.
            bob = peer(BOB);
        }
        return HSEngineTiger.getInstance().getPhoneMgr();
    }

    public static XMPPConnection peer(String user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", LocalXmppServer.PORT, "gmail.com");
        config.setVerifyRootCAEnabled(false);
        config.setSelfSignedCertificateEnabled(true);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        // Login waits until the server has offered a non-anonymous SASL mechanism.
        await(() -> connection.getSASLAuthentication().hasNonAnonymousAuthentication());
        connection.login(user.split("@")[0], PW, "peer");
        return connection;
    }

    /**
     * Checks the condition first, so a true one returns at once; otherwise idles the main looper
     * and sleeps 50 ms between checks. After 60 s the assertion fails with "timed out"; exceptions
     * thrown by the condition pass straight to the caller.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Logs in only when not already online, and creates the Lion account only once, so tests can
     * call it repeatedly.
     */
    public static IPhoneMgr signIn() throws Exception {
        IPhoneMgr phoneMgr = phoneMgr();
        if (phoneMgr.getOnlineStatus(PhoneType.XMPP_PHONE) != OnlineStatus.ONLINE) {
            phoneMgr.login(ALICE, PW);
            await(() -> phoneMgr.getOnlineStatus(PhoneType.XMPP_PHONE) == OnlineStatus.ONLINE);
        }
        if (ProvMgr.getInstance().getLionAccount() == null) {
            // as the sign-in screen does once GTalk is online (messages need the Lion account)
            ProvMgr.getInstance().create(HSLionAccount.SubAccountType.GOOGLE, ALICE, true);
            await(() -> ProvMgr.getInstance().getLionAccount() != null);
        }
        return phoneMgr;
    }

    /** Runs the action, then waits (idling the main looper) for a packet to the peer that the filter takes. */
    public static Packet next(XMPPConnection connection, PacketFilter filter, Callable<?> action) throws Exception {
        // The collector exists before the action runs, so a packet arriving during the action is
        // not missed.
        PacketCollector collector = connection.createPacketCollector(filter);
        action.call();
        Packet[] got = new Packet[1];
        // The one-slot array lets the lambda hand the polled packet out.
        await(() -> (got[0] = collector.pollResult()) != null);
        // Cancelling stops this collector from queueing later packets.
        collector.cancel();
        return got[0];
    }

    static List messagesWith(String number) {
        return MessageDao.getInstance().getAllMessages(Arrays.asList(number), 0, 0);
    }

    @Test
    public void signInRefusesWrongPasswordThenSignsInAndOut() throws Exception {
        IPhoneMgr phoneMgr = phoneMgr();
        phoneMgr.changeOnlineStatus(PhoneType.XMPP_PHONE, OnlineStatus.OFFLINE);
        await(() -> phoneMgr.getOnlineStatus(PhoneType.XMPP_PHONE) == OnlineStatus.OFFLINE);
        statuses.clear();
        phoneMgr.login(ALICE, "wrong");
        // The last entry is checked, since an attempt may report other states before it ends
        // OFFLINE.
        await(() -> !statuses.isEmpty() && statuses.get(statuses.size() - 1)[0] == OnlineStatus.OFFLINE);
        assertEquals(IPhoneMgr.OFFLINE_REASON_NAME_OR_PASSWORD_WRONG, statuses.get(statuses.size() - 1)[1]);
        signIn();
        phoneMgr.changeOnlineStatus(PhoneType.XMPP_PHONE, OnlineStatus.OFFLINE);
        // Signing out must both report OFFLINE and close the XMPPRegister connection.
        await(() -> phoneMgr.getOnlineStatus(PhoneType.XMPP_PHONE) == OnlineStatus.OFFLINE && !XMPPRegister.getInstance().isConnected());
    }

    @Test
    public void ownPresenceChangeIsSeenByPeer() throws Exception {
        IPhoneMgr phoneMgr = signIn();
        // Alice's BUSY status reaches the peer as a presence with mode dnd.
        next(bob, p -> p instanceof Presence && ((Presence) p).getMode() == Presence.Mode.dnd, () -> {
            phoneMgr.changeOnlineStatus(PhoneType.XMPP_PHONE, OnlineStatus.BUSY);
            return null;
        });
        // Restores ONLINE so later tests start from it.
        phoneMgr.changeOnlineStatus(PhoneType.XMPP_PHONE, OnlineStatus.ONLINE);
        await(() -> phoneMgr.getOnlineStatus(PhoneType.XMPP_PHONE) == OnlineStatus.ONLINE);
    }

    @Test
    public void rosterLoadsFriendRequestIsAcknowledgedAndFriendAdded() throws Exception {
        signIn();
        // The roster has loaded once bob, the befriended peer, is stored as a Gmail contact.
        await(() -> GmailContactDao.getInstance().getGmailContact(BOB) != null);
        List<String> requests = new ArrayList<String>();
        HSEngineTiger.getInstance().getContactMgr().addFriendRequestListener(requests::add);
        XMPPConnection carol = peer("carol@gmail.com");
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(ALICE);
        carol.sendPacket(subscribe);
        // The listener receives the requester's address, which acknowledgeFriendRequest takes
        // back.
        await(() -> !requests.isEmpty());
        // the server tells the approval as a roster push: carol is now subscribed to alice
        next(carol, p -> p instanceof RosterPacket && p.toXML().contains("subscription=\"to\""),
                () -> HSEngineTiger.getInstance().getContactMgr().acknowledgeFriendRequest(requests.get(0), true));
        // Dave's connection is opened while the arguments are evaluated, before next() sets up the
        // collector and runs addFriend; alice's addFriend must reach dave as a subscribe presence.
        next(peer("dave@gmail.com"), p -> p instanceof Presence && ((Presence) p).getType() == Presence.Type.subscribe,
                () -> HSEngineTiger.getInstance().getContactMgr().addFriend("dave@gmail.com"));
    }

    @Test
    public void peersWhoseAddressHoldsOwnAreHeard() throws Exception {
        signIn();
        // both addresses hold "alice@gmail.com"
        LocalXmppServer.start("malice@gmail.com", PW, "calice@gmail.com", PW);
        LocalXmppServer.befriend(ALICE, "malice@gmail.com");
        peer("malice@gmail.com");
        // Malice's presence must be recorded under its own address, giving it a client tag.
        await(() -> GTalkPresenceMgr.getInstance().getClientTag("malice@gmail.com") != null);
        List<String> requests = new ArrayList<String>();
        HSEngineTiger.getInstance().getContactMgr().addFriendRequestListener(requests::add);
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(ALICE);
        peer("calice@gmail.com").sendPacket(subscribe);
        // Calice's subscribe must reach the friend-request listener under its own address.
        await(() -> requests.toString().contains("calice@gmail.com"));
    }

    /**
     * Linear scan of the contact manager's list; null when no contact has that Gmail address.
     */
    static IGmailContact contact(String gmail) {
        for (Object contact : HSEngineTiger.getInstance().getContactMgr().getGmailContacts()) {
            if (gmail.equals(((IGmailContact) contact).getGmail())) {
                return (IGmailContact) contact;
            }
        }
        return null;
    }

    static Object statusOf(String gmail) {
        return contact(gmail) == null ? null : contact(gmail).getStatus();
    }

    @Test
    public void gmailContactsListedWithFriendPresence() throws Exception {
        signIn();
        // Vysper relays one sender's stanzas through a pool: the next presence waits until this one is seen
        bob.sendPacket(new Presence(Presence.Type.available, "at my desk", 0, Presence.Mode.available));
        // Waiting for both status and message ensures the first presence was seen before the
        // second is sent.
        await(() -> statusOf(BOB) == IGmailContact.XMPPStatus.ONLINE && "at my desk".equals(contact(BOB).getStatusMessage()));
        bob.sendPacket(new Presence(Presence.Type.available, "in a meeting", 0, Presence.Mode.dnd));
        // Mode dnd shows on the contact as BUSY.
        await(() -> statusOf(BOB) == IGmailContact.XMPPStatus.BUSY);
    }

    @Test
    public void chatMessageSentAndReceived() throws Exception {
        IPhoneMgr phoneMgr = signIn();
        // The XMPP_TO_XMPP route sends to bob's address; bob's collector must receive a chat body
        // equal to the sent text.
        next(bob, p -> p instanceof Message && "hello bob".equals(((Message) p).getBody()),
                () -> phoneMgr.sendMessage(RouteType.XMPP_TO_XMPP, ALICE, BOB, new MessageTextContent("hello bob")));
        Message reply = new Message(ALICE, Message.Type.chat);
        reply.setBody("hello alice");
        bob.sendPacket(reply);
        // Bob's reply must be stored in the conversation keyed by bob's address.
        await(() -> !messagesWith(BOB).isEmpty() && messagesWith(BOB).toString().contains("hello alice"));
    }

    /**
     * Acts as bob against the replacement Google Voice endpoints: login yields the "Auth=" value,
     * the account page holds the '_rnr_se' token, and any form gets that token appended, e.g.
     * "a=b" becomes "a=b&_rnr_se=<token>". A null form makes a GET.
     */
    static String gvoice(String path, String form) throws Exception {
        String base = "http://127.0.0.1:" + ReplacementServer.PORT + "/gvoice/";
        String auth = http(base + "login?Email=" + BOB + "&Passwd=" + PW, null, null).split("Auth=")[1].trim();
        String token = http(base + "account", auth, null).split("'_rnr_se': '")[1].split("'")[0];
        return http(base + path, auth, form == null ? null : form + "&_rnr_se=" + token);
    }

    /**
     * Sends the GoogleLogin header when auth is given and posts the form when there is one; GET
     * responses are unzipped as gzip, POST responses are read as they are.
     */
    static String http(String url, String auth, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (auth != null) {
            connection.setRequestProperty("Authorization", "GoogleLogin auth=" + auth);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        InputStream in = connection.getInputStream();
        in = form == null ? new GZIPInputStream(in) : in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void googleVoiceSmsSentAndReceived() throws Exception {
        IPhoneMgr phoneMgr = signIn();
        // The XMPP_TO_NUMBER route sends through Google Voice; the text must appear in bob's SMS
        // inbox.
        phoneMgr.sendMessage(RouteType.XMPP_TO_NUMBER, ALICE, BOB_NUMBER, new MessageTextContent("sms to bob"));
        await(() -> gvoice("sms/inbox", null).contains("sms to bob"));
        // a message is dated by its minute; keep sending and fetching within one
        await(() -> System.currentTimeMillis() % 60000 < 50000);
        // Bob texts alice's number; in the form, %2B is "+" and "+" in the text is a space.
        gvoice("sms/send", "phoneNumber=%2B16502530000&text=sms+to+alice");
        // After bob's SMS is sent, this Google mail-notify IQ is what the test sends alice's
        // client before waiting for the SMS to be stored.
        IQ notice = new IQ() {
            public String getChildElementXML() {
                return "<new-mail xmlns=\"google:mail:notify\"/>";
            }
        };
        notice.setType(IQ.Type.SET);
        notice.setTo(XMPPRegister.getInstance().getConnection().d());
        bob.sendPacket(notice);
        await(() -> messagesWith(BOB_NUMBER).toString().contains("sms to alice"));
    }

    /** Waits, idling the main looper the call runs on, for a Google session IQ of the type. */
    static Packet session(PacketCollector collector, String type) throws Exception {
        Packet[] got = new Packet[1];
        // Packets of other session types are polled and dropped, so callers must wait for the
        // types in the order they arrive.
        await(() -> (got[0] = collector.pollResult()) != null && got[0].toXML().contains("type=\"" + type + "\""));
        return got[0];
    }

    /**
     * Builds an IQ whose child element is the given raw XML; a null id keeps Smack's generated
     * one.
     */
    static void send(IQ.Type type, String to, String id, String child) {
        IQ iq = new IQ() {
            public String getChildElementXML() {
                return child;
            }
        };
        iq.setType(type);
        iq.setTo(to);
        // Passing the initiate's id makes the result answer that request.
        iq.setPacketID(id == null ? iq.getPacketID() : id);
        bob.sendPacket(iq);
    }

    @Test
    public void xmppCallToPeerAnsweredAndHungUp() throws Exception {
        IPhoneMgr phoneMgr = signIn();
        // the call goes to the peer's client (resource) that alice last heard present
        bob.sendPacket(new Presence(Presence.Type.available));
        // Alice must have recorded bob's current resource as his client tag before dialling, or
        // the call would not reach this connection.
        await(() -> bob.getUser().endsWith("/" + GTalkPresenceMgr.getInstance().getClientTag(BOB)));
        // Collecting starts before dial so the initiate cannot be missed.
        PacketCollector sessions = bob.createPacketCollector(p -> p.toXML().contains("http://www.google.com/session"));
        HSCall call = phoneMgr.dial(RouteType.XMPP_TO_XMPP, ALICE, BOB);
        Packet initiate = session(sessions, "initiate");
        send(IQ.Type.RESULT, initiate.getFrom(), initiate.getPacketID(), null);
        // Replies must name the same session id and initiator; both are cut from the initiate, the
        // id from the first id attribute of the session element.
        String head = "<session xmlns=\"http://www.google.com/session\" id=\""
                + initiate.toXML().split("<session[^>]* id=\"")[1].split("\"")[0] + "\" initiator=\"" + initiate.getFrom() + "\" type=";
        // Accepts with a single PCMU payload type.
        send(IQ.Type.SET, initiate.getFrom(), null, head + "\"accept\"><description xmlns=\"http://www.google.com/session/phone\">"
                + "<payload-type id=\"0\" name=\"PCMU\" clockrate=\"8000\"/></description></session>");
        // One local UDP candidate; after accept and candidates the call must become ACTIVE.
        send(IQ.Type.SET, initiate.getFrom(), null, head + "\"candidates\"><candidate name=\"rtp\" address=\"127.0.0.1\" port=\"9000\""
                + " username=\"u\" password=\"p\" preference=\"1.0\" protocol=\"udp\" generation=\"0\" type=\"local\"/></session>");
        await(() -> call.getCallState() == HSCall.CallState.ACTIVE);
        // Hangup must send a terminate to bob and leave the call IDLE.
        call.hangup();
        session(sessions, "terminate");
        assertEquals(HSCall.CallState.IDLE, call.getCallState());
    }

    @Test
    public void xmppCallHungUpWhileGoingOnlineIsNotPlaced() throws Exception {
        IPhoneMgr phoneMgr = signIn();
        phoneMgr.changeOnlineStatus(PhoneType.XMPP_PHONE, OnlineStatus.OFFLINE);
        await(() -> phoneMgr.getOnlineStatus(PhoneType.XMPP_PHONE) == OnlineStatus.OFFLINE);
        // dialled while offline, the call signs in and waits 5 s; hung up meanwhile, it stays ended
        XMPPCall call = (XMPPCall) phoneMgr.dial(RouteType.XMPP_TO_XMPP, ALICE, BOB);
        call.hangup();
        await(() -> phoneMgr.getOnlineStatus(PhoneType.XMPP_PHONE) == OnlineStatus.ONLINE
                && GTalkPresenceMgr.getInstance().getClientTag(BOB) != null);
        // Advances the main looper clock past the 5 s wait; the hung-up call must still have no
        // media session, left at -1.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(5));
        assertEquals("no media session", -1, call.mediaSessionId);
    }

    @Test
    public void googleVoiceInfoAndCreditRefreshed() throws Exception {
        signIn();
        GTalkAccount account = (GTalkAccount) ProvMgr.getInstance().getGTalkAccount();
        List<IGTalkAccount.UserLevel> levels = new ArrayList<IGTalkAccount.UserLevel>();
        // Alice has a Google Voice number and credit, so the first level reported must allow both
        // calls and messages.
        account.refreshGVoiceInfo(new IGTalkAccount.IGvoiceInfoListener() {
            public void onUserLevelUpdate(IGTalkAccount.UserLevel oldLevel, IGTalkAccount.UserLevel newLevel) {
                levels.add(newLevel);
            }

            public void onForwardNumberUpdate() {
            }
        });
        await(() -> !levels.isEmpty());
        assertEquals(IGTalkAccount.UserLevel.GTALK_AND_GVOICE_CALL_MSG, levels.get(0));
        assertEquals(ALICE_NUMBER, account.getGvoiceNumber());
        account.refreshCredit();
        // The account is fetched from ProvMgr on each poll; the "3.50" credit given at setup must
        // read back as 3.5f.
        await(() -> ((GTalkAccount) ProvMgr.getInstance().getGTalkAccount()).getCredit() == 3.5f);
    }
}
