/*
 * Handles a dial intent from the system dialer. With no GTalk or Lion account, it sends the user
 * to WelcomeActivity. With data, it places the call through MediaOptionHandler. Without data, it
 * opens MainActivity. Every path finishes this activity, so it never stays on screen.
 */
package com.belrino.moplusapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.utils.MediaOptionHandler;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IProvMgr;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PreparedCallActivity extends Activity {
    private MediaOptionHandler optionHandler;

    /**
     * Takes the text after the first colon, e.g. "tel:+123%2045" gives "+123%2045". An empty
     * number places no call but still finishes.
     */
    private void startCallActivity (String dataStr) {
         // limit -1 keeps the empty number of a bare "tel:"
         String number = dataStr.split(":", -1)[1];
        if (!TextUtils.isEmpty(number)) {
            try {
                // URLDecoder turns '+' into a space, so '+' is escaped first. "+123%2045" becomes
                // "%2B123%2045" and then decodes to "+123 45". If decoding fails, the undecoded
                // number is dialled.
                number = URLDecoder.decode(number.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Logger.debug("belrino", "dataStr=" + dataStr + "--number=" + number);
            optionHandler.makeCall(number,null);
        }
        finish();
    }
    private void startMainActivity(){
        Intent intent = new Intent( this, MainActivity.class);
        intent.putExtra("AppFrom", "AndroidDial");
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity( intent );
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optionHandler = new MediaOptionHandler(this , "SysDialer");
        IProvMgr provMgr = com.belrino.tiger.api.HSEngineTiger.getInstance().getProvMgr();
        if (provMgr.getGTalkAccount() == null && provMgr.getLionAccount() == null) {
            Intent intent = new Intent(PreparedCallActivity.this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            String dataStr = getIntent().getDataString();
            if (dataStr != null) {
                startCallActivity (dataStr);
            } else {
               startMainActivity();
            }
        }
    }
    

    @Override
    protected void onStop() {
        super.onStop();
        // Passes the stop event to the handler built in onCreate.
        optionHandler.onStop();
    }
}
