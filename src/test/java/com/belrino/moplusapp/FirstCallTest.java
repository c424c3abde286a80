package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.belrino.moplusapp.call.CallActivity;
import com.belrino.moplusapp.call.FirstCallActivity;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IPhoneMgr;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.impl.NgnSipService;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The test call offered after sign-up: made from its page, it ends on the credit page; a call on hold for a cellular call resumes after it; the call screen shows how long the call has been connected. */
@RunWith(RobolectricTestRunner.class)
public class FirstCallTest {

    @BeforeClass
    public static void server() throws Exception {
        StartApp.server();
    }

    @After
    public void restart() throws Exception {
        StartApp.restart();
    }

    @Test
    public void testCallEndsOnTheCreditPage() throws Exception {
        StartApp.signUp("+14155550193");
        // the phone signs in to the SIP home network, which knows the account from its sign-up
        HSEngineTiger.getInstance().getPhoneMgr().changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, IPhoneMgr.OnlineStatus.ONLINE);
        // as the sign-up screens start it (UIUtils.startOrPassFirstCallUI)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstCallActivity.class)
                .putExtra("previous_function", UIConstant.PreviousFunction.PROVISION);
        FirstCallActivity page = Robolectric.buildActivity(FirstCallActivity.class, intent).setup().get();
        assertNotNull(StartApp.waitFor(() -> page.findViewById(R.id.ll_call_btn).isEnabled()));
        page.findViewById(R.id.ll_call_btn).performClick();
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // the test number answers, then hangs up
        NgnSipService sip = (NgnSipService) NgnEngine.getInstance().getSipService();
        long id = StartApp.waitFor(() -> sip.getLastCall()).id;
        sip.remoteAnswer(id, "v=0\r\nm=audio 9 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n");
        HSCall call = HSEngineTiger.getInstance().getPhoneMgr().getActiveCall();
        assertNotNull(StartApp.waitFor(() -> call.getCallState() == HSCall.CallState.ACTIVE));
        sip.remoteEnd(id, 200, "Bye");
        assertEquals(EarnCreditActivity.class.getName(), StartApp.waitFor(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            return next == null ? null : next.getComponent().getClassName();
        }));
    }

    @Test
    public void callTakenOffHoldAfterACellularCall() throws Exception {
        HSCall call = activeCall("+14155550194");
        Robolectric.buildActivity(CallActivity.class).setup();
        // a cellular call rings, is answered, then ends
        ShadowTelephonyManager cellular = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        cellular.setCallState(TelephonyManager.CALL_STATE_RINGING, "+16502530001");
        cellular.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        cellular.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(HSCall.CallState.ACTIVE, call.getCallState());
    }

    @Test
    public void callScreenOpenedDuringACallShowsTheTimeSinceItConnected() throws Exception {
        HSCall call = activeCall("+14155550196");
        // the call screen opens (or comes back) two seconds into the call
        Thread.sleep(2000);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        String shown = ((TextView) screen.findViewById(R.id.tv_call_time)).getText().toString();
        assertTrue(shown, shown.compareTo(DateUtils.formatElapsedTime(2)) >= 0);
    }

    /** Signs up with the number, brings SIP online and dials out; the far end answers. */
    static HSCall activeCall(String number) throws Exception {
        StartApp.signUp(number);
        IPhoneMgr phoneMgr = HSEngineTiger.getInstance().getPhoneMgr();
        phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, IPhoneMgr.OnlineStatus.ONLINE);
        assertNotNull(StartApp.waitFor(() -> phoneMgr.getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE) == IPhoneMgr.OnlineStatus.ONLINE));
        HSCall call = phoneMgr.dial(IPhoneMgr.RouteType.SIP_TO_NUMBER, number, "+16502530000");
        NgnSipService sip = (NgnSipService) NgnEngine.getInstance().getSipService();
        sip.remoteAnswer(StartApp.waitFor(() -> sip.getLastCall()).id, "v=0\r\nm=audio 9 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n");
        assertNotNull(StartApp.waitFor(() -> call.getCallState() == HSCall.CallState.ACTIVE));
        return call;
    }
}
