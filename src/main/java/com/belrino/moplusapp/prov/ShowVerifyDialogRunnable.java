/*
 * Runnable that shows the verification dialog for a target address and code, which it passes in a
 * bundle under targetaddr and verifycode. Before it shows the dialog, it sends a
 * Login_UpVerify_Viewed analytics event and writes the same event to the log. UP_MMS picks dialog
 * 115, and every other authentication type picks 114.
 */
package com.belrino.moplusapp.prov;

import android.os.Bundle;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IProvMgr.AuthenticationType;

import java.util.HashMap;
import java.util.Map;

class ShowVerifyDialogRunnable implements Runnable{

	private final String targetAddr;
	private final String verifyCode;
	private final ProvBaseActivity activity;
	private final AuthenticationType authenticationType;
	
	ShowVerifyDialogRunnable(final ProvBaseActivity activity, final String targetAddr, 
			final String verifyCode, final AuthenticationType authenticationType){
		this.activity = activity;
		this.targetAddr = targetAddr;
		this.verifyCode = verifyCode;
		this.authenticationType = authenticationType;
	}
	
	@Override
	public void run() {
		Bundle b = new Bundle();
		b.putString("targetaddr", targetAddr);
		b.putString("verifycode", verifyCode);
		Map<String, String> map = new HashMap<String,String>();
		// From is Login when the engine has no lion account yet and Bind when it has one, the same
		// test SmsResultReceiver uses to choose between create and bind.
		map.put("From", HSEngineTiger.getInstance().getProvMgr().getLionAccount() == null ? "Login" : "Bind");
		// Example: UP_MMS sets Type to ManualMMS and shows dialog 115; UP_SMS sets Type to AutoSMS
		// and shows dialog 114.
		if(authenticationType == AuthenticationType.UP_MMS){
			map.put("Type", "ManualMMS");
			AnalyticsTracker.logEvent("Login_UpVerify_Viewed", map);
			Logger.log("Login_UpVerify_Viewed = "  + map.toString());
			activity.safeShowDialog(115, b);
		}else{
			map.put("Type", "AutoSMS");
			AnalyticsTracker.logEvent("Login_UpVerify_Viewed", map);
			Logger.log("Login_UpVerify_Viewed = "  + map.toString());
			activity.safeShowDialog(114, b);
		}
	}
	
}
