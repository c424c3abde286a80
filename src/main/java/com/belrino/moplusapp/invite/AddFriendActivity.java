/*
 * Shows a screen of invitation methods (Gtalk, email, SMS), and each of these buttons opens
 * InviteActivity with a search type that matches it. onCreate sets the layout and binds the
 * buttons in initUi, then updateInviteButtonState sets their visibility and labels from the Gtalk
 * account, the config and the phone's features; it must run second because it uses the button
 * fields. Opening the screen, tapping a button and pressing back each log an analytics event. The
 * SMS click reads the label set earlier to tell a Google Voice invite from a plain SMS one.
 */
package com.belrino.moplusapp.invite;

import app.config.ResourceIds;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.contact.ContactListFragment;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IContactMgr.SearchType;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGTalkAccount.UserLevel;

import java.util.HashMap;
import java.util.List;

public class AddFriendActivity extends BaseActivity {
	private Button		bt_invite_gtalk;
	private Button		bt_invite_email;
	private Button		bt_invite_sms;
	
	/**
	 * Initialize the UI elements
	 */
	private void initUi() {
		// The button fields stay null until this runs, so every later method depends on initUi
		// having been called first.
		bt_invite_gtalk 	= (Button) findViewById(ResourceIds.ids.bt_invite_gtalk);	
		bt_invite_email 	= (Button) findViewById(ResourceIds.ids.bt_invite_email);	
		bt_invite_sms 		= (Button) findViewById(ResourceIds.ids.bt_invite_sms);
		
		// The activity itself is the listener, so all taps on these buttons and on the back view
		// go to onClick below.
		bt_invite_gtalk.setOnClickListener(this);
		bt_invite_email.setOnClickListener(this);
		bt_invite_sms.setOnClickListener(this);
		
		// set the go back button
		findViewById(ResourceIds.ids.main_back).setOnClickListener(this);
		// INVISIBLE keeps the header's right slot in the layout, while GONE removes the disabled
		// view and frees its space.
		findViewById(ResourceIds.ids.main_right).setVisibility(View.INVISIBLE);
		findViewById(ResourceIds.ids.main_disable).setVisibility(View.GONE);
		// set the title
		TextView title = (TextView) findViewById(ResourceIds.ids.main_title);
		title.setVisibility(View.VISIBLE);
		title.setText(ResourceIds.strings.add_friend);
	}
	
	/**
	 * Update the invitation buttons according to the gtalk account properties and the phone features
	 */
	private void updateInviteButtonState() {
		IGTalkAccount gtalkAccount = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
		
		// Both labels are read up front because every branch below sets one of them, and onClick
		// later compares the SMS button text with the Google Voice label.
		String invitationGVoiceTitle = ConfigReader.getString("Application", "Invitation", "ViaGoogleVoice", "InvitationButtonTitle", "GoogleVoice");
		String invitationNonGVoiceTitle = ConfigReader.getString("Application", "Invitation", "ViaGoogleVoice", "InvitationButtonTitle", "NonGoogleVoice");
		// With no account, only email and plain SMS are offered, and the SMS button gets the non
		// Google Voice label.
		if (gtalkAccount == null) {
			// hide the gtalk invitation if there's no gtalk account
			bt_invite_gtalk.setVisibility(View.GONE);
			bt_invite_email.setVisibility(View.VISIBLE);
			bt_invite_sms.setVisibility(View.VISIBLE);
			bt_invite_sms.setText(invitationNonGVoiceTitle);
			return;
		}
		
		List<String> placeCallAbroadList = ConfigReader.getList("Application", "GoogleSupportCountry", 
				"FreeText", "Country");		
		List<String> sendMsgAbroadList = ConfigReader.getList("Application", "GoogleSupportCountry", 
				"FreeCall", "CanReceiveSMSCountry");
		
		String country = UIUtils.getSelfRegion();
		// Both tests must pass: the account level must be GTALK_AND_GVOICE_CALL_MSG and the user's
		// region must be in at least one config list. If the level matches but the region is in
		// neither list, the else branch runs and the button may show the plain SMS label or be
		// hidden.
		if (gtalkAccount.getUserLevel() == UserLevel.GTALK_AND_GVOICE_CALL_MSG &&
				(placeCallAbroadList.contains(country) || sendMsgAbroadList.contains(country))) {
			// the sms button invites via Google Voice
			bt_invite_sms.setText(invitationGVoiceTitle);
			bt_invite_sms.setVisibility(View.VISIBLE);
		} else {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Logger.log("updateInviteSmsButtonState(), sim card state = " + phoneMgr.getSimState() + ", imei = " + phoneMgr.getDeviceId());
			boolean doesPhoneSupportPlaceCall = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			Logger.log("updateInviteSmsButtonState(), does phone support place call: " + doesPhoneSupportPlaceCall);
			boolean placeCallViaGoogle = ConfigReader.getBoolean("Application", "Invitation", 
					"ViaGoogleVoice", "Enable");
			// In this branch the SMS button shows only if the config flag is on and the device has
			// telephony. Otherwise it becomes INVISIBLE, so it keeps its space. The Gtalk and
			// email buttons keep their layout defaults here.
			boolean shouldShowFreeTextInviteButton = placeCallViaGoogle && doesPhoneSupportPlaceCall;
			if (shouldShowFreeTextInviteButton) {
				bt_invite_sms.setVisibility(View.VISIBLE);
				bt_invite_sms.setText(invitationNonGVoiceTitle);
			} else {
				bt_invite_sms.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// Each branch matches the tapped view's id. An id that matches no branch logs nothing and
		// only reaches super.onClick.
		if (v.getId() == ResourceIds.ids.main_back){
			
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("From", "UI");
			AnalyticsTracker.logEvent("Invite_InviteMethod_Back_Clicked", param);
			finish();
		
		}else if (v.getId() == ResourceIds.ids.bt_invite_gtalk) {
			HashMap<String,String> param = new HashMap<String,String>();
			param.put("Method", "Gtalk");
			AnalyticsTracker.logEvent("Invite_InviteMethod_Clicked ", param);
			
			Intent inviteGtalkIntent = new Intent(this, InviteActivity.class);
			// The "invite_type" extra tells InviteActivity which kind of contact lookup to run:
			// Gtalk here, email and Gtalk for email, and phone number for SMS.
			inviteGtalkIntent.putExtra("invite_type", SearchType.BY_GTALK);
			startActivity(inviteGtalkIntent);
		} else if (v.getId() == ResourceIds.ids.bt_invite_email) {
			HashMap<String,String> param = new HashMap<String,String>();
			param.put("Method", "Email");
			AnalyticsTracker.logEvent("Invite_InviteMethod_Clicked ", param);
			
			Intent inviteEmailIntent = new Intent(this, InviteActivity.class);
			inviteEmailIntent.putExtra("invite_type", SearchType.BY_EMAIL_GTALK);
			startActivity(inviteEmailIntent);
		} else if (v.getId() == ResourceIds.ids.bt_invite_sms) {
			String invitationGVoice = ConfigReader.getString("Application", "Invitation", "ViaGoogleVoice", "InvitationButtonTitle", "GoogleVoice");
			HashMap<String,String> param = new HashMap<String,String>();
			// The label alone decides between FreeSMS and SMS in analytics. Both cases start the
			// same BY_NUMBER invite.
			if (bt_invite_sms.getText().toString().equals(invitationGVoice))
				param.put("Method", "FreeSMS");
			else
				param.put("Method", "SMS");
			AnalyticsTracker.logEvent("Invite_InviteMethod_Clicked ", param);
			
			Intent inviteSmsIntent = new Intent(this, InviteActivity.class);
			inviteSmsIntent.putExtra("invite_type", SearchType.BY_NUMBER);
			startActivity(inviteSmsIntent);
		}
		// The superclass handler runs after every tap, including the back tap that has already
		// called finish().
		super.onClick(v);
	};
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(ResourceIds.layouts.add_friend);
		initUi();
		updateInviteButtonState();
		
		Bundle extras = getIntent().getExtras();
		String fatherActivity = extras.getString("father_activity");
		HashMap<String, String> param = new HashMap<String, String>();
		
		// The simple class name in "father_activity" decides the "from" value. A missing or
		// unknown name falls through to "BigBoard".
		if(fatherActivity != null && MainActivity.class.getSimpleName().equals(fatherActivity)){
			param.put("from", "Main");
		}else if(fatherActivity != null && SettingActivity.class.getSimpleName().equals(fatherActivity)){
			param.put("from", "Settings");
		}else if(fatherActivity != null && ContactListFragment.class.getSimpleName().equals(fatherActivity)){
			param.put("from", "Contacts");
		}else{
			param.put("from", "BigBoard");
		}
		AnalyticsTracker.logEvent("Invite_InviteMethod_Viewed ", param);
	}
	
    @Override protected void onDestroy() {
        super.onDestroy();
    };

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Only the hardware back key is logged here; any further handling of the key is left to
    	// the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		HashMap<String,String> param = new HashMap<String,String>();
    		param.put("From", "Hardware");
    		AnalyticsTracker.logEvent("Invite_InviteMethod_Back_Clicked", param);
    	}
		
    	return super.onKeyUp(keyCode, event);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The stored intent is replaced only when the new one has extras, so getIntent() keeps the
		// earlier extras otherwise. onCreate does not run again for a new intent, so the viewed
		// event is not logged a second time.
		if (intent.getExtras()!=null) {
			setIntent(intent);
		}
	};
	
}
