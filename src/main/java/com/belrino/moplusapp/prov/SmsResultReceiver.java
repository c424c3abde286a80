/*
 * Broadcast receiver that handles the send result of a verification SMS for the owning activity.
 * On RESULT_OK it logs an analytics event and adds the activity as a provMgr listener. It then
 * creates an account, or binds to the existing lion account, with the formatted phone number and
 * message, and writes -2 to key_poll_times. On any of the four listed send errors it dismisses the
 * progress dialog and re-enables the back key. Whatever the result code, it then unregisters
 * itself and clears the activity's smsBroadcastReceiver field.
 */
package com.belrino.moplusapp.prov;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IProvMgr.AuthenticationType;

import java.util.HashMap;
import java.util.Map;

class SmsResultReceiver extends BroadcastReceiver{
	
	/**
	 * The text handed to create or bind as the final argument once the SMS is reported sent.
	 */
	private final String message;
	private final ProvBaseActivity activity;
	
	SmsResultReceiver(final ProvBaseActivity activity, String message){
		this.activity = activity;
		this.message = message;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	Logger.log("SMS Service", "RECEIVE CALLED");
        switch (this.getResultCode())
        {
            case Activity.RESULT_OK:
            	Logger.log("SMS Service ","SMS SENT");
				Map<String, String> map = new HashMap<String,String>();
				map.put("From", HSEngineTiger.getInstance().getProvMgr().getLionAccount() == null ? "Login" : "Bind");
				map.put("MsgType", "AutoSMS");
				AnalyticsTracker.logEvent("Login_UpVerify_MessageSend", map);
				Logger.log("Login_UpVerify_MessageSend = "  + map.toString());
				activity.provMgr.addListener(activity);
				// Example: with no lion account, create gets TEL, formattedNumber, UP_SMS and
				// message; with one, bind gets the same four arguments.
				if(activity.provMgr.getLionAccount() == null){
					activity.provMgr.create(SubAccountType.TEL, activity.formattedNumber, AuthenticationType.UP_SMS, message);
				}else{
					activity.provMgr.bind(SubAccountType.TEL, activity.formattedNumber, AuthenticationType.UP_SMS, message);
				}
				SharedPreferences poll_prefs = activity.getSharedPreferences("poll_pref", Context.MODE_PRIVATE);
				poll_prefs.edit().putInt("key_poll_times", -2).commit();
                break;
            // The error cases only restore the UI and log; none of them calls create or bind.
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            	activity.dismissProgress();
            	activity.enableBackKey();
            	Logger.log("SMS Service ","GENERIC FAILURE");
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
            	activity.dismissProgress();
            	activity.enableBackKey();
            	Logger.log("SMSService ","Null PDU");
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            	activity.dismissProgress();
            	activity.enableBackKey();
            	Logger.log("SMSService ", "Radio Off");
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
            	activity.dismissProgress();
            	activity.enableBackKey();
            	Logger.log("SMSService ", "NO SERVICE");
            	break;
        }
        // A result code that matches no case also reaches this line, so the receiver is removed
        // after its first broadcast.
        activity.unregisterReceiver(this);
        activity.smsBroadcastReceiver=null;
    }
};
