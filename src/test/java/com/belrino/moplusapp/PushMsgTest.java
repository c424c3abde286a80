package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.belrino.moplusapp.call.CallActivity;
import com.belrino.moplusapp.calllog.CallLogActivity;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.replacement.AccountService;
import com.tormerio.apps.framework.sub.APPPushReceiver;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.SignedRequest;
import com.tormerio.commons.notification.EventCenter;
import com.tormerio.sync.EventData;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.doubango.ngn.services.impl.NgnSipService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each kind of push message does its work: the credit one comes as the GCM broadcast (the registration result too),
 * the others as the push receiver posts them (MSG_RECEIVED with its content).
 */
@RunWith(RobolectricTestRunner.class)
public class PushMsgTest {
    static final String NUMBER = "+14155550192";

    @BeforeClass
    public static void server() throws Exception {
        StartApp.server();
    }

    HSLionAccount account;

    @Before
    public void signUp() throws Exception {
        account = StartApp.signUp(NUMBER);
    }

    @After
    public void restart() throws Exception {
        StartApp.restart();
    }

    /** Google's push service is the host: it sends the GCM broadcast, and the system starts the service it names. */
    static void gcm(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        app.sendOrderedBroadcast(intent.addCategory(app.getPackageName()), null);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(APPPushReceiver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** What the push receiver sends for a message. */
    static void push(String content) {
        EventData info = new EventData();
        info.put("content", content);
        EventCenter.sendEvent("hs.app.push.MSG_RECEIVED", info);
    }

    /** Waits until a shown notification's text holds the given text. */
    static boolean notified(final String text) throws Exception {
        return StartApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    if (String.valueOf(n.tickerText).contains(text) || String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        }) != null;
    }

    static boolean sipOnline() throws Exception {
        return StartApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HSEngineTiger.getInstance().getPhoneMgr().getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE) == IPhoneMgr.OnlineStatus.ONLINE;
            }
        }) != null;
    }

    @Test
    public void credit() throws Exception {
        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("act", "asset-credits").putExtra("aps", "{\"alert\":{\"loc-args\":[5]}}"));
        assertTrue(notified("You earned 5 credits"));
    }

    @Test
    public void pushToken() throws Exception {
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91bToken"));
        // The sign-in posted the placeholder token; the new one follows in an update.
        assertTrue(StartApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "APA91bToken".equals(AccountService.deviceToken(NUMBER));
            }
        }) != null);
    }

    @Test
    public void friends() throws Exception {
        // The app is in the background, where new-friend notices are shown.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.belrino.moplusapp", 0, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        push("{\"act\":\"contacts-nfs\",\"aps\":{\"alert\":\"Ann joined\"}}");
        assertTrue(notified("Ann joined"));
    }

    @Test
    public void accountKickOff() throws Exception {
        // The same number signs up on another device, which ends this device's session.
        new SignedRequest(ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl") + "/account/v1/signup", HttpMethod.POST,
                new JSONObject().put("tp_info", new JSONObject().put("acnt_typ", "phone").put("client_verified", 1).put("sid", NUMBER))).execute();
        push("{\"act\":\"ac-kickout\"}");
        assertTrue(StartApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HSEngineTiger.getInstance().getProvMgr().getLionAccount() == null;
            }
        }) != null);
    }

    @Test
    public void incomingMessage() throws Exception {
        // The phone is offline and the SIP home network doesn't know this account, so the phone stays offline and the push is shown.
        String sipId = account.getSubAccounts(HSLionAccount.SubAccountType.TEL).get(0).getSipId();
        NgnSipService.removeSubscriber(sipId.substring(0, sipId.indexOf('.')));
        HSEngineTiger.getInstance().getPhoneMgr().changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, IPhoneMgr.OnlineStatus.OFFLINE);
        // the change runs on the SIP thread: the push comes once the phone has left ONLINE
        assertTrue(StartApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HSEngineTiger.getInstance().getPhoneMgr().getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE) != IPhoneMgr.OnlineStatus.ONLINE;
            }
        }) != null);
        push("{\"Action\":\"IncomingMessage\",\"fr\":\"+14155550177\",\"aps\":{\"alert\":{\"loc-args\":[\"+14155550177\",\"hi\"]}}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(notified("+14155550177: hi"));
    }

    @Test
    public void missedCall() throws Exception {
        push("{\"Action\":\"MissedCall\",\"fr\":\"+14155550166\",\"to\":\"" + NUMBER + "\",\"ts\":\"1500\"}");
        assertEquals("+14155550166", StartApp.waitFor(new Callable<String>() {
            public String call() {
                return HSEngineTiger.getInstance().getCallLogMgr().getCallLogs().isEmpty() ? null
                        : HSEngineTiger.getInstance().getCallLogMgr().getCallLogs().get(0).rawData.remotePartyName;
            }
        }));
        // the call log shows it; its dial button calls back
        CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        ListView list = log.findViewById(R.id.lv_calllog_list);
        assertTrue(StartApp.waitFor(() -> list.getChildCount() == 1));
        FavoritesTest.tap(list.getChildAt(0).findViewById(R.id.calllog_item_dial));
        Intent call = shadowOf(log).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("+14155550166", call.getStringExtra("remote_number"));
    }

    @Test
    public void incomingCall() throws Exception {
        // The user went offline; the call's push brings the phone online.
        HSEngineTiger.getInstance().getPhoneMgr().changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, IPhoneMgr.OnlineStatus.OFFLINE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        push("{\"Action\":\"IncomingCall\"}");
        assertTrue(sipOnline());
    }
}
