/*
 * Rate lookup screen that shows the call and SMS rates for a typed number. The watcher attached in
 * initView formats the input and, for each valid number, starts callingRateRunnable on a new
 * thread. The runnable queries CallingRateManager and SmsRateManager there and posts the results
 * to the views through the handler. A "number" extra in the launching intent, or in a later one,
 * prefills the field.
 */
package com.belrino.moplusapp.setting;

import app.config.ResourceIds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;

public class CallingRateActivity extends BaseActivity{
	TextView tv_region, tv_calling_rate, tv_sms_rate;
	private TextView tv_sms_title;
	EditText et_number;
	View rl_credit_unit, tv_sms_credit_unit;
	Handler handler;
	InputMethodManager inputMethodManager;

	private void initView() {
        findViewById(ResourceIds.ids.iv_go_back).setOnClickListener(this);
		findViewById(ResourceIds.ids.done_btn).setVisibility(View.INVISIBLE);
		findViewById(ResourceIds.ids.setting_title_bar).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(ResourceIds.ids.tv_home_title);
        title.setVisibility(View.VISIBLE);
        title.setText(ResourceIds.strings.CallingRateActivity_title);

        findViewById(ResourceIds.ids.ll_select_country).setOnClickListener(this);
        tv_region = (TextView) findViewById(ResourceIds.ids.tv_region);
        rl_credit_unit = findViewById(ResourceIds.ids.rl_credit_unit);
        tv_calling_rate = (TextView) findViewById(ResourceIds.ids.tv_calling_rate);
        tv_sms_rate = (TextView) findViewById(ResourceIds.ids.tv_sms_rate);
        tv_sms_credit_unit = findViewById(ResourceIds.ids.tv_sms_credit_unit);

        tv_sms_title = (TextView) findViewById(ResourceIds.ids.tv_sms_title);

		et_number = (EditText) findViewById(ResourceIds.ids.et_phone_number);
		// The watcher reads this activity's package-visible views and callingRateRunnable
		// directly, so it depends on those field names.
		et_number.addTextChangedListener(new PhoneNumberFormattingTextWatcher(CallingRateActivity.this));

    }

    @Override
    public void onClick(View v) {
    	super.onClick(v);
        if (v.getId() == ResourceIds.ids.iv_go_back) {
            finish();
        } else if (v.getId() == ResourceIds.ids.ll_select_country) {
        	Intent intent = new Intent(CallingRateActivity.this, CallingRateSelectActivity.class);
        	startActivityForResult(intent, -1);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(ResourceIds.layouts.activity_rate);
		initView();
		handler = new Handler();

		// Waits 300 ms on a separate thread before forcing the soft keyboard open for et_number.
		// An interrupt skips the toggle and only prints the trace.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(300);
					inputMethodManager.toggleSoftInputFromWindow(et_number.getWindowToken(), 0,
							InputMethodManager.SHOW_FORCED);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}).start();

		// This prefill runs after the handler is created, because setText fires the watcher, which
		// may start callingRateRunnable, and that runnable posts through the handler.
		String num = getIntent().getStringExtra("number");
		if (null != num) {
			et_number.setText(num);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String num;
		// The stored intent is replaced only when the new one carries extras, so an intent without
		// extras leaves both the stored intent and the field unchanged.
		if (intent.getExtras() != null) {
			setIntent(intent);
			num = getIntent().getStringExtra("number");
			if (null != num) {
				et_number.setText(num);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		et_number.clearFocus();
		et_number.findFocus();
		et_number.requestFocus();
		// Puts the cursor at the end of any prefilled text.
		et_number.setSelection(et_number.getText().toString().length());
	}

	/**
	 * Runs on the worker threads started by the watcher, so the rate lookups stay off the UI
	 * thread, and the handler posts the view updates back. A number without a leading "+" is first
	 * unformatted and, when checkPhoneNumber accepts it, expanded with getFullNumber.
	 */
	Runnable callingRateRunnable = new Runnable() {
		@Override
		public void run() {
			 String number = PhoneNumberFormatter.getUnFormatted(et_number.getText().toString());
             // Local numbers are expanded to full form before lookup. Numbers already starting
             // with + are looked up on their digits.
             if (PhoneNumberFormatter.checkPhoneNumber(number) && !number.startsWith("+")) {
            	 number = PhoneNumberFormatter.getFullNumber(number);
             }
             
             final CallingRate rate = CallingRateManager.getInstance(getApplicationContext()).getRateFromFormattedNumber(number);
             final CallingRate smsRate = SmsRateManager.getInstance(getApplicationContext()).getRateFromFormattedNumber(number);
             handler.post(new Runnable() {
                 @Override
                 public void run() {
                     if (rate != null) {
                         rl_credit_unit.setVisibility(View.VISIBLE);

                         tv_region.setText(rate.getDestCountry());
                         tv_calling_rate.setText(rate.getRate());

                         if (smsRate != null) {
                             // The SMS rate text is shown with two decimals, so "0.1" becomes
                             // "0.10"; String.format uses the default locale for the decimal
                             // separator.
                             Float smsRateNumeric = Float.valueOf(smsRate.getRate());
                             tv_sms_rate.setText(String.format("%.2f", smsRateNumeric));
                             tv_sms_credit_unit.setVisibility(View.VISIBLE);
                         } else {
                             tv_sms_rate.setText("Unsupported");
                             tv_sms_credit_unit.setVisibility(View.GONE);
                         }
                     } else {
                    	 // When no calling rate is found, the units row is hidden and all three
                    	 // result fields are cleared, the same as the watcher does for an invalid
                    	 // number.
                    	 rl_credit_unit.setVisibility(View.INVISIBLE);
                    	 tv_region.setText("");
                    	 tv_calling_rate.setText("");
                    	 tv_sms_rate.setText("");
                     }
                 }
             });
        }
    };
}
