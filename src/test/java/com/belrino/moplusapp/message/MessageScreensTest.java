/*
 * Robolectric tests that drive the message screens end to end. Each test signs a number up, brings
 * the SIP line online and builds the dashboard, then follows the activities its clicks start by
 * building them from the intents Robolectric records. Incoming texts are pushed into the SIP
 * service as JSON MESSAGE bodies, and outgoing ones are read back from its sentMessages list, so
 * assertions compare what the chat list shows with what went out. The sip and mySipName fields are
 * set by dashboard, so dashboard or threads must run before receive, lastSent or receipts. The
 * server starts once per class and the app restarts after each test.
 */
package com.belrino.moplusapp.message;

import static com.belrino.moplusapp.FavoritesTest.tap;
import static com.belrino.tiger.Await.offMain;
import static com.belrino.tiger.Await.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrino.moplusapp.FavoritesTest;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.StartApp;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.replacement.FileProxyService;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.contacts.PhoneBook;
import com.belrino.tiger.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.impl.NgnSipService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The message screens, reached from the dashboard, signed up with the SIP line online; the far end is the SIP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until dashboard runs; it is the concrete service, so the tests can read sentMessages
     * and call remoteMessage.
     */
    NgnSipService sip;
    /**
     * The SIP name of the signed-up TEL sub-account, used as the recipient in receive.
     */
    String mySipName;

    @BeforeClass
    public static void server() throws Exception {
        StartApp.server();
    }

    @After
    public void restart() throws Exception {
        // Runs after every test, so the next test's sign-up starts from the state StartApp.restart
        // leaves.
        StartApp.restart();
    }

    /** Signs up, brings the SIP line online and opens the message list from the dashboard. */
    MessageThreadActivity threads(String number) throws Exception {
        // The cast throws ClassCastException if the messages icon starts some other screen.
        return (MessageThreadActivity) click(dashboard(number).findViewById(R.id.iv_Messages));
    }

    /** Signs up, brings the SIP line online and opens the dashboard. */
    MainActivity dashboard(String number) throws Exception {
        // Takes the first TEL sub-account; get(0) throws if the sign-up returned none.
        HSLionAccount.ILionSubAccount sub = StartApp.signUp(number).getSubAccounts(HSLionAccount.SubAccountType.TEL).get(0);
        IPhoneMgr phoneMgr = HSEngineTiger.getInstance().getPhoneMgr();
        sip = (NgnSipService) NgnEngine.getInstance().getSipService();
        mySipName = sub.getSipName();
        // Asks for ONLINE, then blocks until the phone manager reports it, so no test sends or
        // receives before the line is up.
        phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, IPhoneMgr.OnlineStatus.ONLINE);
        waitFor(() -> phoneMgr.getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE) == IPhoneMgr.OnlineStatus.ONLINE);
        // setup drives the activity through create, start and resume and makes it visible, as a
        // real launch would.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks the view and returns the screen it starts, started as Android starts it. */
    Activity click(View view) throws Exception {
        // performClick runs the listener at once; Robolectric only records the startActivity
        // intent, and next builds it.
        view.performClick();
        return next();
    }

    /** The screen started last, started as Android starts it. */
    Activity next() throws Exception {
        // getNextStartedActivity takes the oldest recorded intent off the queue, so each started
        // screen is built only once; the assertion fails if none came.
        Intent intent = StartApp.waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertNotNull(intent);
        // The class comes from the intent's component and the same intent is passed in, so the
        // built screen sees the extras the app put there.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    /** What the chat shows, oldest first, scrolled row by row: the texts, "image" and "voice" for the other rows. */
    static List<String> shown(MultiMediaChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.lv_sms_body);
        List<String> rows = new ArrayList<String>();
        // Loops over the adapter's count, not the child count, because a ListView keeps views only
        // for visible rows; rowView scrolls each row into sight first.
        for (int i = 0; i < list.getCount(); i++) {
            // The parent of the text item is the whole row, which holds the image, audio and text
            // items side by side.
            View row = (View) rowView(chat, i, R.id.chat_text_item).getParent();
            // Image is checked first, then audio, then text; a row that shows none of the three
            // adds nothing to the list.
            if (row.findViewById(R.id.chat_image_item).isShown()) {
                rows.add("image");
            } else if (row.findViewById(R.id.chat_audio_item).isShown()) {
                rows.add("voice");
            } else if (row.findViewById(R.id.chat_text_item).isShown()) {
                TextView sent = (TextView) row.findViewById(R.id.tv_send_text_body);
                // The sent body wins when it is shown, otherwise the received body is read; a
                // received "first" followed by a sent "yes" gives [first, yes].
                rows.add((sent.isShown() ? sent : (TextView) row.findViewById(R.id.tv_receive_text_body)).getText().toString());
            }
        }
        return rows;
    }

    String lastSent() {
        // Answers "" before anything is sent, so the contains checks in waitFor return false
        // instead of throwing.
        return sip.sentMessages.isEmpty() ? "" : sip.sentMessages.get(sip.sentMessages.size() - 1).body;
    }

    /** A SIP user's MESSAGE reaches us. */
    void receive(String peer, String uuid, String text) throws Exception {
        // The body is {"type":"text","fromMsgId":uuid,"text":text}; the fromMsgId values are what
        // the read-receipt test later looks for in what we send.
        sip.remoteMessage(Utils.getFormattedPublicId(2, peer), mySipName, "application/json",
                new JSONObject().put("type", "text").put("fromMsgId", uuid).put("text", text).toString().getBytes());
    }

    /** The text of the first thread row's view. */
    static String row(MessageThreadActivity threads, int id) {
        ListView list = (ListView) threads.findViewById(R.id.lv_sms_session);
        // Answers null while the list has no child views, so equals checks inside waitFor keep
        // polling instead of throwing. Only child 0, the first visible row, is read.
        return list.getChildCount() == 0 ? null : ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    /** The view of a chat row, scrolled into sight. */
    static View rowView(MultiMediaChatActivity chat, int row, int id) {
        ListView list = (ListView) chat.findViewById(R.id.lv_sms_body);
        // Only a row outside the visible range is scrolled to, and the looper is then idled so the
        // list lays out again.
        if (row < list.getFirstVisiblePosition() || row > list.getLastVisiblePosition()) {
            list.setSelection(row);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the next frame lays the list out
        }
        // Children are indexed from the first visible position; for row 12 with row 10 first
        // visible, child 2 is read.
        return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(id);
    }

    /** The state icon of an outgoing text row. */
    static int sendState(MultiMediaChatActivity chat, int row) {
        // The shadow gives the resource id the drawable was made from, so tests can compare it
        // with R.drawable.chat_failed.
        return shadowOf(((ImageView) rowView(chat, row, R.id.iv_send_text_state)).getDrawable()).getCreatedFromResId();
    }

    int receipts() {
        // Counts sent bodies that contain "receipt"; tests subtract this from the total to count
        // only chat messages.
        return (int) sip.sentMessages.stream().filter(m -> m.body.contains("receipt")).count();
    }

    /** A finger held at the centre of where the screen shows the view, through its window, until the condition holds. */
    static void hold(View view, Callable<Boolean> until) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: a view at (100, 500) sized 80 by 40 gives (140, 520).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Dispatched from the root view, so hit testing routes the touch to whatever is drawn at
        // that point, as a real finger would.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor(until);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the next frame lays the screen out
        // The UP keeps the DOWN's down time but carries the current time, so the app sees the
        // whole hold as one gesture of real length.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the first thread of the list. */
    MultiMediaChatActivity open(MessageThreadActivity threads) throws Exception {
        ListView list = (ListView) threads.findViewById(R.id.lv_sms_session);
        // Fires the list's item click listener for position 0, as a tap on the first thread does.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return (MultiMediaChatActivity) next();
    }

    @Test
    public void textToANumberNotInContacts() throws Exception {
        SendMessageActivity compose = (SendMessageActivity) click(threads("+14155550310").findViewById(R.id.iv_new_message_btn));
        EditText number = (EditText) compose.findViewById(R.id.et_sms_number);
        EditText text = (EditText) compose.findViewById(R.id.et_sms_content);
        // A height above zero shows the fields were laid out, not merely inflated.
        assertTrue(number.isShown() && number.getHeight() > 0 && text.getHeight() > 0);
        assertTrue(number.requestFocus());
        number.setText("+14155550311");
        assertTrue(text.requestFocus());
        // Send with no text: nothing goes out
        compose.findViewById(R.id.bt_sms_send).performClick();
        // Idling runs anything the send posted, so a delayed screen start or message would have
        // appeared before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(0, sip.sentMessages.size());

        text.setText("hello there");
        MultiMediaChatActivity chat = (MultiMediaChatActivity) click(compose.findViewById(R.id.bt_sms_send));
        waitFor(() -> lastSent().contains("hello there"));
        // get(0) is the message just sent, because the empty send before it sent nothing.
        assertTrue(sip.sentMessages.get(0).to.contains("14155550311"));
        waitFor(() -> shown(chat).size() == 1);
        assertEquals("[hello there]", shown(chat).toString());
    }

    @Test
    public void recipientDeletedWithTheKeyThenSendSendsNothing() throws Exception {
        SendMessageActivity compose = (SendMessageActivity) click(threads("+14155550370").findViewById(R.id.iv_new_message_btn));
        EditText number = (EditText) compose.findViewById(R.id.et_sms_number);
        EditText text = (EditText) compose.findViewById(R.id.et_sms_content);
        TextView recipient = (TextView) compose.findViewById(R.id.tv_sms_number);
        assertTrue(number.requestFocus());
        number.setText("+14155550371");
        assertTrue(text.requestFocus());
        // The recipient line fills only once focus has left the number field.
        waitFor(() -> recipient.isShown() && recipient.getText().length() > 0);
        // back in the number field, the delete key drops the recipient
        assertTrue(number.requestFocus());
        // Both DOWN and UP go through the activity; with the number field empty, the delete key
        // removes the recipient.
        compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertTrue(!recipient.isShown());
        assertTrue(text.requestFocus());
        text.setText("to nobody");
        compose.findViewById(R.id.bt_sms_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(0, sip.sentMessages.size());
    }

    @Test
    public void twoReceivedMessagesAreReadInTheirThread() throws Exception {
        MessageThreadActivity threads = threads("+14155550320");
        receive("+14155550321", "r-1", "first");
        receive("+14155550321", "r-2", "second");
        // Both texts land in one thread: the snippet is the later one and the unread badge reads
        // 2.
        waitFor(() -> "second".equals(row(threads, R.id.tv_sms_snippet)) && "2".equals(row(threads, R.id.tv_sms_unread)));
        assertTrue(threads.findViewById(R.id.lv_sms_session).findViewById(R.id.tv_sms_unread).isShown());
        // In touch mode, focus moves the way it does on a touch screen.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true); // the user works the screens by touch
        MultiMediaChatActivity chat = open(threads);
        waitFor(() -> shown(chat).size() == 2);
        assertEquals("[first, second]", shown(chat).toString());
        // Send with the text field never touched: nothing goes out, the chat stays open
        shadowOf(chat).setCurrentFocus(chat.getWindow().getDecorView().findFocus()); // Robolectric's getCurrentFocus answers only what a test sets
        tap(chat.findViewById(R.id.bt_sms_send));
        // No message other than receipts went out.
        assertEquals(0, sip.sentMessages.size() - receipts());
        assertTrue(!chat.isFinishing());
        // One receipt carries the ids of both received messages.
        waitFor(() -> lastSent().contains("receipt") && lastSent().contains("r-1") && lastSent().contains("r-2"));
        // After the chat was opened, the message manager counts nothing unread.
        assertEquals(0, (int) offMain(() -> HSEngineTiger.getInstance().getMessageMgr().getUnreadCount()));
    }

    @Test
    public void failedMessageResentThenMessageAndThreadDeleted() throws Exception {
        MessageThreadActivity threads = threads("+14155550330");
        receive("+14155550331", "f-1", "are you there");
        waitFor(() -> "are you there".equals(row(threads, R.id.tv_sms_snippet)));
        MultiMediaChatActivity chat = open(threads);
        waitFor(() -> shown(chat).size() == 1);
        // offline: the message fails
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The current network is saved so it can be restored for the resend.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the send fails and the row gets the failed icon.
        network.setActiveNetworkInfo(null);
        EditText text = (EditText) chat.findViewById(R.id.et_sms_content);
        assertTrue(text.requestFocus());
        shadowOf(chat).setCurrentFocus(text); // Robolectric's getCurrentFocus answers only what a test sets
        text.setText("yes");
        chat.findViewById(R.id.bt_sms_send).performClick();
        // Row 1 is the outgoing "yes", below the received message in row 0.
        waitFor(() -> shown(chat).size() == 2 && sendState(chat, 1) == R.drawable.chat_failed);
        assertEquals(0, sip.sentMessages.size() - receipts());
        // online again: tapping the failed message offers to resend it
        network.setActiveNetworkInfo(online);
        rowView(chat, 1, R.id.tv_send_text_body).performClick();
        // In this dialog the negative button is the one that resends.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> lastSent().contains("yes"));
        // long press deletes a message
        rowView(chat, 0, R.id.tv_receive_text_body).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "[yes]".equals(shown(chat).toString()));
        // the thread's long press menu deletes the thread
        chat.findViewById(R.id.btn_header_back_button).performClick();
        ListView list = (ListView) threads.findViewById(R.id.lv_sms_session);
        waitFor(() -> "yes".equals(row(threads, R.id.tv_sms_snippet)));
        // The app shows its context menu as a dialog, so the latest AlertDialog is the menu that
        // is then clicked.
        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Yes"
        // Once the last thread is gone, the list is empty and the no-messages view is shown.
        waitFor(() -> list.getChildCount() == 0 && threads.findViewById(R.id.no_messages).isShown());
    }

    @Test
    public void conversationWithoutAContactDeletedFromTheChatMenu() throws Exception {
        MessageThreadActivity threads = threads("+14155550380");
        receive("+14155550381", "g-1", "in the group");
        waitFor(() -> "in the group".equals(row(threads, R.id.tv_sms_snippet)));
        ArrayList<String> numbers = new ArrayList<String>();
        numbers.add("+14155550381");
        // as the message list opens a conversation whose contact it could not find
        Intent intent = new Intent(threads, MultiMediaChatActivity.class)
                .putExtra("father_activity", MessageThreadActivity.class.getSimpleName())
                .putStringArrayListExtra("message_numbers", numbers);
        // Built directly from a hand-made intent, since this path is opened only when no contact
        // matches the number.
        MultiMediaChatActivity chat = Robolectric.buildActivity(MultiMediaChatActivity.class, intent).setup().get();
        waitFor(() -> shown(chat).size() == 1);
        tap(chat.findViewById(R.id.iv_sms_menu));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // delete the conversation
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)); // "Delete"
        // Confirming the delete finishes the chat at once.
        assertTrue(chat.isFinishing());
        // Both the stored messages for that number and the thread summaries must end up empty.
        waitFor(() -> offMain(() -> HSEngineTiger.getInstance().getMessageMgr().getMessages(numbers, 50, -1)).isEmpty()
                && offMain(() -> HSEngineTiger.getInstance().getMessageMgr().getMessageSummaries(false)).isEmpty());
    }

    @Test
    public void textArrivesAsTheListOpens() throws Exception {
        // Only the click happens here; the started intent is built by hand below.
        dashboard("+14155550360").findViewById(R.id.iv_Messages).performClick();
        // Clearing the static list makes the screen open as if nothing were loaded yet.
        MessageThreadActivity.messageSummaryList = null; // a new process: no list loaded yet
        // Only create runs, so the screen is still mid-opening when the text arrives.
        ActivityController<MessageThreadActivity> opening = Robolectric.buildActivity(MessageThreadActivity.class,
                StartApp.waitFor(() -> shadowOf(app).getNextStartedActivity())).create();
        receive("+14155550361", "o-1", "just now");
        // the engine's thread reloads the list, and shows no dialog there
        waitFor(() -> MessageThreadActivity.messageSummaryList != null);
        // No dialog was shown while the list reloaded off the main thread.
        assertEquals("[]", ShadowDialog.getShownDialogs().toString());
        // The lifecycle then finishes, and the new text must appear in the list.
        MessageThreadActivity threads = opening.start().resume().visible().get();
        waitFor(() -> "just now".equals(row(threads, R.id.tv_sms_snippet)));
    }

    @Test
    public void imageAndVoiceSentToAThread() throws Exception {
        MessageThreadActivity threads = threads("+14155550340");
        receive("+14155550341", "m-1", "show me");
        waitFor(() -> "show me".equals(row(threads, R.id.tv_sms_snippet)));
        MultiMediaChatActivity chat = open(threads);
        waitFor(() -> shown(chat).size() == 1);
        // a picture picked from the gallery, previewed, then sent
        File picture = new File(app.getCacheDir(), "picture.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        chat.findViewById(R.id.iv_show_multimedia).performClick();
        chat.findViewById(R.id.btAlbums).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick intent is answered with RESULT_OK and the file's URI, as a gallery app would
        // answer it.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        View preview = chat.findViewById(R.id.pp_pre_view);
        // The preview must be shown and the progress bar gone before the send action is tapped.
        waitFor(() -> preview.isShown() && !chat.findViewById(R.id.progressBar).isShown());
        tap(chat.findViewById(R.id.tv_action));
        waitFor(() -> lastSent().contains("\"image\"") && shown(chat).size() == 2);
        // The full image's remotePath must be a key in FileProxyService.FILES, which shows it was
        // uploaded before the message was sent.
        String full = new JSONObject(lastSent()).getJSONObject("image").getJSONObject("fullImage").getString("remotePath");
        assertTrue(FileProxyService.FILES.containsKey(full));
        assertEquals("[show me, image]", shown(chat).toString());
        // a voice message: press and hold to talk for 2.5 s, release to send
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // the microphone: silence, as fast as it is spoken (8000 samples a second)
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // At 8000 samples a second, 8 samples take 1 ms: 1600 samples sleep 200 ms, so
                    // recording time tracks real time.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    // If interrupted, it reports that no samples were read.
                    return 0;
                }
                return size;
            }
        });
        tap(chat.findViewById(R.id.iv_select_voice));
        View talk = chat.findViewById(R.id.iv_send_voice);
        assertTrue(talk.isShown());
        TextView time = (TextView) chat.findViewById(R.id.tv_recording_time);
        // The pattern matches 2.5 to 2.9 s or 3.0 to 9.9 s, so "2.6s" ends the hold and "2.4s"
        // does not.
        hold(talk, () -> time.getText().toString().matches("(2\\.[5-9]|[3-9]\\.[0-9])s"));
        waitFor(() -> lastSent().contains("\"audio\"") && shown(chat).size() == 3);
        // A delta of 0.5 accepts any duration from 2.0 to 3.0.
        assertEquals(2.5, new JSONObject(lastSent()).getJSONObject("audio").getDouble("duration"), 0.5);
        String voice = new JSONObject(lastSent()).getJSONObject("audio").getString("remotePath");
        assertTrue(FileProxyService.FILES.containsKey(voice));
        assertEquals("[show me, image, voice]", shown(chat).toString());
        // a second one right after, held 1.5 s: its length is its own, not the sum of both
        String first = lastSent();
        hold(talk, () -> time.getText().toString().matches("(1\\.[5-9]|[2-9]\\.[0-9])s"));
        waitFor(() -> !lastSent().equals(first) && shown(chat).size() == 4);
        // A length near 1.5 rather than about 4.0 shows the second recording did not add onto the
        // first.
        assertEquals(1.5, new JSONObject(lastSent()).getJSONObject("audio").getDouble("duration"), 0.5);
    }

    @Test
    public void recipientPickedFromContacts() throws Exception {
        // The phone book holds one contact with one number before sign-up.
        PhoneBook.install();
        PhoneBook.add(1, "Alice Smith", "+16502530000", null);
        MessageThreadActivity threads = threads("+14155550350");
        // the phone book is imported as the sign-up screens start it
        HSEngineTiger.getInstance().getContactMgr().startSync();
        // Waits until the sync has imported that one contact.
        waitFor(() -> offMain(() -> HSEngineTiger.getInstance().getContactMgr().getPhoneContacts().size()) == 1);
        // the account holds credit, bought on another device
        FavoritesTest.credit();

        SendMessageActivity compose = (SendMessageActivity) click(threads.findViewById(R.id.iv_new_message_btn));
        MsgContactListActivity contacts = (MsgContactListActivity) click(compose.findViewById(R.id.iv_contact_find));
        ListView list = (ListView) contacts.findViewById(R.id.Contactlist);
        waitFor(() -> list.getChildCount() == 1);
        // Tapping the contact shows a dialog listing its numbers; item 0 is the first.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // the number to write to
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Picking a number starts a new compose screen with the recipient filled in.
        SendMessageActivity toAlice = (SendMessageActivity) next();
        TextView recipient = (TextView) toAlice.findViewById(R.id.tv_sms_number);
        waitFor(() -> "Alice Smith".equals(recipient.getText().toString()) && recipient.isShown());
        EditText text = (EditText) toAlice.findViewById(R.id.et_sms_content);
        assertTrue(text.requestFocus());
        text.setText("hi Alice");
        MultiMediaChatActivity chat = (MultiMediaChatActivity) click(toAlice.findViewById(R.id.bt_sms_send));
        waitFor(() -> lastSent().contains("hi Alice"));
        // The last message goes to the contact's number, not to anything typed.
        assertTrue(sip.sentMessages.get(sip.sentMessages.size() - 1).to.contains("16502530000"));
        waitFor(() -> "[hi Alice]".equals(shown(chat).toString()));
        assertEquals("Alice Smith", ((TextView) chat.findViewById(R.id.tv_sms_contact_name)).getText().toString());
    }
}
