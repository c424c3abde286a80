/*
 * Shows the screen that follows provisioning or number binding and offers two buttons: continue to
 * Google sign-in, or start using the app. Both onCreate and each button click log analytics. The
 * "From" and "CongratulationsType" values come from the previous_function extra and from which
 * sub-accounts the provisioning manager reports. Once per install, the screen also records whether
 * the SIM's own number can be read as a valid number, guarded by a SharedPreferences flag. The
 * back key is swallowed, so the user leaves only through a button.
 */
package com.belrino.moplusapp.prov;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.moplusapp.utils.UIConstant.PreviousFunction;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IProvMgr;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CongratulationActivity extends ProvBaseActivity implements View.OnClickListener {
	/**
	 * Used as both the SharedPreferences file name and the boolean key inside it.
	 */
	private final static String PREF_KEY_FLURRY = "has_record_flurry";

	private TextView tv_google_login;
	private TextView tv_using_belrino;

	/**
	 * Opens Google sign-in, passes the current flow and this screen's name along, and closes this
	 * screen.
	 */
	private void onGoogleAccountClicked() {
		Intent intent = new Intent(this, GmailProvisionActivity.class);
		intent.putExtra("previous_activity", CongratulationActivity.class.getSimpleName());
		intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
		startActivity(intent);
		finish();
	}

	/**
	 * Chooses the ButtonType logged for the right-hand button: "Skip" when true, "StartUsingMo+"
	 * otherwise.
	 */
	boolean withoutGoogle = false;

	private void onUsingBelrinoClicked() {
		// PROVISION brings MainActivity to the front; CLEAR_TOP together with SINGLE_TOP reuses an
		// existing instance and clears the activities above it. UPGRADE and GUIDE just close this
		// screen, and any other flow opens settings.
		if (UIConstant.PreviousFunction.PROVISION.equals(getIntent().getSerializableExtra("previous_function"))) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("previous_function", UIConstant.PreviousFunction.PROVISION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		} else if (UIConstant.PreviousFunction.UPGRADE.equals(getIntent().getSerializableExtra("previous_function"))) {
			finish();
		} else if (UIConstant.PreviousFunction.GUIDE.equals(getIntent().getSerializableExtra("previous_function"))) {
			finish();
		} else {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log(CongratulationActivity.class.getSimpleName() + ": should show rate alert? " + UIConstant.bShouldShowRateAlert);
		super.onCreate(savedInstanceState);
		initView();
		recordGetNumberFlurry();
	}

	/**
	 * Records once whether the SIM's own number can be read and is valid
	 */
	private void recordGetNumberFlurry() {
		// 如果flurry没有记录过，则进入到统计中
		if (!getSharedPreferences(PREF_KEY_FLURRY, Context.MODE_PRIVATE).getBoolean(PREF_KEY_FLURRY, false)) {
			// The whole check is skipped once the flag has been written, so it runs at most once
			// until app data is cleared.
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String lineNumber = tm.getLine1Number();
			boolean flurryChangedName = false;
			try {
				PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(lineNumber,
						tm.getSimCountryIso().toUpperCase(Locale.ENGLISH));
				// If parse throws, this stays false and the event is logged as CannotGetNumber.
				flurryChangedName = PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
			} catch (NumberParseException e) {
				e.printStackTrace();
			}

			Map<String, String> params = new HashMap<String, String>();
			params.put("LocalRegion", UIUtils.getSelfRegion());
			params.put("OS Version", Build.VERSION.RELEASE);
			params.put("Carrier", tm.getSimOperatorName());

			if (flurryChangedName) {
				AnalyticsTracker.logEvent("CanGetNumber", params);
				Logger.log("CanGetNumber = " + params.toString());
			} else {
				AnalyticsTracker.logEvent("CannotGetNumber", params);
				Logger.log("CannotGetNumber = " + params.toString());
			}
			// The flag is written whichever event was logged, so a failed read is not retried.
			getSharedPreferences(PREF_KEY_FLURRY, Context.MODE_PRIVATE).edit().putBoolean(PREF_KEY_FLURRY, true).commit();
		}
	}

	protected void initView() {

		Map params = new HashMap<>();
		UIConstant.PreviousFunction preFun = (PreviousFunction) getIntent().getSerializableExtra(
				"previous_function");
		if (null != preFun && preFun == PreviousFunction.PROVISION) {
			params.put("From", "Login");
		} else {
			params.put("From", "Bind");
		}
		IProvMgr provMgr = HSEngineTiger.getInstance().getProvMgr();
		// Both branches load the same layout and differ only in the CongratulationsType they log.
		// No GTalk account, a Lion account and no GOOGLE sub-account gives FinishwithnotGoogle.
		// Otherwise a TEL sub-account gives FinishWithGoogle, and its absence gives OnlyGoogle.
		if (provMgr.getGTalkAccount() == null && provMgr.getLionAccount() != null && !provMgr.getLionAccount().hasSubAccount(HSLionAccount.SubAccountType.GOOGLE)) {
			setContentView(R.layout.activity_congra);
			params.put("CongratulationsType", "FinishwithnotGoogle");
		} else {
			setContentView(R.layout.activity_congra);

			if (provMgr.getLionAccount() != null && provMgr.getLionAccount().hasSubAccount(HSLionAccount.SubAccountType.TEL) )
				params.put("CongratulationsType", "FinishWithGoogle");
			else
				params.put("CongratulationsType", "OnlyGoogle");
		}
		tv_using_belrino = (TextView) findViewById(R.id.fragment_congra_right_buttom);

		tv_using_belrino.setOnClickListener(this);
		tv_google_login = (TextView) findViewById(R.id.fragment_congra_left_buttom);
		tv_google_login.setOnClickListener(this);

		AnalyticsTracker.logEvent("Login_Congratulations_Viewed", params);
	}

	@Override
	public void onClick(View v) {
		Map params = new HashMap<>();
		UIConstant.PreviousFunction preFun = (PreviousFunction) getIntent().getSerializableExtra(
				"previous_function");
		if (null != preFun && preFun == PreviousFunction.PROVISION) {
			params.put("From", "Login");
		} else {
			params.put("From", "Bind");
		}
		// Recomputes the type for the click event using the inherited provMgr field. In the case
		// without Google, it also splits on whether the device region is in the configured
		// GoogleSupportCountry list.
		if (provMgr.getGTalkAccount() == null && provMgr.getLionAccount() != null && !provMgr.getLionAccount().hasSubAccount(HSLionAccount.SubAccountType.GOOGLE)) {
			String selfRegion = UIUtils.getSelfRegion();
			List<String> supportCountry = ConfigReader.getList("Application", "GoogleSupportCountry", "GTalk", "Country");
			// For example, a region found in the list logs FinishWithnotGoogle, and any other
			// region logs BindGoogle.
			if (supportCountry.contains(selfRegion))
				params.put("CongratulationsType", "FinishWithnotGoogle");
			else
				params.put("CongratulationsType", "BindGoogle");
		} else {
			if (provMgr.getLionAccount() != null && provMgr.getLionAccount().hasSubAccount(HSLionAccount.SubAccountType.TEL) )
				params.put("CongratulationsType", "FinishWithGoogle");
			else
				params.put("CongratulationsType", "OnlyGoogle");
		}

		if (v.getId() == R.id.fragment_congra_right_buttom) {
			if (withoutGoogle) {
				params.put("ButtonType", "Skip");
			} else {
				params.put("ButtonType", "StartUsingMo+");
			}
			onUsingBelrinoClicked();
		} else if (v.getId() == R.id.fragment_congra_left_buttom) {
			params.put("ButtonType", "Continue");
			onGoogleAccountClicked();
		}
		// Logged after the navigation call; finish() does not stop this method, so the event is
		// still sent.
		AnalyticsTracker.logEvent("Login_Congratulations_Button_Clicked", params);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// As on the previous screen, back is consumed so that the flow can only move forward
		// through the buttons.
		case KeyEvent.KEYCODE_BACK:
			return true;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
