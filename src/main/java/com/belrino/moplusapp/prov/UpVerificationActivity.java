package com.belrino.moplusapp.prov;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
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

import java.util.HashMap;
import java.util.Map;

public class UpVerificationActivity extends ProvBaseActivity {
    public final static String EXTRA_KEY_UP_AUTHENTICATION_TYPE = "up_authentication_type";
    public final static String EXTRA_KEY_TARGET_ADDR = "extra_key_target_addr";
    public final static String EXTRA_KEY_VERIFY_CODE = "extra_key_verify_code";
    public final static String EXTRA_KEY_FORMATTED_NUMBER = "extra_key_formatted_number";
    private PowerManager.WakeLock screenLightWakeLock;
    /**
     * Set when success arrives while the app is in the background; onResume then performs the
     * navigation.
     */
    boolean shouldGo2Congrat;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_verification);
        initView();
        formattedNumber = getIntent().getStringExtra(EXTRA_KEY_FORMATTED_NUMBER);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
        // ON_AFTER_RELEASE keeps it on briefly after release; the lock is acquired without a
        // timeout and released in onStop and onDestroy.
        screenLightWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK | // deprecated
                PowerManager.ON_AFTER_RELEASE,
                "UP_VERIFICATION_SCREEN_LIGHT_WAKELOCK");
    }

    private void initView() {
        ((TextView) findViewById(R.id.up_verification_tv_verification_code)).setText(getIntent().getStringExtra(EXTRA_KEY_VERIFY_CODE));
        ((TextView) findViewById(R.id.up_verification_tv_destination_number)).setText(getIntent().getStringExtra(EXTRA_KEY_TARGET_ADDR));
        Button btn = (Button) findViewById(R.id.up_verification_btn_i_sent);
        btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Back stays disabled and the progress dialog stays up until onAccountUpdated
                // re-enables and dismisses them.
                disableBackKey();
                displayProgress(R.string.general_description_provision_verification_progress);
                acquireLightWakelock();
                // -2 marks that the message has just been sent
                getSharedPreferences("poll_pref", MODE_PRIVATE).edit().putInt("key_poll_times", -2).commit();
                // The listener is registered before the request is sent so the result callback
                // cannot be missed.
                provMgr.addListener(UpVerificationActivity.this);
                AuthenticationType authenticationType = (AuthenticationType) getIntent().getSerializableExtra(EXTRA_KEY_UP_AUTHENTICATION_TYPE);
                Map<String, String> map = new HashMap<String, String>();
                map.put("MsgType", authenticationType.equals(AuthenticationType.UP_MMS) ? "MMSTutorial" : "SMSTutorial");
                PreviousFunction previousFunction = (PreviousFunction) getIntent()
                        .getSerializableExtra("previous_function");
                if (previousFunction != null && previousFunction == PreviousFunction.PROVISION)
                {
                    map.put("From", "Login");
                } else {
                    map.put("From", "Bind");
                }
                AnalyticsTracker.logEvent("Login_UpVerify_MessageSend", map);
                Logger.debug("Login_UpVerify_MessageSend = " + map.toString());
                // With no account yet a new one is created; otherwise the number is bound as a TEL
                // sub-account, with the same type and code in both cases.
                if (null == provMgr.getLionAccount()) {
                    provMgr.create(SubAccountType.TEL, formattedNumber, authenticationType, getIntent().getStringExtra(EXTRA_KEY_VERIFY_CODE));
                }
                else {
                    provMgr.bind(SubAccountType.TEL, formattedNumber, authenticationType, getIntent().getStringExtra(EXTRA_KEY_VERIFY_CODE));
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default -1, returned when the key is absent, matches neither branch, so nothing
        // happens before the first tap or after a result.
        int polltimes = getSharedPreferences("poll_pref", MODE_PRIVATE).getInt("key_poll_times", -1);
        if (polltimes == 0) {
            // polling exhausted: give up the pending request
            provMgr.removeListener(UpVerificationActivity.this);
            getSharedPreferences("poll_pref", MODE_PRIVATE).edit().remove("key_poll_times").commit();
            provMgr.cancelPendingRequest();
            // Without an account the user goes back to number entry as a provisioning flow; with
            // one, relaunch() is used instead.
            if (provMgr.getLionAccount() == null) {
                Intent intent = new Intent(UpVerificationActivity.this, TelProvisionActivity.class);
                intent.putExtra("previous_function", PreviousFunction.PROVISION);
                startActivity(intent);
            }
            else {
                relaunch();
            }
            finish();
        }
        else if (polltimes == -2) {
            // Example: after the tap (-2), the user leaves to send the message, where onStop
            // leaves -2 alone; returning writes 2, two more trips out bring it to 0, and the next
            // onStart gives up.
            acquireLightWakelock();
            getSharedPreferences("poll_pref", MODE_PRIVATE).edit().putInt("key_poll_times", 2).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Deferred success recorded while the app was in the background.
        if  (shouldGo2Congrat) {
            go2congrat();
        }
        else {
            AuthenticationType authenticationType = (AuthenticationType) getIntent()
                    .getSerializableExtra(
                            EXTRA_KEY_UP_AUTHENTICATION_TYPE);
            Map<String, String> map = new HashMap<String, String>();
            PreviousFunction previousFunction = (PreviousFunction) getIntent()
                    .getSerializableExtra("previous_function");
            if (previousFunction != null && previousFunction == PreviousFunction.PROVISION)
            {
                map.put("From", "Login");
            } else {
                map.put("From", "Bind");
            }
            map.put("Type", authenticationType.equals(AuthenticationType.UP_MMS) ? "MMSTutorial"
                    : "SMSTutorial");
            AnalyticsTracker.logEvent("Login_UpVerify_Viewed",
                    map);
            Logger.debug("Login_UpVerify_Viewed = " + map.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseLightWakelock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseLightWakelock();
        // Only positive counts are lowered, so -2 survives the first trip out and 0 is never
        // passed.
        int polltimes = getSharedPreferences("poll_pref", MODE_PRIVATE).getInt("key_poll_times", -1);
        if (polltimes > 0) {
            getSharedPreferences("poll_pref", MODE_PRIVATE).edit().putInt("key_poll_times", --polltimes).commit();
        }
    }
    
    @Override
    public void onBackPressed() {
        // The screen named by the "previous_activity" extra is recreated, with the flow, country
        // and number extras carried back.
        Intent intent = null;
        if (TelProvisionActivity.class.getSimpleName().equals(getIntent().getStringExtra("previous_activity"))) {
            intent = new Intent(this, TelProvisionActivity.class);
        }else if (DownVerificationActivity.class.getSimpleName().equals(getIntent().getStringExtra("previous_activity"))) {
            intent = new Intent(this, DownVerificationActivity.class);
            intent.putExtra("formatted_number", formattedNumber);
            intent.putExtra("up_authentication_type", (AuthenticationType) getIntent().getSerializableExtra("up_authentication_type"));
        }
        intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
        intent.putExtra("country", getIntent().getStringExtra("country"));
        intent.putExtra("number", getIntent().getStringExtra("number"));
        startActivity(intent);
        super.onBackPressed();
    }
    
    @Override
    public void onAccountUpdated(HSLionAccount account, final AccountUpdateResult result) {
        Logger.debug("onAccountUpdated(" + result + ")");
        super.onAccountUpdated(account, result);
        // The views and the progress dialog are touched, so the work is posted to the UI thread
        // whichever thread delivers the callback.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                provMgr.removeListener(UpVerificationActivity.this);
                dismissProgress();
                enableBackKey();
                // Removing the counter on any result stops onStart from cancelling or relaunching
                // later; only the two success results navigate.
                getSharedPreferences("poll_pref", MODE_PRIVATE).edit().remove("key_poll_times").commit();
                switch (result) {
                case CREATE_SUCCESS:
                case BIND_SUCCESS:
                    if (CommonUtils.isAppForeground(getApplicationContext())) {
                        go2congrat();
                    }
                    else {
                        shouldGo2Congrat = true;
                    }
                    break;

                default:
                    break;
                }
            }
        });
    }
    
    /**
     * Finishing keeps back navigation from returning to this screen after the next UI opens.
     */
    final void go2congrat() {
        UIUtils.startOrPassSignatureUI(this, (PreviousFunction) getIntent().getSerializableExtra("previous_function"));
        finish();
    }
    
    final void acquireLightWakelock() {
        // WakeLocks are reference-counted by default, so the isHeld() guard keeps repeated
        // acquires from needing matching releases.
        if (screenLightWakeLock != null && !screenLightWakeLock.isHeld()) {
            screenLightWakeLock.acquire();
        }
    }
    
    private void releaseLightWakelock() {
        if (screenLightWakeLock != null && screenLightWakeLock.isHeld()) {
            screenLightWakeLock.release();
        }
    }
}
