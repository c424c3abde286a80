/*
 * Watches incoming SMS for the access code while the code entry screen is alive. Each message in
 * the broadcast's PDU array is decoded. When a body contains a fixed marker text, its first run of
 * digits goes into the code field and Continue is triggered as if tapped, so the code is submitted
 * without typing.
 */
package com.belrino.moplusapp.prov;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.tormerio.sync.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSBroadcastReceiver extends BroadcastReceiver {
	final DownVerificationActivity activity;

	public SMSBroadcastReceiver(DownVerificationActivity activity) {
      this.activity = activity;
    }
    @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Object[] pdus = (Object[]) bundle.get("pdus");
            // Each message in one broadcast is checked separately, so several matching messages
            // submit several times.
            for (Object pdu : pdus) {
                byte[] pdubyte = (byte[]) pdu;
                SmsMessage smsMessage = SmsMessage.createFromPdu(pdubyte);
                String message = smsMessage.getMessageBody();
                Logger.log("receive sys sms sender:" + smsMessage.getOriginatingAddress());
                Logger.log("receive sys sms message");

                if (message.contains("Mo+")) {
                    String pattern = "\\d+";
                    Pattern r = Pattern.compile(pattern);
                    Matcher m = r.matcher(message);
                    // Only the first run of digits is taken; for example, digits 4821 that appear
                    // before a later 10 give 4821.
                    if (m.find()) {
                        String verifycode = m.group();
                        Logger.log("receive belrino verifycode");

                        activity.et_accessCode.setText(verifycode);
                        // Calls the activity's view click handler directly with the Continue
                        // button, so the keyboard is hidden and the same submit path runs as for a
                        // tap.
                        activity.onClick(activity.bt_continue);

                    }

                }
            }
            if(Logger.isEnabled()&&"2500 (Mo+ access code ) Enter this code into Mo+ to complete the setup.".contains("@")){
                String pattern = ".*(?= \\(Mo\\+ access code \\))";
                String test = "2500 (Mo+ access code ) Enter this code into Mo+ to complete the setup.";
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(test);
                if(m.find()){
                    String result = m.group();
                    Logger.log("test receive belrino verifycode" + result);
                }
            }

        }
}
