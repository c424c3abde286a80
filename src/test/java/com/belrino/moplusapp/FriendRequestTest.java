package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.belrino.moplusapp.contact.AddGtalkFriendActivity;
import com.belrino.moplusapp.contact.ContactInfoActivity;
import com.belrino.moplusapp.contact.ContactListActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.tiger.dao.GmailContactDao;
import com.belrino.tiger.xmpp.XMPPPhoneTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** GTalk friend requests, answered from the popup that the app opens over the dashboard; a GTalk friend's details. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the GTalk sign-in's TLS, as in XMPPPhoneTest
public class FriendRequestTest {

    @BeforeClass
    public static void server() throws Exception {
        StartApp.server();
    }

    /** The peer asks to be alice's friend; the popup the app opens for it is answered with the button. */
    static Object answer(XMPPConnection peer, int button) throws Exception {
        String from = peer.getUser().split("/")[0];
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(XMPPPhoneTest.ALICE);
        peer.sendPacket(subscribe);
        Intent[] popup = new Intent[1];
        XMPPPhoneTest.await(() -> (popup[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && AddGtalkFriendActivity.class.getName().equals(popup[0].getComponent().getClassName())
                && from.equals(popup[0].getStringExtra("from")));
        Activity screen = Robolectric.buildActivity(AddGtalkFriendActivity.class, popup[0]).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        return null;
    }

    @Test
    public void friendRequestAcceptedAndDeclinedFromThePopup() throws Exception {
        XMPPPhoneTest.signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        XMPPConnection carol = XMPPPhoneTest.peer("carol@gmail.com");
        // accepted: the server tells carol, by a roster push, that she is now subscribed to alice
        XMPPPhoneTest.next(carol, p -> p instanceof RosterPacket && p.toXML().contains("subscription=\"to\""),
                () -> answer(carol, AlertDialog.BUTTON_POSITIVE));
        XMPPConnection dave = XMPPPhoneTest.peer("dave@gmail.com");
        // declined: dave's pending request is dropped, and he stays unsubscribed
        XMPPPhoneTest.next(dave, p -> p instanceof RosterPacket && p.toXML().contains("subscription=\"none\"") && !p.toXML().contains("ask="),
                () -> answer(dave, AlertDialog.BUTTON_NEGATIVE));
    }

    static int star(Activity details) {
        return shadowOf(details.findViewById(R.id.iv_edit_favorites).getBackground()).getCreatedFromResId();
    }

    @Test
    public void friendsDetailsReloadedWhenHisGmailContactChanges() throws Exception {
        XMPPPhoneTest.signIn();
        GmailContactDao gmailContacts = GmailContactDao.getInstance();
        XMPPPhoneTest.await(() -> gmailContacts.getGmailContact(XMPPPhoneTest.BOB) != null);
        List<Throwable> died = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        try {
            // as the contacts list's GTalk tab opens bob's details; he became a favourite since it was read
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity.class)
                    .putExtra("contact", gmailContacts.getGmailContact(XMPPPhoneTest.BOB))
                    .putExtra("father_activity", ContactListActivity.class.getSimpleName());
            gmailContacts.markFavorite(XMPPPhoneTest.BOB, true);
            Activity details = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
            // the screen reloads bob once opened; then the engine tells it of a change to the Gmail contacts
            XMPPPhoneTest.await(() -> star(details) == R.drawable.ic_unstar);
            gmailContacts.markFavorite(XMPPPhoneTest.BOB, false);
            XMPPPhoneTest.await(() -> !died.isEmpty() || star(details) == R.drawable.ic_star);
            assertEquals("[]", died.toString());
            assertFalse(details.isFinishing());
            assertEquals(XMPPPhoneTest.BOB, ((TextView) details.findViewById(R.id.tv_numberInfo)).getText().toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
