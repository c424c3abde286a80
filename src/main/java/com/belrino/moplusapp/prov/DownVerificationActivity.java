/*
 * Screen where the user types, or receives by SMS, the access code sent to their number, then
 * creates or binds a TEL sub-account with it. onCreate starts a countdown thread and an SMS
 * receiver. Continue sends the code through provMgr with the activity registered as listener, and
 * results come back through onAccountUpdated and the onVerifyCode callbacks, which pass work to
 * small Runnables on the UI thread. A shared preference, key_poll_times, counts stops to decide
 * whether to drop a pending request, and two flags put off navigation while the app is in the
 * background.
 */
package com.belrino.moplusapp.prov;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.UIConstant.PreviousFunction;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IProvMgr.AccountUpdateResult;
import com.belrino.tiger.api.IProvMgr.AuthenticationType;
import com.belrino.tiger.api.IProvMgr.VerifyCodeError;

import java.util.HashMap;
import java.util.Map;

public class DownVerificationActivity extends ProvBaseActivity implements DialogInterface.OnClickListener,
      View.OnClickListener {

    /**
     * Key under which TEXT_ME_INSTEAD reads the up-verification type from this screen's intent,
     * and under which go2verif passes it on to UpVerificationActivity.
     */
    public static final String EXTRA_KEY_UP_AUTHENTICATION_TYPE = "up_authentication_type";
    public static final String EXTRA_KEY_UP_VERIFY_CODE = "verify_code";
    public static final String EXTRA_KEY_UP_TARGET_ADDR = "target_addr";
    /**
     * Read in onCreate into formattedNumber, which every create, bind and getVerifyCode call here
     * uses.
     */
    public static final String EXTRA_KEY_FORMATTED_NUMBER = "formatted_number";

    /**
     * Id for the list dialog built in onCreateDialog; ClickableText opens it with the literal 1.
     */
    private static final int DIALOG_NO_CODE_CLICK = 1;
    /**
     * Item positions in R.array.down_authentication_type, compared with the tapped index that
     * onClick(DialogInterface, int) receives as which.
     */
    private static final int RESEND_VERIFY_CODE = 0;
    private static final int TEXT_ME_INSTEAD = 1;

    InputMethodManager inputMethodManager;
    /**
     * Set when a non-SMS code arrives while the app is in the background; onStart then runs the
     * deferred go2verif with the saved last* values.
     */
    private boolean shouldGo2Verif;
    /**
     * Set by AccountUpdateRunnable when create or bind succeeds in the background; onResume then
     * calls go2congrat.
     */
    boolean shouldGo2Congrat;
    private AuthenticationType lastAuthenticationType;
    private String lastVerifyCode;
    private String lastTargetAddr;

    /**
     * Created on the UI thread in onCreate; each countdown thread posts its text updates through
     * it.
     */
    Handler handler;
    /**
     * Replaced with a fresh thread each time the countdown restarts, after the old one has been
     * told to stop.
     */
    CountDownThread countDownThread;

    EditText et_accessCode;
    ImageView iv_line;

    private Dialog dialog;
    TextView tv_noCodeHint;
    TextView bt_continue;

    /**
     * Passes the previous_function extra to UIUtils.startOrPassSignatureUI, then closes this
     * screen.
     */
    final void go2congrat() {
        UIUtils.startOrPassSignatureUI(this, (PreviousFunction) getIntent().getSerializableExtra("previous_function"));
        finish();
    }

    /**
     * With a ready SIM on a device that has telephony, the base activity's onVerifyCodeReady
     * handles the code. Otherwise the user goes to UpVerificationActivity with the number, code,
     * target address, type and previous screen, and this screen finishes.
     */
    private void go2verif(AuthenticationType lastAuthenticationType2, String lastVerifyCode2, String lastTargetAddr2){
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean readySimState = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY   ;
        boolean telephonyFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if(readySimState && telephonyFeature){
        	super.onVerifyCodeReady(lastAuthenticationType2, lastVerifyCode2, lastTargetAddr2);
        } else{
        	Intent intent = new Intent(this, UpVerificationActivity.class);
            intent.putExtra("extra_key_formatted_number", formattedNumber);
            intent.putExtra("extra_key_verify_code", lastVerifyCode2);
            intent.putExtra("extra_key_target_addr", lastTargetAddr2);
            intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
            intent.putExtra("previous_activity", this.getClass().getSimpleName());
            intent.putExtra(EXTRA_KEY_UP_AUTHENTICATION_TYPE, lastAuthenticationType2);
            startActivity(intent);
            finish();
        }
    
    }


    /**
     * Back explicitly starts TelProvisionActivity with the country, number and previous_function
     * extras from this intent before finishing, so number entry reopens with the earlier input.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, TelProvisionActivity.class);
        intent.putExtra("country", getIntent().getStringExtra("country"));
        intent.putExtra("number", getIntent().getStringExtra("number"));
        intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
        startActivity(intent);
        super.onBackPressed();

        Map<String, String> parameters = new HashMap<String, String>();
        PreviousFunction previousFunction = (PreviousFunction) getIntent().getSerializableExtra("previous_function");
        if(previousFunction != null && previousFunction == PreviousFunction.PROVISION){
            parameters.put("From", "Login");
        }else{
            parameters.put("From", "Bind");
        }

        AnalyticsTracker.logEvent("Login_EnterCode_Back_Clicked", parameters);
        Logger.log("Login_EnterCode_Back_Clicked = " + parameters.toString());
    }

    /**
     * Handles the no-code list. Index 0 asks for a new SMS code; index 1 asks for a code by the
     * up-authentication type stored in this intent. Both register the activity as listener and
     * show progress with back disabled until a callback clears them.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which){
        case RESEND_VERIFY_CODE:
            disableBackKey();
            displayProgress();
            provMgr.addListener(DownVerificationActivity.this);
            // The reply arrives in onVerifyCodeReady or onVerifyCodeFailed, and either one
            // restarts the countdown for an SMS request.
            provMgr.getVerifyCode(AuthenticationType.SMS, formattedNumber);
            
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("From", PreviousFunction.PROVISION.equals(getIntent().getSerializableExtra("previous_function")) ? "Login" : "Bind");

            AnalyticsTracker.logEvent("Login_EnterCode_Resend_Clicked", parameters);
            Logger.log("Login_EnterCode_Resend_Clicked = " + parameters.toString());
            break;
        case TEXT_ME_INSTEAD:
            provMgr.addListener(DownVerificationActivity.this);
            disableBackKey();
            displayProgress();
            // If the intent lacks the up-authentication extra, the cast yields null and null is
            // passed on.
            provMgr.getVerifyCode((AuthenticationType) getIntent().getSerializableExtra(EXTRA_KEY_UP_AUTHENTICATION_TYPE), formattedNumber);
            
            parameters = new HashMap<String, String>();
            parameters.put("From", PreviousFunction.PROVISION.equals(getIntent().getSerializableExtra("previous_function")) ? "Login" : "Bind");

            AnalyticsTracker.logEvent("Login_EnterCode_UpVerify_Clicked", parameters);
            Logger.log("Login_EnterCode_UpVerify_Clicked = " + parameters.toString());
            break;
        }
    }

    /**
     * Resets the underline, moves focus to the button and hides the keyboard before submitting.
     * SMSBroadcastReceiver calls this same method to submit a code it filled in.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.bt_continue){
            iv_line.setBackgroundResource(R.drawable.enter_line_normal);
            v.requestFocus();
            inputMethodManager.hideSoftInputFromWindow(et_accessCode.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            onBtContinueClicked();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Registered for the whole life of the activity and unregistered in onDestroy; the
        // receiver fills the field and submits when a matching SMS arrives.
        registerReceiver(smsBroadcastReceiver, filter);
        setContentView(R.layout.activity_down_verification);
        et_accessCode = (EditText) findViewById(R.id.et_accessCode);

        iv_line = (ImageView) findViewById(R.id.iv_verify_line);
        // Phone-number formatting adds separators to the code, which is why onBtContinueClicked
        // strips non-digits.
        et_accessCode.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        et_accessCode.setOnClickListener(new AccessCodeClickListener(this));
        et_accessCode.setOnFocusChangeListener(new AccessCodeFocusListener(this));

        tv_noCodeHint = (TextView) findViewById(R.id.tv_no_code_hint);
        // Starts at the full 60 seconds to match CountDownThread's first counter, since that
        // thread's first tick comes only after a 2-second pause.
        tv_noCodeHint.setText(String.format(getString(R.string.no_code), 60) + " " + getString(R.string.no_code_action_tv) + getString(R.string.no_code_suffix));

        bt_continue = (TextView) findViewById(R.id.bt_continue);
        bt_continue.setOnClickListener(this);
        handler = new Handler();
        countDownThread = new CountDownThread(this, handler, tv_noCodeHint);
        countDownThread.start();
        formattedNumber = getIntent().getStringExtra(EXTRA_KEY_FORMATTED_NUMBER);
    }

    /**
     * Id 1 becomes a plain list from R.array.down_authentication_type with this activity as the
     * item listener; every other id goes to the base activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_NO_CODE_CLICK:
            dialog = new AlertDialog.Builder(this).setItems(R.array.down_authentication_type, this)
            .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Stops the countdown so that no resend link is posted later, unregisters the receiver added
     * in onCreate, and drops the cached list dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownThread.stopCountDown();
        unregisterReceiver(smsBroadcastReceiver);
        removeDialog(DIALOG_NO_CODE_CLICK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A check still in progress when the screen returns gets its timeout started again.
        if (MMSAuthenResultChecker.getInstance().isChecking()) {
            MMSAuthenResultChecker.getInstance().startTimeOut();
        }
        // The inherited needShowMMSSpinner flag shows the MMS receiving spinner once and is then
        // cleared.
        if(needShowMMSSpinner){
            needShowMMSSpinner = false;
            displayProgress(R.string.mms_prov_receiving);
            disableBackKey();
        }
        // A create or bind success that arrived in the background moves on now, and the code
        // screen is not shown again.
        if (shouldGo2Congrat) {
            go2congrat();
        } else {
            // Toggle the soft keyboard for the access code field after a short delay
            new Thread(new Runnable() {
                    public void run() {
                          try {
                            Thread.sleep(100);
                            inputMethodManager.toggleSoftInputFromWindow(et_accessCode.getWindowToken(), 0, InputMethodManager.HIDE_NOT_ALWAYS);
                          } catch (InterruptedException e) {
                            e.printStackTrace();
                          }
                    }
                    }).start();
            
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("From", PreviousFunction.PROVISION.equals(getIntent().getSerializableExtra("previous_function")) ? "Login" : "Bind");

            AnalyticsTracker.logEvent("Login_EnterCode_Viewed", parameters);
            Logger.log("Login_EnterCode_Viewed = " + parameters.toString());
        }
    }

    /**
     * First carries out a verification move that was put off while the app was in the background.
     * Otherwise key_poll_times decides: -1 (unset) does nothing, 0 drops the pending request, and
     * -2 is set to 2 to arm the count that onStop lowers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (shouldGo2Verif) {
            go2verif(lastAuthenticationType, lastVerifyCode, lastTargetAddr);
        } else {
            int type = getSharedPreferences("poll_pref", Context.MODE_PRIVATE).getInt("key_poll_times", -1);
            // Zero means the allowed stops have run out. With no account yet the user restarts at
            // TelProvisionActivity in PROVISION mode; with an account the app relaunches.
            if (type == 0) {
                provMgr.removeListener(DownVerificationActivity.this);
                // 写入sharedPreference
                getSharedPreferences("poll_pref", Context.MODE_PRIVATE).edit().remove("key_poll_times").commit();
                provMgr.cancelPendingRequest();
                if (provMgr.getLionAccount() == null) {
                    Intent intent = new Intent(this, TelProvisionActivity.class);
                    intent.putExtra("previous_function", PreviousFunction.PROVISION);
                    startActivity(intent);
                    finish();
                } else {
                    relaunch();
                }
            } else if (type == -2) {
                getSharedPreferences("poll_pref", Context.MODE_PRIVATE).edit().putInt("key_poll_times", 2).commit();
            }
        }
    }

    /**
     * Each stop lowers a positive key_poll_times by one and leaves zero or negative values alone.
     * For example, 2 becomes 1 and then 0 over two stops, and the following onStart gives up the
     * request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        int tmp = getSharedPreferences("poll_pref", Context.MODE_PRIVATE).getInt("key_poll_times", -1);
        if (tmp > 0) {
            getSharedPreferences("poll_pref", Context.MODE_PRIVATE).edit().putInt("key_poll_times", tmp - 1).commit();
        }
    }

    /**
     * After the base handling, RestartCountDownRunnable on the UI thread clears progress, drops
     * the listener and starts a new 60-second countdown.
     */
    @Override
    public void onVerifyCodeFailed(AuthenticationType authenticationType, VerifyCodeError error) {
        Logger.log("onVerifyCodeFailed(" + authenticationType + "," + error + ")");
        super.onVerifyCodeFailed(authenticationType, error);
        runOnUiThread(new RestartCountDownRunnable(DownVerificationActivity.this));
    }

    /**
     * Only an SMS code stays on this screen and restarts the countdown for the new message. Any
     * other type saves its values and goes to verification at once, or in onStart if the app is in
     * the background.
     */
    @Override
    public void onVerifyCodeReady(AuthenticationType authenticationType, String verifyCode, final String targetAddr) {
        Logger.log("onVerifyCodeReady(" + authenticationType + ",***," + targetAddr + ")");
        enableBackKey();
        dismissProgress();
        // The listener is removed on the UI thread, as on the other result paths.
        runOnUiThread(new RemoveListenerRunnable(this));
        if(authenticationType == AuthenticationType.SMS){
            countDownThread.stopCountDown();
            countDownThread = new CountDownThread(this, handler, tv_noCodeHint);
            countDownThread.start();
        }else{
            lastAuthenticationType = authenticationType;
            lastVerifyCode = verifyCode;
            lastTargetAddr = targetAddr;
            if (CommonUtils.isAppForeground(getApplicationContext())) {
                go2verif(authenticationType, verifyCode, targetAddr);
            } else {
                shouldGo2Verif = true;
            }
        }
    }

    private void onBtContinueClicked() {
        // The field formats what is typed like a phone number ("785-088"); the code goes out as
        // its digits.
        final String accessCode = et_accessCode.getText().toString().replaceAll("\\D", "");
        // An empty or digit-free entry does nothing.
        if (!TextUtils.isEmpty(accessCode)) {
            disableBackKey();
            displayProgress(R.string.verifying);
            provMgr.addListener(DownVerificationActivity.this);
            // With no account yet the code creates one with a TEL sub-account; with an account it
            // binds the number. Either way the result comes back in onAccountUpdated.
            if (provMgr.getLionAccount() == null) {
                provMgr.create(SubAccountType.TEL, formattedNumber, AuthenticationType.SMS, accessCode);
            } else {
                provMgr.bind(SubAccountType.TEL, formattedNumber, AuthenticationType.SMS, accessCode);
            }
            
            Map<String, String> parameters = new HashMap<String, String>();
            PreviousFunction previousFunction = (PreviousFunction) getIntent().getSerializableExtra("previous_function");
            if(previousFunction != null && previousFunction == PreviousFunction.PROVISION){
                parameters.put("From", "Login");
            }else{
                parameters.put("From", "Bind");
            }

            AnalyticsTracker.logEvent("Login_EnterCode_Continue_Clicked", parameters);
            Logger.log("Login_EnterCode_Continue_Clicked = " + parameters.toString());
        }
    }

    /**
     * The base handling runs first. Then AccountUpdateRunnable on the UI thread clears
     * key_poll_times and either moves on after success or restores the screen for another try.
     */
    @Override
    public void onAccountUpdated(HSLionAccount account, final AccountUpdateResult result) {
        super.onAccountUpdated(account, result);
        runOnUiThread(new AccountUpdateRunnable(this, result));
    }

    /**
     * Built with this activity when the field is initialised, before onCreate registers it.
     */
    private BroadcastReceiver smsBroadcastReceiver = new SMSBroadcastReceiver(this);
}
