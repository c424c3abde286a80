/*
 * Schedules two repeating wake-up alarms while the SIP registration is online: a keep-alive every
 * five minutes and a re-registration every thirty. The alarms fire PendingIntents at LionService
 * carrying the actions from SipConstant, and the OFFLINE status cancels both. sendPing and
 * reRegister post their work to the phone's work thread and act only when registration is
 * CONNECTED.
 */
package com.belrino.tiger.sip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IPhoneMgr.IOnlineStatusObserver;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.prov.LionService;

import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnSipSession.ConnectionState;

public class SipHeartBeat {

    /**
     * 5 × 60 × 1000 = 300,000 ms; the re-register interval below is 1,800,000 ms.
     */
    private static final long INTERVAL_KEEP_ALIVE = 1000 * 60 * 5;
    private static final long INTERVAL_REREGISTER = 1000 * 60 * 30;

    AlarmManager alarmMgr;
    PendingIntent heartBeatPendingIntent;
    PendingIntent reRegisterPendingIntent;
    private SipPhone sipPhone;

    INgnSipService sipService;

    public SipHeartBeat(SipPhone sipPhone, SipRegister register) {
        this.sipPhone = sipPhone;
        sipService = sipPhone.getNgnEngine().getSipService();

        register.addStatusLinstener(onlineStatusObserver);

        alarmMgr = (AlarmManager) sipPhone.getContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(sipPhone.getContext(), LionService.class);
        intent.setAction(SipConstant.ACTION_SIP_HEART_BEAT);
        // Both PendingIntents use request code 0, but their differing actions keep them distinct,
        // so each can be cancelled on its own.
        heartBeatPendingIntent = PendingIntent.getService(sipPhone.getContext(), 0, intent, 0);
        Intent reRegisterIntent = new Intent(sipPhone.getContext(), LionService.class);
        reRegisterIntent.setAction(SipConstant.ACTION_SIP_REREGISTER);
        reRegisterPendingIntent = PendingIntent.getService(sipPhone.getContext(), 0, reRegisterIntent, 0);
    }

    private IOnlineStatusObserver onlineStatusObserver = new IOnlineStatusObserver() {

        @Override
        public void onStatusChanged(final OnlineStatus onlineStatus, OnlineStatus lastStatus, int flag) {
            // Only OFFLINE and ONLINE are handled; any other status leaves existing alarms as they
            // are.
            switch (onlineStatus) {
                case OFFLINE:
                    alarmMgr.cancel(heartBeatPendingIntent);
                    alarmMgr.cancel(reRegisterPendingIntent);
                    break;
                case ONLINE:
                    // first alarm moved up by a random part of a second
                    long period1 = INTERVAL_KEEP_ALIVE - (long) (Math.random() * 1000);
                    // Math.random()*1000 truncates to 0..999, so the first keep-alive fires
                    // 299,001 to 300,000 ms from now; later ones repeat at the full interval,
                    // inexactly.
                    long time1 = SystemClock.elapsedRealtime() + period1;
                    // Cancelling first drops any schedule left from an earlier ONLINE event before
                    // the new one is set.
                    alarmMgr.cancel(heartBeatPendingIntent);
                    // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device when
                    // due.
                    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, time1, INTERVAL_KEEP_ALIVE, heartBeatPendingIntent);

                    long period2 = INTERVAL_REREGISTER - (long) (Math.random() * 1000);
                    long time2 = SystemClock.elapsedRealtime() + period2;
                    alarmMgr.cancel(reRegisterPendingIntent);
                    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, time2, INTERVAL_REREGISTER, reRegisterPendingIntent);
                    break;
            }
        }
    };

    public void reRegister() {
        Logger.debug("reRegister()");
        sipPhone.getWorkThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // If registration is not CONNECTED, the request is only logged as a warning and
                // not retried here.
                if (ConnectionState.CONNECTED == sipService.getRegistrationState()) {
                    sipService.reRegister();
                    Logger.debug("reRegister(), done");
                } else {
                    Logger.warn("reRegister(), sipStatus = " + sipService.getRegistrationState());

                }
            }
        });
    }

    public void sendPing() {
        Logger.debug("sendPing()");
        sipPhone.getWorkThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (ConnectionState.CONNECTED == sipService.getRegistrationState()) {
                    // Sends a SIP OPTIONS request and logs the id the service returns.
                    Logger.debug("sendPing(), option id = " + sipService.sendOptions());
                } else {
                    Logger.warn("sendPing(), sipStatus = " + sipService.getRegistrationState());
                }
            }
        });
    }

}
