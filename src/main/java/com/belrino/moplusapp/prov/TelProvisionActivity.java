/*
 * Checks the typed number against the chosen region with libphonenumber, formats it to E.164 and
 * then drives provMgr through a chain of callbacks: create or bind, then onAuthenticate asks for
 * an SMS code, then onVerifyCodeReady opens the code screen. The formatted number is kept in a
 * field because the later callbacks need it. The activity registers as a provMgr listener when
 * Continue is pressed, and it removes itself in the code-ready and code-failed callbacks.
 */
package com.belrino.moplusapp.prov;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IProvMgr.AccountUpdateResult;
import com.belrino.tiger.api.IProvMgr.AuthenticationType;
import com.belrino.tiger.api.IProvMgr.VerifyCodeError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Phone sign-up and binding start here: the user picks the country and types the number, which
 * is signed up (or bound) and then asked a verification code by SMS; DownVerificationActivity
 * then takes the code. Extras: "previous_function" (handed on), "country" and "number" (filled in
 * when coming back from the verification screens).
 */
public class TelProvisionActivity extends ProvBaseActivity implements View.OnClickListener {

    private Spinner countrySpinner;
    private EditText numberEditor;
    /**
     * Sorted region codes, index-aligned with the spinner labels, so a spinner position maps
     * straight back to its region.
     */
    private List<String> regions;
    /**
     * Set only after a successful parse; onAuthenticate and onVerifyCodeReady read it.
     */
    private String formattedNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tel_provision);
        countrySpinner = (Spinner) findViewById(R.id.prov_country_code_spinner);
        numberEditor = (EditText) findViewById(R.id.prov_number_editor);
        findViewById(R.id.prov_continue_button).setOnClickListener(this);

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // The supported regions are copied into a list so they can be sorted and indexed by
        // spinner position.
        regions = new ArrayList<String>(util.getSupportedRegions());
        Collections.sort(regions);
        List<String> labels = new ArrayList<String>();
        for (String region : regions) {
            // Each label is the region code followed by its calling code, for example "US +1".
            labels.add(region + " +" + util.getCountryCodeForRegion(region));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);

        String country = getIntent().getStringExtra("country");
        // A country passed back from the verification screens wins over the device region; an
        // unknown code gives -1, which leaves the spinner on its first entry.
        int index = regions.indexOf(TextUtils.isEmpty(country) ? UIUtils.getSelfRegion() : country);
        if (index >= 0) {
            countrySpinner.setSelection(index);
        }
        String number = getIntent().getStringExtra("number");
        if (number != null) {
            numberEditor.setText(number);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prov_continue_button) {
            onContinueClicked();
        } else {
            super.onClick(v);
        }
    }

    private void onContinueClicked() {
        String number = numberEditor.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(this, R.string.prov_number_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Relies on the spinner and regions sharing one order, as built in onCreate.
        String region = regions.get(countrySpinner.getSelectedItemPosition());
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // parse throws on text that cannot be read as a number at all; that case and a parsed
            // but invalid number both end in the same toast.
            PhoneNumber phoneNumber = util.parse(number, region);
            if (!util.isValidNumber(phoneNumber)) {
                Toast.makeText(this, R.string.prov_invalid_number, Toast.LENGTH_SHORT).show();
                return;
            }
            // E.164, e.g. 6505551234 in US becomes +16505551234.
            formattedNumber = util.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception e) {
            Toast.makeText(this, R.string.prov_invalid_number, Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.log("TelProvisionActivity request verify code for " + formattedNumber);
        displayProgress(R.string.progress_down_verification_hint);
        // Registered before the request goes out so that its answers reach this activity.
        provMgr.addListener(this);
        // The server hands out its verification URLs in answer to the sign-up (or, with an
        // account, the bind); onAuthenticate then asks for the code.
        if (provMgr.getLionAccount() == null) {
            provMgr.create(SubAccountType.TEL, formattedNumber, false);
        } else {
            provMgr.bind(SubAccountType.TEL, formattedNumber, false, false);
        }
    }

    @Override
    public void onAuthenticate(ArrayList phoneNumberList) {
        // The server's number list is not used; the code is always requested by SMS for the number
        // just typed.
        provMgr.getVerifyCode(AuthenticationType.SMS, formattedNumber);
    }

    /**
     * The sign-up or bind failed before any code was asked for.
     */
    @Override
    public void onAccountUpdated(HSLionAccount account, AccountUpdateResult result) {
        // Clears the progress shown on Continue before the base class handles the result.
        dismissProgress();
        enableBackKey();
        super.onAccountUpdated(account, result);
    }

    /**
     * The SMS is on its way: the code is typed on DownVerificationActivity, whose "no code" link
     * may switch to the upstream SMS.
     */
    @Override
    public void onVerifyCodeReady(AuthenticationType type, String verifyCode, String targetAddr) {
        // Other code types go to the base class, and this activity stays registered as a listener.
        if (type != AuthenticationType.SMS) {
            super.onVerifyCodeReady(type, verifyCode, targetAddr);
            return;
        }
        provMgr.removeListener(this);
        dismissProgress();
        enableBackKey();
        Intent intent = new Intent(this, DownVerificationActivity.class);
        intent.putExtra(DownVerificationActivity.EXTRA_KEY_FORMATTED_NUMBER, formattedNumber);
        intent.putExtra(DownVerificationActivity.EXTRA_KEY_UP_AUTHENTICATION_TYPE, AuthenticationType.UP_SMS);
        intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
        // The raw form values travel along so that a return here can refill the form through the
        // country and number extras read in onCreate.
        intent.putExtra("country", regions.get(countrySpinner.getSelectedItemPosition()));
        intent.putExtra("number", numberEditor.getText().toString().trim());
        startActivity(intent);
        // This screen is closed; the extras above are what allow it to be rebuilt later.
        finish();
    }

    @Override
    public void onVerifyCodeFailed(AuthenticationType type, VerifyCodeError error) {
        // Unregisters before the base class reports the error, so later provisioning events no
        // longer reach this screen.
        provMgr.removeListener(this);
        dismissProgress();
        enableBackKey();
        super.onVerifyCodeFailed(type, error);
    }
}
