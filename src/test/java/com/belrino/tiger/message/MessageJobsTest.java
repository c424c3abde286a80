/*
 * Runs message jobs the way the screens do: sending goes through phoneMgr.sendMessage, while
 * reading, marking and deleting go through the message manager. The SIP service doubles as the
 * wire: its sentMessages list records each outgoing MESSAGE, and its remoteMessage method injects
 * incoming ones. Before each test signIn configures the engine, signs up only if no Lion account
 * exists yet, brings the SIP phone online and registers an observer that appends every callback to
 * told. Store reads run through Await.offMain on their own thread, and waits use Await.waitFor,
 * which idles the main looper between checks and fails the test if the condition never holds.
 */
package com.belrino.tiger.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.belrino.tiger.Await.offMain;
import static com.belrino.tiger.Await.waitFor;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.replacement.FileProxyService;
import com.belrino.replacement.ReplacementServer;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.HSConfigContainer.HSConfigKey;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IMessageMgr;
import com.belrino.tiger.api.IMessageMgr.HSMessageSummaryRecord;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.utils.Utils;
import com.tormerio.commons.config.ConfigReader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.impl.NgnSipService;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The message jobs through PhoneMgr.sendMessage and the message manager, as the screens call them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.tormerio.app.activity.AppContext.class)
public class MessageJobsTest {
    /**
     * Used only when no account exists yet; otherwise the account an earlier test created is kept.
     */
    static final String ME = "+14155550100";
    /** Our number: ME, or the one an earlier test signed up with. */
    String me;
    /**
     * Created messages are stored as IMessage objects and other events as strings such as "deleted
     * 5", "5 SUCCESS" or "[5] read 1". The list is thread-safe because callbacks and polling may
     * run on different threads.
     */
    final List<Object> told = new CopyOnWriteArrayList<Object>();
    IMessageMgr.IMessageObserver observer;
    HSEngineTiger engine;
    IMessageMgr messages;
    IPhoneMgr phoneMgr;
    NgnSipService sip;
    String mySipName;

    @Before
    public void signIn() throws Exception {
        ReplacementServer.start();
        HSConfigContainer config = new HSConfigContainer();
        config.setAppId(HSConfigContainer.AppId.BELRINO);
        engine = HSEngineTiger.getInstance(RuntimeEnvironment.getApplication(), config);
        // what BelrinoApplication puts in the engine's config (which an earlier test may have made)
        config = engine.getConfig();
        config.setString(HSConfigKey.PACAKGE_NAME, "com.belrino.monkey");
        config.setString(HSConfigKey.URL_SIP_CSCF_PROXY_SERVER, UIConstant.getServerURL("CscfProxy"));
        config.setString(HSConfigKey.URL_SIP_RELAY_PROXY_SERVER, UIConstant.getServerURL("RelayProxy"));
        // Audio and image folders sit under the app's files directory.
        String storage = RuntimeEnvironment.getApplication().getFilesDir() + "/Belrino/";
        config.setString(HSConfigKey.MESSAGE_AUDIO_FOLDER_PATH, storage + "Belrino Audio/");
        config.setString(HSConfigKey.MESSAGE_IMAGE_FOLDER_PATH, storage + "Belrino Image/");
        config.setString(HSConfigKey.URL_FILE_PROXY_SERVER, UIConstant.getServerURL("FileProxy"));
        config.setString(HSConfigKey.SIP_TO_NUMBER_MESSAGE_SIGNATURE_CONTENT,
                ConfigReader.getString("Application", "MessageSignature", "SipSMSContent"));
        config.setStringArray(HSConfigKey.URL_WEB_MESSAGE_AUDIO_FORMAT,
                ConfigReader.getStringArray("Application", "WebMessage", "Default", "Audio"));
        messages = engine.getMessageMgr();
        phoneMgr = engine.getPhoneMgr();
        sip = (NgnSipService) NgnEngine.getInstance().getSipService();
        // Signing up only when there is no account yet keeps repeated signIn runs from signing up
        // again.
        if (engine.getProvMgr().getLionAccount() == null) {
            engine.getProvMgr().create(HSLionAccount.SubAccountType.TEL, ME, true);
        }
        waitFor(() -> engine.getProvMgr().getLionAccount() != null);
        // The first TEL sub-account supplies the SIP name incoming MESSAGEs are addressed to and
        // the account name sent messages go out from.
        HSLionAccount.ILionSubAccount sub = engine.getProvMgr().getLionAccount().getSubAccounts(HSLionAccount.SubAccountType.TEL).get(0);
        mySipName = sub.getSipName();
        me = sub.getAccountName();
        // The online status is changed only when needed; the wait below covers both cases.
        if (phoneMgr.getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE) != IPhoneMgr.OnlineStatus.ONLINE) {
            phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, IPhoneMgr.OnlineStatus.ONLINE);
        }
        waitFor(() -> phoneMgr.getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE) == IPhoneMgr.OnlineStatus.ONLINE);
        // held here: the manager keeps its observers weakly
        observer = new IMessageMgr.IMessageObserver() {
            public boolean onMessageCreated(IMessage message) {
                told.add(message);
                return false;
            }

            public void onMessageDeleted(IMessage message) {
                told.add("deleted " + message.getId());
            }

            public void onMessageStatusChanged(long id, boolean out, RouteType route, IMessage.MessageState state) {
                told.add(id + " " + state);
            }

            public void onMessageReadStateChanged(List<Long> ids, int readState) {
                told.add(ids + " read " + readState);
            }

            public void onMessageMediaInfoUpdated(long id, IMessageContent content) {
            }
        };
        messages.addMessageObserver(observer);
    }



    /**
     * Up to 50 messages with the peer, oldest first (see the paging test). The -1 places no
     * client-date bound.
     */
    List<IMessage> history(String peer) throws Exception {
        return offMain(() -> messages.getMessages(Collections.singletonList(peer), 50, -1));
    }

    /**
     * Returns the first thread whose representing number equals the peer, or null when there is
     * none; the delete test relies on the null.
     */
    HSMessageSummaryRecord summary(String peer) throws Exception {
        for (HSMessageSummaryRecord r : offMain(() -> messages.getMessageSummaries(false))) {
            if (r.representThread.number.equals(peer)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Counts before sending, so the new message is the one at index before. The wait needs it
     * stored and in SUCCESS state, not just created.
     */
    IMessage sent(String peer, IMessageContent content, RouteType route) throws Exception {
        int before = history(peer).size();
        assertTrue(phoneMgr.sendMessage(route, me, peer, content));
        waitFor(() -> history(peer).size() == before + 1
                && history(peer).get(before).getMessageState() == IMessage.MessageState.SUCCESS);
        return history(peer).get(before);
    }

    /** The peer's MESSAGE reaches us; returns the stored message once observers were told of it. */
    IMessage received(String peer, String type, String uuid, Object content) throws Exception {
        // For type "text" the body is {"type":"text","fromMsgId":"r-202","text":"hello"}: the
        // content sits under the key named by type.
        deliver(peer, new JSONObject().put("type", type).put("fromMsgId", uuid).put(type, content).toString());
        // Waits for the observer to report an incoming SUCCESS message from this peer. Clearing
        // told afterwards keeps this message from satisfying a later wait.
        waitFor(() -> told.stream().anyMatch(m -> m instanceof IMessage && peer.equals(((IMessage) m).getRemoteName())
                && !((IMessage) m).isOutgoing() && ((IMessage) m).getMessageState() == IMessage.MessageState.SUCCESS));
        told.clear();
        List<IMessage> history = history(peer);
        // The last message in the oldest-first history is the newest one.
        return history.get(history.size() - 1);
    }

    void deliver(String peer, String body) {
        // Sent from the peer's public id (format 2) to our SIP name as application/json, the same
        // way a real incoming MESSAGE arrives.
        sip.remoteMessage(Utils.getFormattedPublicId(2, peer), mySipName, "application/json", body.getBytes());
    }

    JSONObject lastSent() throws Exception {
        int sent = sip.sentMessages.size();
        // Returns an empty object when nothing was sent yet, so contains checks keep polling
        // instead of throwing.
        return sent == 0 ? new JSONObject() : new JSONObject(sip.sentMessages.get(sent - 1).body);
    }

    @Test
    public void textSentStoredAndThreadUpdated() throws Exception {
        String peer = "+14155550201";
        IMessage m = sent(peer, new MessageTextContent("hi there"), RouteType.SIP_TO_SIP);
        assertTrue(told.contains(m.getId() + " SUCCESS"));
        // told is new for each test and not cleared by sent, so its first entry is the creation
        // callback, made while the message was still SENDING.
        assertEquals(IMessage.MessageState.SENDING, ((IMessage) told.get(0)).getMessageState());
        assertEquals("hi there", lastSent().getString("text"));
        // The recipient uses the same format-2 public id that deliver sends from.
        assertEquals(Utils.getFormattedPublicId(2, peer), sip.sentMessages.get(sip.sentMessages.size() - 1).to);
        HSMessageSummaryRecord thread = summary(peer);
        assertEquals("hi there", thread.representThread.content.toString());
        // Our own sent text leaves the thread's unread count at 0.
        assertEquals(0, thread.unreadCount);
    }

    @Test
    public void receivedTextCountsUnread() throws Exception {
        String peer = "+14155550202";
        // Taken first, because earlier tests may have left unread messages in the store.
        int unread = offMain(() -> messages.getUnreadCount());
        IMessage m = received(peer, "text", "r-202", "hello");
        assertEquals("hello", m.getContent().toString());
        assertEquals(1, summary(peer).unreadCount);
        assertEquals(unread + 1, (int) offMain(() -> messages.getUnreadCount()));
        // the same MESSAGE again (same fromMsgId) is dropped
        deliver(peer, "{\"type\":\"text\",\"fromMsgId\":\"r-202\",\"text\":\"hello\"}");
        // The duplicate has no observable event of its own; waiting for a later, different message
        // gives it time to be processed, and history then holds 2 messages, not 3.
        received(peer, "text", "r-202b", "again");
        assertEquals(2, history(peer).size());
        assertEquals(2, summary(peer).unreadCount);
    }

    static byte[] stored(String uri) {
        return FileProxyService.FILES.get(uri).data;
    }

    @Test
    public void imageUploadedThenReceivedAndDownloaded() throws Exception {
        String peer = "+14155550203";
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        // A 400x300 picture; the sent JSON must report width 400 for the full image and 200 for
        // its thumbnail.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        sent(peer, new MessageImageContent(Uri.fromFile(picture)), RouteType.SIP_TO_SIP);
        JSONObject image = lastSent().getJSONObject("image");
        JSONObject full = image.getJSONObject("fullImage"), thumbnail = image.getJSONObject("thumbnail");
        assertEquals(400, full.getInt("width"));
        assertEquals(200, thumbnail.getInt("width"));

        // Our own sent image JSON is delivered back as incoming. The thumbnail is saved locally on
        // receipt and must match the bytes stored at its remotePath, while the full photo comes
        // only after download.
        MessageImageContent got = (MessageImageContent) received(peer, "image", "i-203", image).getContent();
        assertArrayEquals(stored(thumbnail.getString("remotePath")), Files.readAllBytes(new File(got.getThumbnailFilePath()).toPath()));
        // Index 1 is the incoming copy; index 0 is the image we sent.
        IMessage incoming = history(peer).get(1);
        offMain(() -> {
            messages.download(incoming);
            return null;
        });
        // The photo path stays null until the download finishes.
        waitFor(() -> ((MessageImageContent) history(peer).get(1).getContent()).getPhotoFilePath() != null);
        got = (MessageImageContent) history(peer).get(1).getContent();
        assertArrayEquals(stored(full.getString("remotePath")), Files.readAllBytes(new File(got.getPhotoFilePath()).toPath()));
    }

    @Test
    public void thumbnailCacheKeepsToItsSizeInBytes() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // a chat scrolled through 60 pictures, each shown as a 100x100 thumbnail
        for (int i = 0; i < 60; i++) {
            File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scrolled" + i + ".png");
            FileOutputStream out = new FileOutputStream(picture);
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            messages.loadThumbnail(view, picture.getPath(), -1);
        }
        // The cache is private, so it is read by reflection from the MessagePhotoMgr instance for
        // this application.
        Field field = MessagePhotoMgr.class.getDeclaredField("bitmapCache");
        field.setAccessible(true);
        LruCache cache = (LruCache) field.get(MessagePhotoMgr.getInstance(RuntimeEnvironment.getApplication()));
        long bytes = 0;
        for (Object bitmap : cache.snapshot().values()) {
            bytes += ((Bitmap) bitmap).getByteCount();
        }
        // Comparing summed bitmap bytes with maxSize only holds if the cache's limit and sizes are
        // counted in bytes.
        assertTrue(bytes + " bytes of bitmaps kept", bytes <= cache.maxSize());
    }

    static File speexRecording() throws Exception {
        File recording = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice_o");
        FileOutputStream out = new FileOutputStream(recording);
        // 50 blocks of the 4 given bytes followed by 320 zero bytes: 16,200 bytes in all.
        for (int frame = 0; frame < 50; frame++) {
            out.write(new byte[] {64, 1, 0, 0});
            out.write(new byte[320]);
        }
        out.close();
        return recording;
    }

    @Test
    public void voiceSentReceivedAndPlayed() throws Exception {
        String peer = "+14155550204";
        File recording = speexRecording();
        sent(peer, new MessageAudioContent(recording.getPath(), 1.0f), RouteType.SIP_TO_SIP);
        JSONObject audio = lastSent().getJSONObject("audio");
        // The bytes uploaded to the file proxy must equal the recording byte for byte.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), stored(audio.getString("remotePath")));

        IMessage incoming = received(peer, "audio", "a-204", audio);
        // On receipt the audio is fetched from its remotePath, so the local file must equal the
        // original recording.
        assertArrayEquals(Files.readAllBytes(recording.toPath()),
                Files.readAllBytes(new File(((MessageAudioContent) incoming.getContent()).getFilePath()).toPath()));
        offMain(() -> {
            // Marking it played sends a receipt naming its fromMsgId and sets the read state to
            // PLAYED.
            messages.markReceivedMessagePlayed(incoming);
            return null;
        });
        waitFor(() -> lastSent().toString().contains("\"fromMsgIds\":[\"a-204\"]"));
        assertEquals(IMessage.MESSAGE_READ_STATE_PLAYED, history(peer).get(1).getReadState());
    }

    @Test
    public void voiceToANumberGoesAsAnM4aLink() throws Exception {
        String peer = "+14155550205";
        sent(peer, new MessageAudioContent(speexRecording().getPath(), 1.0f), RouteType.SIP_TO_NUMBER);
        String text = lastSent().getString("text");
        // The link is the text from the first "http" up to " - sent with", which also serves as
        // the key into the stored files.
        String link = text.substring(text.indexOf("http"), text.indexOf(" - sent with"));
        // Bytes 4 to 7 of the stored file must read "ftyp", the box type near the start of an MP4
        // container such as m4a.
        assertEquals("ftyp", new String(stored(link), 4, 4));
    }

    @Test
    public void stickerReceivedAndStored() throws Exception {
        String peer = "+14155550206";
        MessageStickerContent sticker = new MessageStickerContent(1, "1.0", "smile", 64, 64);
        // The sticker's own string form, parsed, is the JSON the peer sends.
        IMessage m = received(peer, "sticker", "s-206", new JSONObject(sticker.toString()));
        assertEquals(IMessage.ContentType.STICKER, m.getContent().getContentType());
        // Receiving and storing must leave the sticker's string form unchanged.
        assertEquals(sticker.toString(), m.getContent().toString());
    }

    @Test
    public void stickerReceivedOnATurkishDevice() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            MessageStickerContent sticker = new MessageStickerContent(1, "1.0", "smile", 64, 64);
            IMessage m = received("+14155550211", "sticker", "s-211", new JSONObject(sticker.toString()));
            assertEquals(IMessage.ContentType.STICKER, m.getContent().getContentType());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void readMessagesAreReceiptedBothWays() throws Exception {
        String peer = "+14155550207";
        IMessage incoming = received(peer, "text", "r-207", "read me");
        offMain(() -> {
            messages.markReceivedMessageRead(incoming);
            return null;
        });
        // Reading the message sends a receipt whose fromMsgIds lists its fromMsgId; after that the
        // thread has no unread messages.
        waitFor(() -> lastSent().toString().contains("\"fromMsgIds\":[\"r-207\"]"));
        assertEquals(0, summary(peer).unreadCount);

        IMessage mine = sent(peer, new MessageTextContent("seen?"), RouteType.SIP_TO_SIP);
        // The peer answers with a receipt for our message's fromMsgId, which the observer reports
        // as "[id] read 1".
        String uuid = lastSent().getString("fromMsgId");
        deliver(peer, "{\"type\":\"receipt\",\"fromMsgIds\":[\"" + uuid + "\"]}");
        waitFor(() -> told.contains("[" + mine.getId() + "] read 1"));
    }

    @Test
    public void receiptGoesFromTheNumberEachMessageCameTo() throws Exception {
        String peer = "+14155550212";
        engine.getProvMgr().bind(HSLionAccount.SubAccountType.TEL, "+14155550213", true, false);
        // Binding happens in the background, so the second sub-account is read only once two TEL
        // entries exist.
        waitFor(() -> engine.getProvMgr().getLionAccount().getSubAccounts(HSLionAccount.SubAccountType.TEL).size() == 2);
        String second = engine.getProvMgr().getLionAccount().getSubAccounts(HSLionAccount.SubAccountType.TEL).get(1).getSipName();
        received(peer, "text", "t-212", "to my first number");
        // The same peer writes to our second number's SIP name this time.
        sip.remoteMessage(Utils.getFormattedPublicId(2, peer), second, "application/json",
                "{\"type\":\"text\",\"fromMsgId\":\"t-213\",\"text\":\"to my second\"}".getBytes());
        waitFor(() -> history(peer).size() == 2);
        int before = sip.sentMessages.size();
        offMain(() -> {
            // Marking the whole thread read gives one receipt per number, first then second, each
            // sent from the SIP name its message was addressed to.
            messages.markReceivedMessageRead(Collections.singletonList(peer));
            return null;
        });
        waitFor(() -> sip.sentMessages.size() == before + 2);
        assertEquals(mySipName + " [\"t-212\"]", sip.sentMessages.get(before).from + " "
                + new JSONObject(sip.sentMessages.get(before).body).get("fromMsgIds"));
        assertEquals(second + " [\"t-213\"]", sip.sentMessages.get(before + 1).from + " "
                + new JSONObject(sip.sentMessages.get(before + 1).body).get("fromMsgIds"));
    }

    @Test
    public void messageAndThreadDeleted() throws Exception {
        String peer = "+14155550208";
        received(peer, "text", "d-1", "one");
        received(peer, "text", "d-2", "two");
        offMain(() -> {
            // Index 1 is "two", the newest; afterwards the thread shows "one" and still one unread
            // message.
            messages.delete(history(peer).get(1));
            return null;
        });
        assertEquals(1, history(peer).size());
        assertEquals("one", summary(peer).representThread.content.toString());
        assertEquals(1, summary(peer).unreadCount);
        offMain(() -> {
            // Deleting by the summary's contact removes the whole thread, so no summary remains
            // and summary returns null.
            messages.delete(summary(peer).contact);
            return null;
        });
        assertEquals(0, history(peer).size());
        assertEquals(null, summary(peer));
    }

    @Test
    public void threadSummaryAndHistoryPages() throws Exception {
        String peer = "+14155550209";
        for (int i = 1; i <= 3; i++) {
            received(peer, "text", "p-" + i, "page " + i);
            // The 5 ms sleep keeps client dates distinct, since paging below is keyed on them.
            Thread.sleep(5);
        }
        HSMessageSummaryRecord thread = summary(peer);
        assertEquals(3, thread.unreadCount);
        assertEquals("page 3", thread.representThread.content.toString());
        // A limit of 2 gives the two newest messages, oldest first. Passing page 2's client date
        // then returns what is older: page 1 alone.
        List<IMessage> newest = offMain(() -> messages.getMessages(thread.getThreadNumbers(), 2, -1));
        assertEquals("[page 2, page 3]", "[" + newest.get(0).getContent() + ", " + newest.get(1).getContent() + "]");
        List<IMessage> older = offMain(() -> messages.getMessages(thread.getThreadNumbers(), 2, newest.get(0).getClientDate()));
        assertEquals(1, older.size());
        assertEquals("page 1", older.get(0).getContent().toString());
    }

    @Test
    public void gzipTextDecompressesBack() throws Exception {
        // the gzip bytes as a string, one char per byte
        assertEquals("hello, world", Utils.unCompress(new String(Utils.compress("hello, world"), "ISO-8859-1")));
    }

    @Test
    public void searchFindsTheMessage() throws Exception {
        String peer = "+14155550210";
        received(peer, "text", "f-1", "a needle in the stack");
        // Results are thread summaries, and the matching message represents its thread.
        List<HSMessageSummaryRecord> found = offMain(() -> messages.searchMessages("needle"));
        assertEquals(1, found.size());
        assertEquals(peer, found.get(0).representThread.number);
        assertEquals("a needle in the stack", found.get(0).representThread.content.toString());
    }
}
