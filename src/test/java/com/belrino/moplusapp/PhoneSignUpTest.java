package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.belrino.moplusapp.prov.DownVerificationActivity;
import com.belrino.moplusapp.prov.MMSAuthenResultChecker;
import com.belrino.moplusapp.prov.TelProvisionActivity;
import com.belrino.moplusapp.prov.UpVerificationActivity;
import com.belrino.moplusapp.setting.SipSignatureActivity;
import com.belrino.replacement.AccountService;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Sign-up with a typed number, from the launcher with no account and no readable SIM number, through the screens: the
 * code sent by SMS, or the upstream SMS that the user sends (from this phone's SIM, or by hand from the phone that
 * holds the number).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignUpTest {

    @BeforeClass
    public static void server() throws Exception {
        StartApp.server();
    }

    @After
    public void restart() throws Exception {
        StartApp.restart();
    }

    /** Welcome, then the typed number (US by default) on TelProvisionActivity: the screen that takes the code. */
    static Activity typeNumber(String national) throws Exception {
        Activity welcome = StartApp.launch();
        welcome.findViewById(R.id.bt_welcome_continue).performClick();
        Activity tel = StartApp.next(welcome);
        assertEquals(TelProvisionActivity.class, tel.getClass());
        ((EditText) tel.findViewById(R.id.prov_number_editor)).setText(national);
        tel.findViewById(R.id.prov_continue_button).performClick();
        return StartApp.next(tel);
    }

    static String signedUpNumber() {
        HSLionAccount account = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
        return ((HSLionAccount.ILionSubAccount) account.getSubAccounts(HSLionAccount.SubAccountType.TEL).get(0)).getAccountName();
    }

    @Test
    public void typedNumberAndSmsCodeWrongCodeRefused() throws Exception {
        Activity down = typeNumber("4155550301");
        assertEquals(DownVerificationActivity.class, down.getClass());
        EditText code = down.findViewById(R.id.et_accessCode);
        code.setText("000000");
        down.findViewById(R.id.bt_continue).performClick();
        // the progress dialog ("Verifying") is an AlertDialog too: wait past it
        AlertDialog refused = StartApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null : ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(down.getString(R.string.verification_error_mesage), shadowOf(refused).getMessage().toString());
        refused.dismiss();
        code.setText(AccountService.sms("+14155550301").replaceAll("\\D+", ""));
        down.findViewById(R.id.bt_continue).performClick();
        assertEquals(SipSignatureActivity.class, StartApp.next(down).getClass());
        assertEquals("+14155550301", signedUpNumber());
    }

    static void simState(int state) {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
    }

    /** Waits out the count-down (a minute) for the "no code" link, taps it and picks "Text me instead". */
    static void textMeInstead(Activity down) throws Exception {
        TextView hint = down.findViewById(R.id.tv_no_code_hint);
        ClickableSpan link = StartApp.waitFor(() -> hint.getText() instanceof Spanned
                && ((Spanned) hint.getText()).getSpans(0, hint.length(), ClickableSpan.class).length > 0
                ? ((Spanned) hint.getText()).getSpans(0, hint.length(), ClickableSpan.class)[0] : null, 90);
        link.onClick(hint);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    }

    @Test
    public void upstreamSmsFromTheSim() throws Exception {
        // a phone with a SIM whose number can't be read
        simState(TelephonyManager.SIM_STATE_READY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Activity down = typeNumber("4155550303");
        textMeInstead(down);
        android.app.Dialog send = StartApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? null : ShadowDialog.getLatestDialog());
        send.findViewById(R.id.btnSMSVerifySend).performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(AccountService.GATEWAY, sms.getDestinationAddress());
        // the radio sent it: the checker watches the phone's sent messages for it
        sms.getSentIntent().send(down, Activity.RESULT_OK, null);
        assertNotNull(StartApp.waitFor(() -> MMSAuthenResultChecker.getInstance().isChecking()));
    }

    @Test
    public void upstreamSmsNotSentThenBackLeaves() throws Exception {
        // a phone whose SIM gives its number without country, and no service for the text
        simState(TelephonyManager.SIM_STATE_READY);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("14155550304");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Activity down = typeNumber("4155550304");
        textMeInstead(down);
        android.app.Dialog send = StartApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? null : ShadowDialog.getLatestDialog());
        send.findViewById(R.id.btnSMSVerifySend).performClick();
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(down, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        // the hint comes back; the user cancels it and leaves with Back
        assertNotNull(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() == send && send.isShowing()));
        send.findViewById(R.id.btnSMSVerifyCancel).performClick();
        down.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        down.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(down.isFinishing());
    }

    @Test
    public void upstreamSmsWithoutSim() throws Exception {
        simState(TelephonyManager.SIM_STATE_ABSENT);
        Activity down = typeNumber("4155550302");
        // no SMS came
        textMeInstead(down);
        Activity up = StartApp.next(down);
        assertEquals(UpVerificationActivity.class, up.getClass());
        String verifyCode = ((TextView) up.findViewById(R.id.up_verification_tv_verification_code)).getText().toString();
        assertEquals(AccountService.GATEWAY, ((TextView) up.findViewById(R.id.up_verification_tv_destination_number)).getText().toString());
        // the user texts the code to the gateway from the phone that holds the number, then says so
        AccountService.smsReceived("+14155550302", verifyCode);
        up.findViewById(R.id.up_verification_btn_i_sent).performClick();
        assertEquals(SipSignatureActivity.class, StartApp.next(up).getClass());
        assertEquals("+14155550302", signedUpNumber());
    }
}
