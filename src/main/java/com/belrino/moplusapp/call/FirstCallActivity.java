/*
 * Presents a first-call setup screen that lets the user place a SIP test call or skip to the
 * credit page. Title, body and button text come from ConfigReader, given a resource string and a
 * key path. The call button is enabled only while the SIP phone reports ONLINE. update() applies
 * this on resume and on each status change the activity receives as a registered observer. The
 * skip button appears only if the phone is still not online 3 seconds after resume, and the back
 * key is swallowed, so the two buttons are the exits; each stores an outcome under
 * "already_test_call" in package-named preferences and finishes.
 */
package com.belrino.moplusapp.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.app.activity.base.AppActivity;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.ILionSubAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.IOnlineStatusObserver;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IPhoneMgr.RouteType;

import java.util.List;

public class FirstCallActivity extends AppActivity implements IOnlineStatusObserver {

	/**
	 * Request code checked in onActivityResult; it equals the literal 0 that makeTestCall passes
	 * to startActivityForResult.
	 */
	public static final int REQUEST_FIRST_CALL = 0;

	/**
	 * Milliseconds after onResume before the skip button may be revealed (3000 = 3 s).
	 */
	private static final long ONLINE_STATUS_CHECKING_DELAY_TIME_AFTER_SHOWING = 3000;	
	
	ImageView callBtnIcon;
	TextView callBtnText;
	IPhoneMgr phoneManager;
	LinearLayout callBtn;
	View skipBtn;

	private Handler handler = new Handler();

	/**
	 * Holds the latest alert from checkCallAvailable, so a new alert replaces one that is showing
	 * and onDestroy can dismiss it.
	 */
	private Dialog dialog;

	/**
	 * Returns true only when the network is connected, no phone call is in progress and the engine
	 * has no active call. The first two failures show an alert, while an existing engine call
	 * returns false with no alert. dismissListener is attached only to the network alert.
	 */
	private boolean checkCallAvailable(final Context context, DialogInterface.OnDismissListener dismissListener) {
		boolean bFlag = false;

		if (!UIUtils.isNetworkConnected(context)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.live_calling_network_failed_rate);
			builder.setNegativeButton(R.string.button_ok, null);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = builder.create();
			if (dismissListener != null) {
				dialog.setOnDismissListener(dismissListener);	
			}			
			dialog.show();
		} else {
			if (UIUtils.inPhoneCall(context)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.live_calling_call_failed);
				builder.setNegativeButton(R.string.button_ok, null);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog = builder.create();
				dialog.show();
			} else if (HSEngineTiger.getInstance().getPhoneMgr().getActiveCall() == null) {
				bFlag = true;
			}
		}
		return bFlag;
	}

	final void makeTestCall(Context context)
	{
		// The availability check comes first, so nothing is started when it fails.
		if (!checkCallAvailable(context, null)) {
			return;
		}		
		final String INVALID_SIP_NUM = context.getString(R.string.test_call_sip_num);
		Intent callingIntent = new Intent(context, CallActivity.class);
		
		// CallActivity opens before an account is chosen. If the account has neither a TEL nor a
		// GOOGLE sub account, the method returns below without dialing.
		startActivityForResult(callingIntent, 0);
		
		HSLionAccount account = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
		String sipAccount = null;
		if (account.hasSubAccount(SubAccountType.TEL)) {
			List<? extends ILionSubAccount> subAccounts = HSEngineTiger.getInstance().getProvMgr().getLionAccount().getSubAccounts(SubAccountType.TEL);
			// Takes the first sub account, relying on hasSubAccount meaning the list is not empty.
			ILionSubAccount IlionSubAccount = subAccounts.get(0);
			sipAccount = IlionSubAccount.getAccountName();
		} else if (account.hasSubAccount(SubAccountType.GOOGLE)) {
			List<? extends ILionSubAccount> subAccounts = HSEngineTiger.getInstance().getProvMgr().getLionAccount().getSubAccounts(SubAccountType.GOOGLE);
			ILionSubAccount IlionSubAccount = subAccounts.get(0);
			sipAccount = IlionSubAccount.getAccountName();
		} else {
			return;
		}

		// Dials over SIP_TO_SIP from the chosen account name to the number in the
		// test_call_sip_num string.
		HSEngineTiger.getInstance().getPhoneMgr().dial(RouteType.SIP_TO_SIP, sipAccount, INVALID_SIP_NUM);
	}

	/**
	 * Reads the status on the calling thread and applies it on the UI thread, so it can be called
	 * from onStatusChanged as well as onResume.
	 */
	private void update() {
		final IPhoneMgr.OnlineStatus onlineStatus = phoneManager.getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any state other than ONLINE disables the button and shows the dialing text
				// without the icon.
				if (onlineStatus != IPhoneMgr.OnlineStatus.ONLINE) {
					callBtn.setEnabled(false);
					callBtnText.setTextColor(getResources().getColor(R.color.button_txt_color_disable));
					callBtnText.setText(R.string.top_sta_dialing);
					callBtnIcon.setVisibility(View.GONE);
				} else {
					callBtn.setEnabled(true);
					callBtnText.setTextColor(android.graphics.Color.WHITE);
					callBtnText.setText(ConfigReader.readConfig(getResources().getString(R.string.call_btn_string),
						new String[]{"Application", "FirstCallTest", "FirstCallPageButtonContent"}));;
					callBtnIcon.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK for request 0 moves on to the credit page; other results leave this
		// screen as it is.
		if (requestCode == REQUEST_FIRST_CALL) {
			if (resultCode == Activity.RESULT_OK) {
				Logger.info("FirstCall ended succesfully");
				UIUtils.startCreditPage(this);
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info("should show rate alert? "+UIConstant.bShouldShowRateAlert);

		super.onCreate(savedInstanceState);


		// For API levels above 9, the policy detects network access on the thread running
		// onCreate.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.detectNetwork().build();
			StrictMode.setThreadPolicy(policy);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_first_call);

		final TextView labeltxt = (TextView) findViewById(R.id.alpha_label_txt);		
		final TextView textViewContent = (TextView) findViewById(R.id.alpha_intro_btn);
		labeltxt.setText(ConfigReader.readConfig(getResources().getString(R.string.test_call_page_titel),
			new String[]{"Application", "FirstCallTest", "FirstCallPageTitle"}));
		textViewContent.setText(ConfigReader.readConfig(getResources().getString(R.string.test_call_page_content),
			new String[]{"Application", "FirstCallTest", "FirstCallPageContent"}));		

		callBtn = (LinearLayout) findViewById(R.id.ll_call_btn);
		// After the test call is attempted, the choice is recorded as shown and the screen
		// finishes, whether or not checkCallAvailable let the call start.
		callBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.logEvent("Setup_TestCallBtn_Clicked");
				makeTestCall(FirstCallActivity.this);
				Logger.info("package name: " + getPackageName());
				SharedPreferences prefs = getSharedPreferences(
					getPackageName(), Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putString("already_test_call", "test_call_status_shown");
				// commit writes synchronously, so the value is stored before finish runs.
				editor.commit();
				finish();
			}
		});

		callBtnText = (TextView) findViewById(R.id.alpha_botton_txt);
		callBtnIcon = (ImageView) findViewById(R.id.alpha_phone_icon);

		skipBtn = findViewById(R.id.alpha_skip_btn);
		// Skipping goes straight to the credit page and records test_call_status_skipped under the
		// same key.
		skipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.logEvent("Setup_SkipCallBtn_Clicked");
				UIUtils.startCreditPage(FirstCallActivity.this);
				SharedPreferences prefs = getSharedPreferences(
					getPackageName(), Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putString("already_test_call", "test_call_status_skipped");
				editor.commit();
				finish();
			}
		});
		// Hidden at first; onResume reveals it only if the SIP phone is still not online after the
		// delay.
		skipBtn.setVisibility(View.INVISIBLE);
		
		phoneManager = HSEngineTiger.getInstance().getPhoneMgr();
		// This registration is undone in onDestroy, and between the two calls onStatusChanged
		// keeps the button current.
		phoneManager.addStatusObserver(PhoneType.SIP_PHONE, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		phoneManager.removeStatusObserver(PhoneType.SIP_PHONE, this);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key, so the only exits are the call and skip buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the button on each resume, since the status may have changed while the screen
		// was paused.
		update();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The status is read again when the delay ends rather than reusing the reading
				// taken on resume.
				IPhoneMgr.OnlineStatus onlineStatus = phoneManager.getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE);
				if (IPhoneMgr.OnlineStatus.ONLINE != onlineStatus) {
					skipBtn.setVisibility(View.VISIBLE);
				}
			}
		}, ONLINE_STATUS_CHECKING_DELAY_TIME_AFTER_SHOWING);
	}

	@Override
	public void onStatusChanged(IPhoneMgr.OnlineStatus oldState, IPhoneMgr.OnlineStatus newState, int code) {
		// Non-online states log the numeric reason code before the button is refreshed.
		if (newState != IPhoneMgr.OnlineStatus.ONLINE) {
			Logger.error("Sip server login fail, reason = " + code);
		}
		update();
	}
}
