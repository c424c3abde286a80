/*
 * A started service that forwards two intent actions to the SIP registration of the SIP phone: a
 * heartbeat action sends a ping, and a reregister action triggers re-registration. It does not
 * support binding. Returning START_STICKY asks Android to restart it after it is killed.
 */
package com.belrino.tiger.prov;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.phone.PhoneMgr;
import com.belrino.tiger.sip.SipPhone;

public class LionService extends Service {
    private static final String TAG = "LionService";

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "onBind()");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand()");

        // Android restarts a sticky service with a null intent, so that case only logs.
        if (intent != null) {
            Logger.debug(TAG, "onStartCommand(), intent action = " + intent.getAction());

            if ("action_sip_heart_beat".equals(intent.getAction())) {
                // If no SIP phone is registered with PhoneMgr, the action is dropped.
                SipPhone sipPhone = (SipPhone) PhoneMgr.getInstance().getPhone(PhoneType.SIP_PHONE);

                if (sipPhone != null) {
                    sipPhone.getSipRegister().sendPing();
                }
            } else if ("action_sip_reregister".equals(intent.getAction())) {
                SipPhone sipPhone = (SipPhone) PhoneMgr.getInstance().getPhone(PhoneType.SIP_PHONE);

                if (sipPhone != null) {
                    sipPhone.getSipRegister().reRegister();
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }
}
