package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.belrino.moplusapp.prov.ConfirmNumberActivity;
import com.belrino.moplusapp.prov.GmailProvisionActivity;
import com.belrino.moplusapp.setting.GmailAccountActivity;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.setting.SipSignatureActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.replacement.GoogleVoiceService;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.phone.PhoneMgr;
import com.belrino.tiger.sip.SipPhone;
import com.belrino.tiger.xmpp.LocalXmppServer;
import com.belrino.tiger.xmpp.XMPPPhoneTest;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.SignedRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** From the start with no account: sign-in with a Gmail address over XMPP, then the number to bind, then Google signed out keeping the number. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // MINA's TLS (Vysper) stalls on Conscrypt's engine; the JDK's serves both ends
public class GmailSignInTest {
    static final String PW = "secret";
    final List<OnlineStatus> told = new CopyOnWriteArrayList<OnlineStatus>();
    // a field: the engine holds its status observers weakly
    final IPhoneMgr.IOnlineStatusObserver observer = (now, before, reason) -> told.add(now);

    @BeforeClass
    public static void servers() throws Exception {
        StartApp.server();
        GoogleVoiceService.addAccount("erin@gmail.com", PW, "+16502530044", "1.00");
        GoogleVoiceService.addAccount("fred@gmail.com", PW, "+16502530055", "1.00");
        LocalXmppServer.start("erin@gmail.com", PW, "fred@gmail.com", PW);
    }

    @After
    public void restart() throws Exception {
        StartApp.restart();
    }

    /** Waits for a shown alert with the message, and answers it with the button. */
    static void answer(int message, int button) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(message);
        XMPPPhoneTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    static void login(GmailProvisionActivity screen, String gmail, String password) {
        ((EditText) screen.findViewById(R.id.et_belrino_xmpp_gmail)).setText(gmail);
        ((EditText) screen.findViewById(R.id.et_belrino_xmpp_passwd)).setText(password);
        screen.findViewById(R.id.bt_belrino_xmpp_login).performClick();
    }

    /** The welcome screen's no-number link, the Gmail screen: a wrong password is refused, the right one signs in. */
    static ConfirmNumberActivity signInWithGmail(String address) throws Exception {
        StartApp.launch().findViewById(R.id.tv_no_phone_number).performClick();
        GmailProvisionActivity gmail = KickOffTest.next(GmailProvisionActivity.class);
        login(gmail, address, "wrong");
        answer(R.string.bind_gmail_name_or_password_wrong, DialogInterface.BUTTON_POSITIVE);
        login(gmail, address, PW);
        return KickOffTest.next(ConfirmNumberActivity.class);
    }

    @Test
    public void gmailSignInRefusesWrongPasswordThenAsksForNumber() throws Exception {
        signInWithGmail("erin@gmail.com");
        assertTrue(HSEngineTiger.getInstance().getProvMgr().getLionAccount().hasSubAccount(SubAccountType.GOOGLE));
    }

    @Test
    public void numberHeldByAnotherAccountIsBoundAfterTheClashDialog() throws Exception {
        // Another account holds the Google Voice number.
        new SignedRequest(ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl") + "/account/v1/signup", HttpMethod.POST,
                new JSONObject().put("tp_info", new JSONObject().put("acnt_typ", "phone").put("client_verified", 1).put("sid", "+16502530055"))).execute();
        ConfirmNumberActivity confirm = signInWithGmail("fred@gmail.com");
        HSEngineTiger.getInstance().getPhoneMgr().addStatusObserver(IPhoneMgr.PhoneType.SIP_PHONE, observer);
        confirm.findViewById(R.id.confirm_number_btn_save).performClick();
        answer(R.string.prov_alert_unregister_other_current, DialogInterface.BUTTON_POSITIVE);
        KickOffTest.next(SipSignatureActivity.class);
        assertTrue(HSEngineTiger.getInstance().getProvMgr().getLionAccount().hasSubAccount(SubAccountType.TEL));
        // SIP registers again with the number: unregistered, then online
        XMPPPhoneTest.await(() -> told.contains(OnlineStatus.OFFLINE) && told.get(told.size() - 1) == OnlineStatus.ONLINE);
        // Settings, Google account, log out: Google is unbound and the number kept, so SIP stays online
        FavoritesTest.tap(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.iv_setting));
        FavoritesTest.tap(KickOffTest.next(SettingActivity.class).findViewById(R.id.rl_setting_gmail_account_touch_area));
        FavoritesTest.tap(KickOffTest.next(GmailAccountActivity.class).findViewById(R.id.main_bottom_button));
        answer(R.string.setting_gmail_logout_alert_body, DialogInterface.BUTTON_NEGATIVE);
        KickOffTest.next(SettingActivity.class);
        // the SIP login that the unbind queued has run once a later task on SIP's work thread runs
        CountDownLatch ran = new CountDownLatch(1);
        ((SipPhone) PhoneMgr.getInstance().getPhone(IPhoneMgr.PhoneType.SIP_PHONE)).getWorkThreadHandler().post(ran::countDown);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        assertEquals(OnlineStatus.ONLINE, told.get(told.size() - 1));
    }
}
