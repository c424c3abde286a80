/*
 * Lets the user choose which phone number to bind as the TEL sub-account, then binds it through
 * the provisioning manager. onCreate builds one selectable row per candidate. If libphonenumber
 * accepts the SIM's own number, that number is the only row. Otherwise there is one row per Google
 * Voice forward number, plus the Google Voice number when it is not empty. Tapping a row moves the
 * check icon and copies that row's tag into confirmed_number, and the save button passes this
 * field to bind. onAccountUpdated handles the result on the UI thread: it offers a retry alert
 * when the number belongs to another account and moves on to the congratulation flow on success.
 */
package com.belrino.moplusapp.prov;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.moplusapp.utils.UIConstant.PreviousFunction;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IGTalkAccount.IGvoiceForwardNumber;
import com.belrino.tiger.api.IProvMgr.AccountUpdateResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class ConfirmNumberActivity extends ProvBaseActivity implements View.OnClickListener {
	/**
	 * Read only when previous_function is not PROVISION: a missing extra counts as true and shows
	 * the "input another number" link, and false hides it.
	 */
	public static final String EXTRA_KEY_INPUT_ANOTHER_NUMBER = "input_another_number";
	/**
	 * Written as a side effect of getFormatPhoneNumber and read afterwards by onCreate and
	 * onClick, so the SIM number must be parsed before either one branches on it.
	 */
	private boolean hasValidNumber = false;
	/**
	 * Parses the SIM's line-1 number, using the upper-cased SIM country ISO code as the default
	 * region, and returns it in E.164 only if it is valid. Otherwise it returns the raw string
	 * unchanged. For example, "6505551234" with SIM ISO "us" is parsed with region "US" and comes
	 * back as "+16505551234" when valid. If parse throws, hasValidNumber keeps whatever value it
	 * had before.
	 */
	private String getFormatPhoneNumber()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String lineNumber = tm.getLine1Number();
		try {
			PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(lineNumber, tm.getSimCountryIso().toUpperCase(Locale.ENGLISH));
			hasValidNumber = PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
			if (hasValidNumber) {
				lineNumber = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberFormat.E164);
			}
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		return lineNumber;
	}

	/**
	 * Maps each number row to its check ImageView; a row tap walks this map so that only the
	 * tapped row's icon stays visible.
	 */
	private HashMap confirm_number_view_mapping = new HashMap();

	/**
	 * Number sent to bind; it stays null until the first row is added, and each later row only
	 * takes it over when tapped.
	 */
	String confirmed_number;
	/**
	 * Set when the bind succeeds while the app is in the background, so that onResume can continue
	 * to the congratulation flow once the user returns.
	 */
	boolean shouldGo2Congrat;

	@Override
	protected void onResume() {
		super.onResume();
		if (shouldGo2Congrat) {
			go2Congrat();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIConstant.PreviousFunction preFun = (PreviousFunction) getIntent().getSerializableExtra(
				"previous_function");
		Logger.log(null == preFun ? "null" : preFun.toString());
		HashMap paramters = new HashMap();
		if (null != preFun && preFun == PreviousFunction.PROVISION) {
			paramters.put("From", "Login");
		} else {
			paramters.put("From", "Bind");
		}
		AnalyticsTracker.logEvent("ConfirmNumber_Page_Viewed", paramters);
		setContentView(R.layout.confirm_number);
		LinearLayout number_parent = (LinearLayout) findViewById(R.id.confirm_number_ll_number);
		LayoutInflater inflater = LayoutInflater.from(this);

		String number = getFormatPhoneNumber();
		// The SIM number becomes the single row, is preselected and shows its check icon; forward
		// and voice numbers are not listed in this case.
		if (hasValidNumber) {
			View view = inflater.inflate(R.layout.confirm_number_item, null);
			number_parent.addView(view);
			view.setOnClickListener(this);
			view.setTag(number);
			ImageView number_icon = (ImageView) view.findViewById(R.id.confirm_number_item_iv_bg);
			TextView number_tv = (TextView) view.findViewById(R.id.confirm_number_item_tv_number);
			number_tv.setText(PhoneNumberFormatter.getFormattedNumber(number));
			TextView number_status = (TextView) view.findViewById(R.id.confirm_number_item_tv_status);
			number_status.setText(R.string.prov_confirm_number_tip_phone_number);
			confirm_number_view_mapping.put(view, number_icon);
			confirmed_number = number;
			number_icon.setVisibility(View.VISIBLE);
		} else {
			// list the forward numbers of the Google Voice account
			ArrayList<IGvoiceForwardNumber> forwardnumber = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount()
					.getGvoiceForwardNumbers();
			// A null forward list adds no rows, so the voice number below may still become the
			// default.
			if (null != forwardnumber) {
				View view;
				ImageView number_icon;
				TextView number_tv;
				TextView number_status;
				for (IGvoiceForwardNumber forwardNumberObj : forwardnumber) {
					view = inflater.inflate(R.layout.confirm_number_item, null);
					number_parent.addView(view);
					view.setOnClickListener(this);
					view.setTag(forwardNumberObj.getNumber());
					number_icon = (ImageView) view.findViewById(R.id.confirm_number_item_iv_bg);
					number_tv = (TextView) view.findViewById(R.id.confirm_number_item_tv_number);
					number_tv.setText(PhoneNumberFormatter.getFormattedNumber(forwardNumberObj.getNumber()));
					number_status = (TextView) view.findViewById(R.id.confirm_number_item_tv_status);
					number_status.setText(forwardNumberObj.getType());
					confirm_number_view_mapping.put(view, number_icon);

					// Only the first forward number is preselected; every later row starts with
					// its icon hidden.
					if (confirmed_number == null) {
						confirmed_number = forwardNumberObj.getNumber();
						number_icon.setVisibility(View.VISIBLE);
					} else {
						number_icon.setVisibility(View.INVISIBLE);
					}
				}
			}

			// if there is a gvoice number, add to list
			String gvoiceNumber = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount().getGvoiceNumber();
			// The Google Voice row has no status text set and is preselected only if no forward
			// number was added before it.
			if (!TextUtils.isEmpty(gvoiceNumber)) {
				View view;
				ImageView number_icon;
				TextView number_tv;
				{
					view = inflater.inflate(R.layout.confirm_number_item, null);
					number_parent.addView(view);
					view.setOnClickListener(this);
					view.setTag(gvoiceNumber);
					number_icon = (ImageView) view.findViewById(R.id.confirm_number_item_iv_bg);
					number_tv = (TextView) view.findViewById(R.id.confirm_number_item_tv_number);
					number_tv.setText(PhoneNumberFormatter.getFormattedNumber(gvoiceNumber));
					confirm_number_view_mapping.put(view, number_icon);
					if (confirmed_number == null) {
						confirmed_number = gvoiceNumber;
						number_icon.setVisibility(View.VISIBLE);
					} else {
						number_icon.setVisibility(View.INVISIBLE);
					}
				}
			}

		}

		((Button) findViewById(R.id.confirm_number_btn_save)).setOnClickListener(this);
		((TextView) findViewById(R.id.confirm_number_btn_keep_other)).setOnClickListener(this);
		TextView input_another_number_text = (TextView) findViewById(R.id.confirm_number_btn_input_another_number);
		// During provisioning the "input another number" link stays hidden whatever the extra
		// says.
		if (UIConstant.PreviousFunction.PROVISION.equals(getIntent()
				.getSerializableExtra("previous_function"))) {
			input_another_number_text.setVisibility(View.INVISIBLE);
		} else {
			if (getIntent().getBooleanExtra(EXTRA_KEY_INPUT_ANOTHER_NUMBER, true)) {
				input_another_number_text.setVisibility(View.VISIBLE);
				input_another_number_text.setOnClickListener(this);
			} else {
				input_another_number_text.setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the retry alert so it is not left open after the activity that owns it is
		// destroyed.
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		Logger.log("onClick()" + v.getId() + v.getContentDescription());
		// The back key is disabled and the listener is registered before bind, so the result
		// reaches onAccountUpdated and the user cannot leave while it is pending. The retry from
		// the alert passes true as the last argument, where this call passes false.
		if (v.getId() == R.id.confirm_number_btn_save) {
			disableBackKey();
			displayProgress(R.string.dialog_doing);
			provMgr.addListener(this);
			provMgr.bind(SubAccountType.TEL, confirmed_number, true, false);

			UIConstant.PreviousFunction preFun = (PreviousFunction) getIntent().getSerializableExtra(
					"previous_function");
			HashMap params = new HashMap();
			if (null != preFun && preFun == PreviousFunction.PROVISION) {
				params.put("From", "Login");
			} else {
				params.put("From", "Bind");
			}
			// Labels the chosen number for analytics. When the SIM number was valid, the SIM
			// number is checked first, then the voice number, and anything else counts as Forward.
			// Otherwise only the voice number is checked.
			if (HSEngineTiger.getInstance().getProvMgr().getGTalkAccount() != null) {
				if (hasValidNumber) {
					// Calls getFormatPhoneNumber again, which re-reads the SIM and can rewrite
					// hasValidNumber.
					if (TextUtils.equals(confirmed_number, getFormatPhoneNumber())) {
						params.put("ChooseNumber", "PhoneNumber");
					} else if (TextUtils.equals(confirmed_number, HSEngineTiger.getInstance().getProvMgr().getGTalkAccount()
							.getGvoiceNumber())) {
						params.put("ChooseNumber", "GoogleVoice");
					} else {
						params.put("ChooseNumber", "Forward");
					}
				} else {
					if (TextUtils.equals(confirmed_number, HSEngineTiger.getInstance().getProvMgr().getGTalkAccount()
							.getGvoiceNumber())) {
						params.put("ChooseNumber", "GoogleVoice");
					} else {
						params.put("ChooseNumber", "Forward");
					}
				}
			}
			AnalyticsTracker.logEvent("ConfirmNumber_Page_OK_Clicked", params);
		} else if (v.getId() == R.id.confirm_number_btn_keep_other) {
			// PROVISION goes to the signature step, UPGRADE just closes, and any other flow opens
			// settings with previous_function passed on.
			if (UIConstant.PreviousFunction.PROVISION.equals(getIntent().getSerializableExtra(
					"previous_function"))) {
				UIUtils.startOrPassSignatureUI(
						this,
						(UIConstant.PreviousFunction) getIntent().getSerializableExtra("previous_function"));
				finish();
			} else if (UIConstant.PreviousFunction.UPGRADE.equals(getIntent().getSerializableExtra(
					"previous_function"))) {
				finish();
			} else {
				Intent intent = new Intent(this, SettingActivity.class);
				intent.putExtra("previous_function",
						getIntent().getSerializableExtra("previous_function"));
				startActivity(intent);
				finish();
			}
		} else if (v.getId() == R.id.confirm_number_btn_input_another_number) {
			// Opens manual number entry and passes along the flow and this activity's simple name,
			// so the next screen can tell where it came from.
			Intent intent = new Intent(this, TelProvisionActivity.class);
			intent.putExtra("previous_function",
					getIntent().getSerializableExtra("previous_function"));
			intent.putExtra("previous_activity", getClass().getSimpleName());
			startActivity(intent);
			finish();
		} else if (v.getId() == R.id.confirm_number_item) {
			// Hides the icon of every mapped row except the tapped one; the tapped row's tag, set
			// in onCreate to its raw number, becomes confirmed_number.
			Iterator iter = confirm_number_view_mapping.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				if (entry.getKey() != v) {
					((ImageView) entry.getValue()).setVisibility(View.INVISIBLE);
				} else {
					((ImageView) entry.getValue()).setVisibility(View.VISIBLE);
					confirmed_number = (String) v.getTag();
				}
			}
		}
	}

	/**
	 * Continues to the signature step for the current previous_function and removes this screen
	 * from the back stack.
	 */
	final void go2Congrat() {
		UIUtils.startOrPassSignatureUI(this,
				(UIConstant.PreviousFunction) getIntent().getSerializableExtra("previous_function"));
		finish();
	}

	/**
	 * Holds the most recent retry alert so that a new alert can replace it and onDestroy can
	 * dismiss it.
	 */
	Dialog dialog;

	@Override
	public void onAccountUpdated(HSLionAccount lionAccount, final AccountUpdateResult result) {
		super.onAccountUpdated(lionAccount, result);
		Logger.log("onAccountUpdate : " + result.name());
		// The bind result can arrive off the UI thread, so all UI work is posted here. The
		// listener is removed first so that later account updates no longer reach this screen
		// until the next bind re-registers it.
		runOnUiThread(new Runnable() {
			public void run() {
				provMgr.removeListener(ConfirmNumberActivity.this);
				enableBackKey();
				dismissProgress();
				switch (result) {
				case BIND_FAIL_TEL_EXISTS_IN_OTHER_ACCOUNT:
					AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmNumberActivity.this);
					builder.setMessage(R.string.prov_alert_unregister_other_current);
					builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							disableBackKey();
							displayProgress(R.string.dialog_doing);
							provMgr.addListener(ConfirmNumberActivity.this);
							// Retries the bind with the same confirmed_number and true as the last
							// argument; the listener is registered again because it was removed
							// when the first result arrived.
							provMgr.bind(SubAccountType.TEL, confirmed_number, true, true);
							ProvFlurryRecorder.recordForceBindAlertClickedFlurry();
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// Any alert still showing is dismissed before the field is overwritten, so two
					// alerts never stack.
					if (null != dialog && dialog.isShowing()) {
						dialog.dismiss();
					}
					dialog = builder.create();
					dialog.show();
					ProvFlurryRecorder.recordForceBindAlertShowedFlurry();
					break;
				case BIND_SUCCESS: {
					UIConstant.PreviousFunction preFun = (PreviousFunction) getIntent().getSerializableExtra(
							"previous_function");
					// An upgrade flow only needs to return to its caller, so it finishes instead
					// of showing the congratulation step.
					if (null != preFun && preFun == PreviousFunction.UPGRADE) {
						finish();
					} else {
						// if the app is in the background, go on to the
						// congratulation page in onResume
						if (CommonUtils.isAppForeground(getApplicationContext())) {
							go2Congrat();
						} else {
							shouldGo2Congrat = true;
						}
					}
				}
					break;
				// Every other result only clears the progress state and leaves the user on this
				// screen to try again.
				default:
					break;
				}
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the back key on this screen so the user must leave through one of its buttons.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
