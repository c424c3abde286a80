/*
 * Signs alice in over GTalk, waits for her Gmail contacts to load, then opens InformActivity the
 * way the Google sign-in flow does and works it through its selection tip and notify button. It
 * checks that notify with no selection keeps the screen open, while notify with bob selected adds
 * one invitation, finishes the screen and starts ConfirmNumberActivity.
 */
package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belrino.moplusapp.invite.InformActivity;
import com.belrino.moplusapp.prov.ConfirmNumberActivity;
import com.belrino.moplusapp.utils.UIConstant.PreviousFunction;
import com.belrino.replacement.ContactsService;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.xmpp.XMPPPhoneTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Informing the Gmail contacts after the Google sign-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the GTalk sign-in's TLS, as in XMPPPhoneTest
public class InformTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once, before any test in the class.
        StartApp.server();
    }

    @Test
    public void informAfterGmailSignInWithNothingSelectedFirst() throws Exception {
        XMPPPhoneTest.signIn();
        // InformActivity lists the engine's Gmail contacts, so it is built only once that list is
        // non-empty.
        XMPPPhoneTest.await(() -> !HSEngineTiger.getInstance().getContactMgr().getGmailContacts().isEmpty());
        // as the Google sign-in screen goes on when the account has Gmail contacts
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformActivity.class)
                .putExtra("previous_function", PreviousFunction.PROVISION);
        InformActivity inform = Robolectric.buildActivity(InformActivity.class, intent).setup().get();
        ListView contacts = (ListView) inform.findViewById(R.id.inviteList);
        // The adapter fills after setup, so the count is polled; exactly one row is expected,
        // bob's.
        XMPPPhoneTest.await(() -> contacts.getAdapter().getCount() == 1);
        TextView selected = (TextView) inform.findViewById(R.id.inviteTip);
        FavoritesTest.tap(inform.findViewById(R.id.bt_select_all));
        // After the select-all tap the tip reads "0", so the first notify below has no contact
        // selected.
        assertEquals("0", selected.getText().toString());
        FavoritesTest.tap(inform.findViewById(R.id.bt_notify_now));
        // With nothing selected, notify leaves the screen open.
        assertFalse(inform.isFinishing());
        shadowOf(contacts).clickFirstItemContainingText(XMPPPhoneTest.BOB);
        assertEquals("1", selected.getText().toString());
        // INVITATIONS is compared with its size just before the send, not with zero.
        int sent = ContactsService.INVITATIONS.size();
        FavoritesTest.tap(inform.findViewById(R.id.bt_notify_now));
        // The screen finishes after the send, not within the tap, hence the wait.
        XMPPPhoneTest.await(inform::isFinishing);
        assertEquals(sent + 1, ContactsService.INVITATIONS.size());
        // Because previous_function is PROVISION, the screen goes on to ConfirmNumberActivity.
        assertEquals(ConfirmNumberActivity.class.getName(), shadowOf(inform).getNextStartedActivity().getComponent().getClassName());
    }
}
