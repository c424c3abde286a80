/*
 * Lets the user edit the display name of the Lion account. The box is prefilled from that account
 * or, during provisioning, from the GTalk account's formatted name. The "previous_function" intent
 * extra selects the flow: with PROVISION the button reads Continue, saving goes on to the
 * first-call screen and the back key is swallowed. Otherwise the button reads Done and saving
 * simply closes the screen. Saving writes the text into the Lion account and, if the name changed,
 * sets a flag in shared preferences.
 */
package com.belrino.moplusapp.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tormerio.app.activity.base.AppActivity;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.moplusapp.utils.UIConstant.PreviousFunction;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.utils.FlurryRecorder;

public class SipSignatureActivity extends AppActivity {

    EditText signature_inputbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before the base class's onCreate runs, so any code there already sees the rate
        // alert suppressed.
        UIConstant.bShouldShowRateAlert = false;
        Logger.debug("should show rate alert? " + UIConstant.bShouldShowRateAlert);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_sip_signature);
        signature_inputbox = (EditText) findViewById(R.id.signature_inputbox);

        final PreviousFunction previousFunction = (PreviousFunction) getIntent().getSerializableExtra(
                "previous_function");

        // initial display name
        HSLionAccount lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
        // A missing Lion account is treated like an empty name, which leaves the GTalk fallback.
        String displayname = lionAccount == null ? null : lionAccount.getDisplayName();
        if (!TextUtils.isEmpty(displayname)) {
            this.signature_inputbox.setText(displayname);
        }
        else {
            // The GTalk name is offered only in the provisioning flow and only when it is
            // non-empty; otherwise the box stays empty.
            if (previousFunction != null && previousFunction == PreviousFunction.PROVISION) {
                IGTalkAccount gtalkAccount = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
                if (gtalkAccount != null && !TextUtils.isEmpty(gtalkAccount.getFormattedName())) {
                    Logger.debug("gtalkAccount:" + gtalkAccount);
                    this.signature_inputbox.setText(gtalkAccount.getFormattedName());
                }
            }
        }

        TextView actionButton = (TextView) findViewById(R.id.signature_title_bar_done);
        if (previousFunction != null && previousFunction == PreviousFunction.PROVISION) {
            actionButton.setText(R.string.continue_button_text);
        }
        else {
            actionButton.setText(R.string.done_button_text);
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is fetched again at click time; if none exists, the click does
                // nothing and the screen stays open.
                HSLionAccount lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
                if (lionAccount != null) {
                    SharedPreferences sharedPreferences = SipSignatureActivity.this.getSharedPreferences(
                            getPackageName(), MODE_PRIVATE);
                    // Compared before setDisplayName, so the check sees the old name. An unchanged
                    // name leaves the preference untouched, and this code never sets the flag back
                    // to false.
                    if (SipSignatureActivity.this.signature_inputbox.getText().toString()
                            .equals(lionAccount.getDisplayName()) == false) {
                        sharedPreferences.edit().putBoolean("sharepref_key_is_set_displayname", true)
                                .commit();
                    }

                    lionAccount.setDisplayName(SipSignatureActivity.this.signature_inputbox.getText().toString());

                    if (previousFunction != null && previousFunction == PreviousFunction.PROVISION) {
                        FlurryRecorder provisionRecorder = new FlurryRecorder();
                        // Records whether the user continued with a name: WithName is "NO" for
                        // empty text and "YES" otherwise.
                        provisionRecorder.addFlurry("Profile_Name_Continue", "WithName",
                                TextUtils.isEmpty(SipSignatureActivity.this.signature_inputbox.getText().toString()) ? "NO"
                                        : "YES");
                        provisionRecorder.commit();

                        UIUtils.startOrPassFirstCallUI(SipSignatureActivity.this, previousFunction, false);
                    }

                    // Both flows close this screen; in provisioning the next screen has already
                    // been started.
                    SipSignatureActivity.this.finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Places the cursor after any prefilled text so that typing appends to it.
        if (!TextUtils.isEmpty(this.signature_inputbox.getText())) {
            this.signature_inputbox.setSelection(this.signature_inputbox.getText().length());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // In the provisioning flow the back key is consumed here, so the default key-up handling
        // never sees it and the user can leave only through Continue.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PreviousFunction previousFunction = (PreviousFunction) getIntent().getSerializableExtra(
                    "previous_function");
            if (previousFunction != null && previousFunction == PreviousFunction.PROVISION) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
