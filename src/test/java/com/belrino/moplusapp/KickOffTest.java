/*
 * Gives the fake SIM a US number so that Continue on the welcome screen signs up without a typed
 * number, saves the signature "Ann", and waits for SIP to come online. A second sign-up of the
 * same number then triggers the kick-out push. The test checks the notification, the alert
 * screen's dialog text and the return to the welcome screen, using the status observer's log to
 * see SIP go offline. The static next helper, which waits for a started screen and builds it, is
 * shared with other tests.
 */
package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.belrino.moplusapp.prov.PushMessageAlertActivity;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.setting.SipSignatureActivity;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.xmpp.XMPPPhoneTest;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.SignedRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.sip.NgnSipSession.ConnectionState;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

/** From the start with no account: a sign-up, then a pushed kick-off is told to the user, unregisters SIP and leads back to the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class KickOffTest {
    /**
     * Number the fake SIM reports; the second sign-up reuses it so that this device is the one
     * kicked off.
     */
    static final String NUMBER = "+14155550193";
    /**
     * Written by the observer and read by the polling awaits, which may run on different threads.
     */
    final List<String> told = new CopyOnWriteArrayList<String>();
    /**
     * Kept in a field so it stays reachable while registered; each entry is the new status and the
     * reason joined by a space, for example "OFFLINE 106".
     */
    final IPhoneMgr.IOnlineStatusObserver observer = (now, before, reason) -> told.add(now + " " + reason);

    @BeforeClass
    public static void server() throws Exception {
        StartApp.server();
    }

    /** Waits until the app starts the screen, then shows it as Android does. */
    static <T extends Activity> T next(Class<T> screen) throws Exception {
        // A one-element array lets the lambda pass out the intent it finds.
        Intent[] intent = new Intent[1];
        XMPPPhoneTest.await(() -> {
            // Takes started intents one at a time and drops those for other screens until the
            // wanted one appears. If the app started MainActivity and then SipSignatureActivity,
            // next(SipSignatureActivity.class) discards the first intent, and later calls never
            // see it.
            for (Intent i; intent[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
                intent[0] = screen.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return intent[0] != null;
        });
        // Builds the screen from the app's own intent, so it gets the same extras, and runs it
        // through create, start and resume.
        return Robolectric.buildActivity(screen, intent[0]).setup().get();
    }

    @Test
    public void pushedKickOffShowsItsDialogThenWelcome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // With a readable SIM number and country, Continue on the welcome screen leads straight to
        // the signature screen.
        sim.setLine1Number(NUMBER);
        sim.setSimCountryIso("us");
        StartApp.launch().findViewById(R.id.bt_welcome_continue).performClick();
        SipSignatureActivity signature = next(SipSignatureActivity.class);
        ((EditText) signature.findViewById(R.id.signature_inputbox)).setText("Ann");
        signature.findViewById(R.id.signature_title_bar_done).performClick();
        IPhoneMgr phoneMgr = HSEngineTiger.getInstance().getPhoneMgr();
        // The observer is registered after sign-up, so its log starts from here.
        phoneMgr.addStatusObserver(IPhoneMgr.PhoneType.SIP_PHONE, observer);
        XMPPPhoneTest.await(() -> phoneMgr.getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE) == OnlineStatus.ONLINE);
        // The same number signs up on another device, which ends this device's session; the push tells of it.
        new SignedRequest(ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl") + "/account/v1/signup", HttpMethod.POST,
                new JSONObject().put("tp_info", new JSONObject().put("acnt_typ", "phone").put("client_verified", 1).put("sid", NUMBER))).execute();
        // The pushed action is what makes the app show the kick-out; the sign-up above only ends
        // the session on the server.
        PushMsgTest.push("{\"act\":\"ac-kickout\"}");
        next(PushMessageAlertActivity.class);
        assertTrue(PushMsgTest.notified(app.getString(R.string.did_lion_account_signout)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message.contains("Ann"));
        // The whole message must be kick_off_description formatted with the saved signature, not
        // just contain it.
        assertEquals(app.getString(R.string.kick_off_description, "Ann"), message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog leads back to the welcome screen.
        next(WelcomeActivity.class);
        // the account is gone: SIP reports OFFLINE (106, unregistered) and the home network holds no registration
        XMPPPhoneTest.await(() -> told.contains("OFFLINE 106"));
        // SIP's registration state must also be back to NONE, not only reported offline.
        assertEquals(ConnectionState.NONE, NgnEngine.getInstance().getSipService().getRegistrationState());
    }
}
