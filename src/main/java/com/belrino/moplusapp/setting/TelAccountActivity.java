/*
 * Shows the phone number of the Lion account's TEL sub-account and lets the user sign that account
 * out. The user confirms in a dialog, and sign-out is then handed to the provisioning manager with
 * this activity registered as listener. The result arrives in onAccountUpdated, which unregisters
 * the listener and, on success, relaunches the app at once or, if the app is in the background, on
 * the next onResume. Leaving by the back image or the back key returns to SettingActivity.
 */
package com.belrino.moplusapp.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.prov.ProvBaseActivity;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.ILionSubAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IProvMgr.AccountUpdateResult;

import java.util.List;

public class TelAccountActivity extends ProvBaseActivity implements View.OnClickListener {
    private static final int DIALOG_COMFIRM_TEL_ACCOUNT_LOGOUT = 0;

    /**
     * Set when logout succeeds while the app is in the background, so that onResume performs the
     * relaunch.
     */
    boolean shouldRelaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_profile_mola);
        initView();
    }

    /**
     * Reuses the generic profile layout: hides its divider and standard title, and shows the
     * alternative title with the TEL accounts text.
     */
    public void initView() {
        findViewById(R.id.setting_mola_accounts_divider).setVisibility(View.INVISIBLE);

        findViewById(R.id.profile_back_image).setOnClickListener(this);

        findViewById(R.id.profile_title).setVisibility(View.GONE);
        TextView belrinoTitle = (TextView) findViewById(R.id.profile_mola_title);
        belrinoTitle.setVisibility(View.VISIBLE);
        belrinoTitle.setText(R.string.tel_accounts_title);

        // Needs a Lion account with at least one TEL sub-account. Only the first one is shown, and
        // an empty list throws at get(0).
        List<ILionSubAccount> telAccounts = provMgr.getLionAccount().getSubAccounts(SubAccountType.TEL);
        TextView tel_phone_number_text = (TextView) findViewById(R.id.tel_phone_number_text);
        tel_phone_number_text.setText(PhoneNumberFormatter.getFormattedNumber(telAccounts.get(0).getAccountName()));

        findViewById(R.id.signout_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.profile_back_image) {
            Intent intent = new Intent(this, SettingActivity.class);
            // SINGLE_TOP lets a SettingActivity already at the top of the task receive the intent
            // instead of a second copy being created; this screen then finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
        else if (view.getId() == R.id.signout_button) {
            // The rate alert is suppressed before the confirmation appears, whatever the user then
            // chooses.
            UIConstant.bShouldShowRateAlert = false;
            AnalyticsTracker.logEvent("Settings_BelrinoAccount_LogOut_Clicked");

            showDialog(DIALOG_COMFIRM_TEL_ACCOUNT_LOGOUT);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_COMFIRM_TEL_ACCOUNT_LOGOUT:
                // The positive OK button has no listener and only closes the dialog; sign-out runs
                // from the negative button.
                dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.profile_sip_account_signout_alert_message)
                        .setPositiveButton(R.string.ok, null)
                        .setNegativeButton(R.string.profile_sip_account_signout_alert_negative_button_txt,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Registered before signOut so the result reaching
                                        // onAccountUpdated is not missed. The back key stays
                                        // blocked and the progress message stays shown until that
                                        // result arrives.
                                        provMgr.addListener(TelAccountActivity.this);
                                        provMgr.signOut();

                                        disableBackKey();
                                        displayProgress(R.string.profile_user_logout_progress_message);
                                    }

                                }).create();
                break;
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public void onAccountUpdated(final HSLionAccount account, final AccountUpdateResult result) {
        super.onAccountUpdated(account, result);
        // The back key and progress display are restored for every result, not only for success.
        enableBackKey();
        dismissProgress();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is removed on the UI thread for every result; results other than
                // LOGOUT_SUCCESS need no further action.
                provMgr.removeListener(TelAccountActivity.this);
                switch (result) {
                    case LOGOUT_SUCCESS: {
                        // Relaunching is deferred while the app is in the background and carried
                        // out later by onResume.
                        if (CommonUtils.isAppForeground(getApplicationContext())) {
                            relaunch();
                        }
                        else {
                            shouldRelaunch = true;
                        }
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the managed confirmation dialog so it is not kept for a destroyed activity.
        removeDialog(DIALOG_COMFIRM_TEL_ACCOUNT_LOGOUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldRelaunch) {
            relaunch();
        }
    }

    @Override
    public void onBackPressed() {
        // Brings SettingActivity forward before the default handling finishes this screen.
        Intent intent = new Intent(this, SettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        super.onBackPressed();
    }
}
