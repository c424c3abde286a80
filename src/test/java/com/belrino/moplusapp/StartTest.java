package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app, booted from the manifest, starts to the welcome screen with no account and to the dashboard with one. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        StartApp.server();
    }

    @After
    public void restart() throws Exception {
        StartApp.restart();
    }

    @Test
    public void noAccountStartsToWelcome() throws Exception {
        assertEquals(WelcomeActivity.class, StartApp.launch().getClass());
    }

    @Test
    public void accountStartsToDashboard() throws Exception {
        StartApp.signUp("+14155550191");
        assertEquals(MainActivity.class, StartApp.launch().getClass());
    }

    /** The phone's SIM holds this number, as WelcomeActivity reads it. */
    static void sim(String number) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimCountryIso("us");
        shadowOf(tm).setLine1Number(number);
    }

    @Test
    public void welcomeSignUpGoesOnlineOverSip() throws Exception {
        sim("+14155550193");
        android.app.Activity welcome = StartApp.launch();
        IPhoneMgr phoneMgr = HSEngineTiger.getInstance().getPhoneMgr();
        List<OnlineStatus> told = new CopyOnWriteArrayList<OnlineStatus>();
        IPhoneMgr.IOnlineStatusObserver observer = (now, before, reason) -> told.add(now);
        phoneMgr.addStatusObserver(IPhoneMgr.PhoneType.SIP_PHONE, observer);
        welcome.findViewById(R.id.bt_welcome_continue).performClick();
        assertNotNull(StartApp.waitFor(() -> phoneMgr.getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE) == OnlineStatus.ONLINE));
        // the home network took the account's first registration: no refusal, so no refresh and log-in again
        assertFalse(told.toString(), told.contains(OnlineStatus.OFFLINE));
    }
}
