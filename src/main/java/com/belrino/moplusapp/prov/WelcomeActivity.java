/*
 * Welcome screen that starts account provisioning, choosing its path from the phone number on the
 * SIM. onCreate reads the SIM line number, and initView labels the continue button and shows or
 * hides the no-number link and the slogans from that number and the package name. A continue tap
 * either opens the number-entry screen, creates a TEL account through provMgr, or opens email
 * provisioning. onAccountUpdated receives the account result, and on success go2congrat runs
 * either at once or, when the app is in the background, from onResume through the shouldGoToCongra
 * flag.
 */
package com.belrino.moplusapp.prov;

import app.config.ResourceIds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IProvMgr.AccountUpdateResult;

import java.util.HashMap;
import java.util.Locale;

public class WelcomeActivity extends ProvBaseActivity implements View.OnClickListener{

 Button bt_welcome_continue;
 private TextView tv_no_phone_number;

 private String simCardPhoneNumber;

 private final static String HAS_CREATE_SHORTCUT = "has_create_shortcut";

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  Logger.info("onCreate()");

  // Clears the shared rate-alert flag before the layout is set.
  UIConstant.bShouldShowRateAlert = false ;
  setContentView(ResourceIds.layouts.activity_welcome);

  TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

  // The number is read only when the SIM is ready; otherwise simCardPhoneNumber keeps its default
  // null and the screen offers the email or no-number path.
  if(TelephonyManager.SIM_STATE_READY== mTelephonyMgr.getSimState()){
    simCardPhoneNumber = mTelephonyMgr.getLine1Number();
    PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    try {
      // The SIM country ISO code is upper-cased with Locale.ENGLISH to match the region codes
      // libphonenumber uses, without locale-specific casing. A null or unparsable line number
      // throws here and ends in the catch that nulls the field.
      PhoneNumber number = util.parse(simCardPhoneNumber,mTelephonyMgr.getSimCountryIso().toUpperCase(Locale.ENGLISH));

      if(util.isValidNumber(number)){
        // A valid number is stored in E.164 form (a leading plus, the country code and the
        // national digits, with no separators), and that string is later passed to provMgr.create.
        simCardPhoneNumber = util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
      }
      else{
        simCardPhoneNumber = null;
      }
    }catch (Exception e){
      simCardPhoneNumber = null;
    }
  }

  initView();
  initShortCut();

  AnalyticsTracker.logEvent("Login_Welcome_Viewed");

 }

 @Override
 protected void onResume() {
  super.onResume();
  // Finishes a successful provisioning that completed while the app was in the background.
  if (shouldGoToCongra) {
   go2congrat();
  }
 }

 private void initView() {
  bt_welcome_continue = (Button) findViewById(ResourceIds.ids.bt_welcome_continue);
  bt_welcome_continue.setOnClickListener(this);
  tv_no_phone_number = (TextView) findViewById(ResourceIds.ids.tv_no_phone_number);
  tv_no_phone_number.setVisibility(View.INVISIBLE);
  tv_no_phone_number.setOnClickListener(this);


  if(TextUtils.isEmpty(simCardPhoneNumber)){
    Logger.debug("simCardPhoneNumber is empty");
    bt_welcome_continue.setText(getResources().getString(ResourceIds.strings.WelcomeActicity_bt_welcome_continue_login_with_email));
    // Only the build whose package is com.belrino.moplusapp shows the separate no-number link.
    if(getPackageName().equals("com.belrino.moplusapp")){
      tv_no_phone_number.setVisibility(View.VISIBLE);
    }
  }
  else{
    Logger.debug("simCardPhoneNumber is "+ simCardPhoneNumber);
    bt_welcome_continue.setText(getResources().getString(ResourceIds.strings.WelcomeActicity_bt_welcome_continue_login_with_number));
  }


  TextView tv_welcome_slogan_1 = (TextView) findViewById(ResourceIds.ids.tv_welcome_slogan_1);
  TextView tv_welcome_slogan_2 = (TextView) findViewById(ResourceIds.ids.tv_welcome_slogan_2);
  TextView tv_welcome_slogan_3 = (TextView) findViewById(ResourceIds.ids.tv_welcome_slogan_3);
  tv_welcome_slogan_1.setText(ResourceIds.strings.WelcomeActivity_tv_welcome_slogan_1);
  tv_welcome_slogan_1.setVisibility(View.VISIBLE);
  tv_welcome_slogan_2.setText(ResourceIds.strings.WelcomeActivity_tv_welcome_slogan_2);
  tv_welcome_slogan_2.setVisibility(View.VISIBLE);
  if (getPackageName().equals("com.belrino.moplusapp")) {
   tv_welcome_slogan_3.setText(ResourceIds.strings.WelcomeActivity_tv_welcome_slogan_3);
   tv_welcome_slogan_3.setVisibility(View.VISIBLE);
  } else {
   tv_welcome_slogan_3.setVisibility(View.INVISIBLE);
   ImageView iv_slogan_arraw = (ImageView) findViewById(ResourceIds.ids.iv_slogan_arraw);
   iv_slogan_arraw.setVisibility(View.INVISIBLE);
  }


 }


 private void onBtContinueClick() {
  Logger.debug("onBtContinueClick()");
  HashMap<String,String> hashMap = new HashMap<>();
  // An empty number sends the user to manual number entry. The analytics Type is "LoginWithNumber"
  // here and "Continue" on the automatic path.
  if(TextUtils.isEmpty(simCardPhoneNumber)){
   hashMap.put("Type","LoginWithNumber");
   Intent intent = new Intent(this, TelProvisionActivity.class);
   intent.putExtra("previous_function", UIConstant.PreviousFunction.PROVISION);
   startActivity(intent);
   finish();
  }
  else{
   hashMap.put("Type","Continue");
   // The button and the back key are locked and progress is shown until onAccountUpdated reports a
   // result. The listener is added before create so that the result reaches this activity.
   bt_welcome_continue.setClickable(false);
   disableBackKey();
   displayProgress(ResourceIds.strings.message_doing_provision);
   provMgr.addListener(this);
   provMgr.create(SubAccountType.TEL,simCardPhoneNumber,true);
  }
  AnalyticsTracker.logEvent("Login_LoginWithNumber_Clicked", hashMap);
 }



 private void onNoPhoneNumberClicked() {
  Logger.debug("onNoPhoneNumberClicked()");
  Intent intent = new Intent(this, GmailProvisionActivity.class);
  intent.putExtra("previous_function", UIConstant.PreviousFunction.PROVISION);
  intent.putExtra("previous_activity", WelcomeActivity.class.getSimpleName());
  startActivity(intent);
  finish();
 }

 /**
  * Posts a launcher shortcut to MainActivity once per install, tracked by a boolean in private
  * shared preferences. The flag is committed before the broadcast, so a broadcast the launcher
  * ignores is not retried. The "duplicate" extra set to false asks the launcher not to add a
  * second icon.
  */
 public void initShortCut() {
  SharedPreferences sharedPreferences = getSharedPreferences(HAS_CREATE_SHORTCUT, Context.MODE_PRIVATE);
  boolean hasCreated = sharedPreferences.getBoolean(HAS_CREATE_SHORTCUT, false);
  if (!hasCreated) {
   sharedPreferences.edit().putBoolean(HAS_CREATE_SHORTCUT, true).commit();
   Intent shortIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
   shortIntent.putExtra("duplicate", false);
   shortIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(ResourceIds.strings.app_name));
   shortIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), ResourceIds.drawables.ic_launcher));
   Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
   intent.setAction(Intent.ACTION_MAIN);
   intent.addCategory(Intent.CATEGORY_LAUNCHER);
   shortIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
   sendBroadcast(shortIntent);
  }
 }

 @Override
 public void onAccountUpdated(HSLionAccount account, AccountUpdateResult result) {
  super.onAccountUpdated(account, result);
  Logger.debug("onAccountUpdate : " + result.name());
  // The account update may arrive off the UI thread, and the views and the listener are touched on
  // the UI thread. The listener is removed for every result, so each create call gets one
  // callback.
  runOnUiThread(new Runnable() {
   @Override
   public void run() {
    provMgr.removeListener(WelcomeActivity.this);
    switch (result) {
     case CREATE_SUCCESS:
      if (CommonUtils.isAppForeground(getApplication())) {
       go2congrat();
      } else {
       shouldGoToCongra = true;
      }
      break;
     // Any result other than CREATE_SUCCESS unlocks the button and the back key and hides
     // progress, so the user can tap continue again.
     default:
      bt_welcome_continue.setClickable(true);
      enableBackKey();
      dismissProgress();
      break;
    }
   }
  });
 }

 final void go2congrat() {
  // finish() takes the welcome screen off the back stack after the signature step is started.
  UIUtils.startOrPassSignatureUI(this, UIConstant.PreviousFunction.PROVISION);
  finish();
 }

 /**
  * Set when CREATE_SUCCESS arrives while the app is not in the foreground, then read by onResume.
  */
 boolean shouldGoToCongra = false;

 @Override
 public void onClick(View v) {
  Logger.debug("onClick(view)" + v.getId() + v.getContentDescription());
  if (v.getId() == ResourceIds.ids.bt_welcome_continue) {
    // Outside the main package the continue button acts the same as the no-number link, whatever
    // label initView gave it.
    if(getPackageName().equals("com.belrino.moplusapp")){
      onBtContinueClick();
    }
    else{
      AnalyticsTracker.logEvent("Login_NoPhoneNumber_Clicked");
      onNoPhoneNumberClicked();
    }

  } else if (v.getId() == ResourceIds.ids.tv_no_phone_number) {
   AnalyticsTracker.logEvent("Login_NoPhoneNumber_Clicked");
   onNoPhoneNumberClicked();
  }
 }
}
