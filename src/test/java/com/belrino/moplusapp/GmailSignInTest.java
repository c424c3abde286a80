package com.belrino.moplusapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.belrino.moplusapp.prov.ConfirmNumberActivity;
import com.belrino.moplusapp.prov.GmailProvisionActivity;
import com.belrino.moplusapp.setting.SipSignatureActivity;
import com.belrino.replacement.GoogleVoiceService;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.xmpp.LocalXmppServer;
import com.belrino.tiger.xmpp.XMPPPhoneTest;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.SignedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** From the start with no account: sign-in with a Gmail address over XMPP, then the number to bind. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // MINA's TLS (Vysper) stalls on Conscrypt's engine; the JDK's serves both ends
public class GmailSignInTest {
    static final String PW = "secret";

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
        signInWithGmail("fred@gmail.com").findViewById(R.id.confirm_number_btn_save).performClick();
        answer(R.string.prov_alert_unregister_other_current, DialogInterface.BUTTON_POSITIVE);
        KickOffTest.next(SipSignatureActivity.class);
        assertTrue(HSEngineTiger.getInstance().getProvMgr().getLionAccount().hasSubAccount(SubAccountType.TEL));
    }
}
