/*
 * Covers the dashboard of a signed-up app. One test clicks each dashboard button and checks the
 * screen it starts; another types a number on the keypad and follows the no-credit prompt to the
 * purchase screen; a third checks that a system call intent reaches CallActivity with the number
 * unchanged; a fourth checks that selecting more email contacts than the invitation limit sends
 * nothing; the last signs in to GTalk and sets the status to busy. Each test signs up or signs in
 * on its own, and the app is restarted after every test.
 */
package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.belrino.moplusapp.call.CallActivity;
import com.belrino.moplusapp.call.KeypadDialerActivity;
import com.belrino.moplusapp.calllog.CallLogActivity;
import com.belrino.moplusapp.contact.ContactListActivity;
import com.belrino.moplusapp.favorite.FavoritesActivity;
import com.belrino.moplusapp.invite.AddFriendActivity;
import com.belrino.moplusapp.invite.InviteActivity;
import com.belrino.moplusapp.message.MessageThreadActivity;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.setting.TeleFundPurchaseActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusapp.ui.PreparedCallActivity;
import com.belrino.replacement.ContactsService;
import com.belrino.tiger.Await;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.contacts.PhoneBook;
import com.belrino.tiger.xmpp.XMPPPhoneTest;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard (signed up): each button opens its screen; the keypad dials; with GTalk signed in, the status panel sets the own status. StartTest covers the launcher without an account. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the GTalk sign-in's TLS, as in XMPPPhoneTest
public class MainActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once, before any test in the class.
        StartApp.server();
    }

    @After
    public void restart() throws Exception {
        // Restarts the app after each test, so sign-ups and contacts don't carry over to the next
        // test.
        StartApp.restart();
    }

    @Test
    public void dashboardButtonsOpenTheirScreens() throws Exception {
        // Each test signs up its own number.
        StartApp.signUp("+14155550192");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The buttons and screens arrays are paired by index and must stay the same length and
        // order; for example iv_invite opens AddFriendActivity and rl_credits opens
        // EarnCreditActivity.
        int[] buttons = {R.id.iv_Favorites, R.id.iv_Calllogs, R.id.iv_Messages, R.id.iv_Keypad, R.id.iv_Contacts,
                R.id.iv_setting, R.id.iv_invite, R.id.rl_credits};
        Class<?>[] screens = {FavoritesActivity.class, CallLogActivity.class, MessageThreadActivity.class,
                KeypadDialerActivity.class, ContactListActivity.class, SettingActivity.class, AddFriendActivity.class,
                EarnCreditActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against the intent it started before the next click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void keypadDialsAndWithoutCreditLeadsToBuyingIt() throws Exception {
        StartApp.signUp("+14155550197");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FavoritesTest.tap(main.findViewById(R.id.iv_Keypad));
        KeypadDialerActivity keypad = FavoritesTest.next(main, KeypadDialerActivity.class);
        // Keys typed in order: 4155550109.
        int[] keys = {R.id.four, R.id.one, R.id.five, R.id.five, R.id.five, R.id.five, R.id.zero, R.id.one, R.id.zero, R.id.nine};
        for (int key : keys) {
            FavoritesTest.tap(keypad.findViewById(key));
        }
        // Non-digits are removed before comparing, since the display may format the number.
        assertEquals("4155550109", ((TextView) keypad.findViewById(R.id.dial_number)).getText().toString().replaceAll("\\D", ""));
        // no credit yet: the call key offers the balance page, whose buy button opens the purchase screen
        FavoritesTest.tap(keypad.findViewById(R.id.call));
        // The dialog's positive button opens the balance page.
        FavoritesTest.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        EarnCreditActivity balance = FavoritesTest.next(keypad, EarnCreditActivity.class);
        FavoritesTest.tap(balance.findViewById(R.id.btn_buy_credit));
        FavoritesTest.next(balance, TeleFundPurchaseActivity.class);
    }

    @Test
    public void phoneDialerRequestDialsTheNumberWithItsPlus() throws Exception {
        StartApp.signUp("+14155550198");
        // Adds credit first; the keypad test shows that without credit, dialing stops at the
        // prompt.
        FavoritesTest.credit();
        // A call intent with a tel: URI, as a phone dialer sends to PreparedCallActivity.
        Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+16502530002"));
        PreparedCallActivity prepared = Robolectric.buildActivity(PreparedCallActivity.class, dial).setup().get();
        Intent call = shadowOf(prepared).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The remote number keeps its leading plus as given in the URI.
        assertEquals("+16502530002", call.getStringExtra("remote_number"));
    }

    @Test
    public void emailInviteOverTheLimitWarnsAndSendsNothing() throws Exception {
        // Installs the fake phone book before sign-up and fills it with 51 contacts with ids 1 to
        // 51, each with an email address.
        PhoneBook.install();
        for (int i = 1; i <= 51; i++) { // one more than config's InvitationLimit
            PhoneBook.add(i, "Friend " + i, null, "friend" + i + "@example.com");
        }
        StartApp.signUp("+14155550193");
        // Starts the contact sync, then waits off the main thread until the engine has all 51
        // phone contacts.
        HSEngineTiger.getInstance().getContactMgr().startSync();
        Await.waitFor(() -> Await.offMain(() -> HSEngineTiger.getInstance().getContactMgr().getPhoneContacts().size()) == 51);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FavoritesTest.tap(main.findViewById(R.id.iv_invite));
        AddFriendActivity methods = FavoritesTest.next(main, AddFriendActivity.class);
        FavoritesTest.tap(methods.findViewById(R.id.bt_invite_email));
        InviteActivity invite = FavoritesTest.next(methods, InviteActivity.class);
        ListView list = (ListView) invite.findViewById(R.id.lv_friend_list);
        // The invite list fills after setup, so its count is polled up to 51.
        Await.waitFor(() -> list.getAdapter().getCount() == 51);
        FavoritesTest.tap(invite.findViewById(R.id.bt_select_all_friends));
        // With all 51 selected, notify is over the limit: it shows invite_over_limit as a toast
        // and leaves INVITATIONS at its earlier size.
        int sent = ContactsService.INVITATIONS.size();
        FavoritesTest.tap(invite.findViewById(R.id.bt_notify_now));
        assertEquals(invite.getString(R.string.invite_over_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, ContactsService.INVITATIONS.size());
    }

    @Test
    public void statusPanelChangesOwnStatus() throws Exception {
        // signIn returns the phone manager whose XMPP status is checked at the end.
        IPhoneMgr phoneMgr = XMPPPhoneTest.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With GTalk signed in, the status button is visible, and tapping it shows the status
        // panel.
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.set_status).getVisibility());
        main.findViewById(R.id.set_status).performClick();
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.rl_status_panel).getVisibility());
        main.findViewById(R.id.lv_status_busy).performClick();
        // The status change reaches the XMPP phone after the tap, so the test polls for BUSY.
        XMPPPhoneTest.await(() -> phoneMgr.getOnlineStatus(PhoneType.XMPP_PHONE) == OnlineStatus.BUSY);
    }
}
