package com.belrino.tiger.sip;

import static org.junit.Assert.assertEquals;
import static com.belrino.tiger.Await.offMain;
import static com.belrino.tiger.Await.waitFor;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.replacement.ReplacementServer;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.ICallLogMgr;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IMessageMgr;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.message.MessageTextContent;
import com.belrino.tiger.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.services.impl.NgnSipService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The SIP jobs through PhoneMgr as the app calls it; the far end is the SIP engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.tormerio.app.activity.AppContext.class)
public class SipJobsTest {
    static final String ME = "+14155550100", PEER = "+14155550123";
    /**
     * A minimal SDP offer with one audio stream using payload 0 (PCMU at 8000 Hz), used both when
     * the far end answers and when it invites.
     */
    static final String OFFER = "v=0\r\nm=audio 9 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
    /**
     * A copy-on-write list, so the test thread can read it while status callbacks add to it.
     */
    final List<OnlineStatus> told = new CopyOnWriteArrayList<OnlineStatus>();
    /**
     * Only the new status is kept; the previous status and the reason are dropped.
     */
    final IPhoneMgr.IOnlineStatusObserver observer = (now, before, reason) -> told.add(now);
    HSEngineTiger engine;
    IPhoneMgr phoneMgr;
    NgnSipService sip;
    String peerUri;

    @Before
    public void signUp() throws Exception {
        ReplacementServer.start();
        HSConfigContainer config = new HSConfigContainer();
        config.setAppId(HSConfigContainer.AppId.BELRINO);
        config.setString(HSConfigContainer.HSConfigKey.PACAKGE_NAME, "com.belrino.monkey");
        config.setString(HSConfigContainer.HSConfigKey.URL_SIP_CSCF_PROXY_SERVER, UIConstant.getServerURL("CscfProxy"));
        config.setString(HSConfigContainer.HSConfigKey.URL_SIP_RELAY_PROXY_SERVER, UIConstant.getServerURL("RelayProxy"));
        engine = HSEngineTiger.getInstance(RuntimeEnvironment.getApplication(), config);
        phoneMgr = engine.getPhoneMgr();
        sip = (NgnSipService) NgnEngine.getInstance().getSipService();
        peerUri = Utils.getFormattedPublicId(2, PEER);
        // Signs up only when no account is signed in, then waits for it, so a test always starts
        // with a TEL sub-account.
        if (engine.getProvMgr().getLionAccount() == null) {
            engine.getProvMgr().create(HSLionAccount.SubAccountType.TEL, ME, true);
            waitFor(() -> engine.getProvMgr().getLionAccount() != null);
        }
        // Added before the ONLINE request, so the statuses this sign-in produces are recorded.
        phoneMgr.addStatusObserver(IPhoneMgr.PhoneType.SIP_PHONE, observer);
        phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, OnlineStatus.ONLINE);
        waitFor(() -> phoneMgr.getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE) == OnlineStatus.ONLINE);
    }

    HSLionAccount.ILionSubAccount sub() {
        // First TEL sub-account of the signed-in account; it throws if no account is signed in.
        return engine.getProvMgr().getLionAccount().getSubAccounts(HSLionAccount.SubAccountType.TEL).get(0);
    }



    @Test
    public void signInWithTheLionAccountTellsObservers() throws Exception {
        // Going offline first makes the following ONLINE request a fresh sign-in; the list is
        // cleared after OFFLINE is seen, so only that sign-in's statuses remain: CONNECTING, then
        // ONLINE.
        phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, OnlineStatus.OFFLINE);
        waitFor(() -> told.contains(OnlineStatus.OFFLINE));
        told.clear();
        phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, OnlineStatus.ONLINE);
        waitFor(() -> told.contains(OnlineStatus.ONLINE));
        assertEquals("[CONNECTING, ONLINE]", told.toString());
        assertEquals(sub().getSipId(), sip.getDefaultSipPreference().getIMPI());
        assertEquals(sub().getSipPwd(), sip.getDefaultSipPreference().getPassword());
    }

    @Test
    public void wrongPasswordRefusedWith403() throws Exception {
        // Takes the SIP id up to its first '.'; this needs a '.' in the id, since indexOf returns
        // -1 otherwise and substring throws.
        String account = sub().getSipId().substring(0, sub().getSipId().indexOf('.'));
        NgnSipService.addSubscriber(account, "not-" + sub().getSipPwd());
        phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, OnlineStatus.OFFLINE);
        waitFor(() -> told.contains(OnlineStatus.OFFLINE));
        told.clear();
        phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, OnlineStatus.ONLINE);
        waitFor(() -> told.contains(OnlineStatus.OFFLINE));
        // Only the first two statuses are compared; the refused sign-in goes CONNECTING, then
        // OFFLINE.
        assertEquals("[CONNECTING, OFFLINE]", told.subList(0, 2).toString());
        NgnSipService.addSubscriber(account, sub().getSipPwd());
    }

    @Test
    public void outgoingCallToANumberIsLogged() throws Exception {
        HSCall call = phoneMgr.dial(RouteType.SIP_TO_NUMBER, ME, PEER);
        assertEquals(HSCall.CallState.DIALING, call.getCallState());
        waitFor(() -> sip.getLastCall() != null && !sip.getLastCall().incoming);
        long id = sip.getLastCall().id;
        // Each remote step is followed by a wait for the matching call state: ring gives RINGING,
        // answer gives ACTIVE, and the end with status 200 gives IDLE with a remote hang-up cause.
        sip.remoteRing(id);
        waitFor(() -> call.getCallState() == HSCall.CallState.RINGING);
        sip.remoteAnswer(id, OFFER);
        waitFor(() -> call.getCallState() == HSCall.CallState.ACTIVE);
        sip.remoteEnd(id, 200, "Bye");
        waitFor(() -> call.getCallState() == HSCall.CallState.IDLE);
        assertEquals(HSCall.DISCONNECT_CAUSE_REMOTE_HANGUP, call.getDisconnectCause());
        // The log entry is found by the call's start time, as outgoing and with disconnectState 0;
        // it is polled because the log is written some time after the call ends.
        waitFor(() -> offMain(() -> engine.getCallLogMgr().getCallLogs()).stream().anyMatch(
                r -> r.rawData.startTime == call.getStartTime() && r.rawData.isOutgoing && r.rawData.disconnectState == 0));
    }

    /**
     * The far end invites this account's SIP name from the peer's URI; the app must show a ringing
     * active call whose remote name is the bare number, not the URI.
     */
    HSCall incoming() throws Exception {
        sip.remoteInvite(peerUri, sub().getSipName(), OFFER);
        waitFor(() -> phoneMgr.getActiveCall() != null);
        HSCall call = phoneMgr.getActiveCall();
        assertEquals(HSCall.CallState.RINGING, call.getCallState());
        assertEquals(PEER, call.getRemoteName());
        return call;
    }

    @Test
    public void incomingCallAccepted() throws Exception {
        HSCall call = incoming();
        call.accept();
        waitFor(() -> call.getCallState() == HSCall.CallState.ACTIVE);
        call.hangup();
        assertEquals(HSCall.DISCONNECT_CAUSE_LOCAL_HANGUP, call.getDisconnectCause());
    }

    @Test
    public void incomingCallRejected() throws Exception {
        HSCall call = incoming();
        long id = sip.getLastCall().id;
        call.reject();
        // reject ends the call at once: IDLE with a busy cause, with no waiting needed.
        assertEquals(HSCall.CallState.IDLE, call.getCallState());
        assertEquals(HSCall.DISCONNECT_CAUSE_INCOMING_REJECT_BUSY, call.getDisconnectCause());
        assertEquals(null, sip.getCallSession(id));
    }

    @Test
    public void textMessageSentAndOneReceived() throws Exception {
        final List<Object> seen = new CopyOnWriteArrayList<Object>();
        // One list collects both created messages and the status changes of sent ones, so the
        // waits can look for either.
        IMessageMgr.IMessageObserver messages = new IMessageMgr.IMessageObserver() {
            public boolean onMessageCreated(IMessage message) {
                seen.add(message);
                return false;
            }
            public void onMessageDeleted(IMessage message) {
            }
            public void onMessageStatusChanged(long id, boolean out, RouteType route, IMessage.MessageState state) {
                seen.add(state);
            }
            public void onMessageReadStateChanged(List<Long> list, int readState) {
            }
            public void onMessageMediaInfoUpdated(long id, IMessageContent content) {
            }
        };
        engine.getMessageMgr().addMessageObserver(messages);
        assertTrue(phoneMgr.sendMessage(RouteType.SIP_TO_SIP, ME, PEER, new MessageTextContent("hi")));
        waitFor(() -> seen.contains(IMessage.MessageState.SUCCESS));
        assertTrue(sip.sentMessages.get(sip.sentMessages.size() - 1).body.contains("\"text\":\"hi\""));

        // A JSON text message from the peer to this account's SIP name; it must appear as an
        // incoming message whose remote name is the peer's number.
        sip.remoteMessage(peerUri, sub().getSipName(), "application/json",
                "{\"type\":\"text\",\"fromMsgId\":\"u-1\",\"text\":\"hello\"}".getBytes());
        waitFor(() -> seen.stream().anyMatch(m -> m instanceof IMessage && !((IMessage) m).isOutgoing()
                && PEER.equals(((IMessage) m).getRemoteName())));
    }

    @Test
    public void messageResentAfterSignOutIsMarkedFailed() throws Exception {
        // A number of its own, so the first message returned for it is the one just sent.
        String peer = "+14155550124";
        assertTrue(phoneMgr.sendMessage(RouteType.SIP_TO_SIP, ME, peer, new MessageTextContent("resend me")));
        Callable<IMessage> stored = () -> offMain(() -> engine.getMessageMgr().getMessages(Collections.singletonList(peer), 1, -1).get(0));
        waitFor(() -> stored.call().getMessageState() == IMessage.MessageState.SUCCESS);
        // the chat still shows it when the account is signed out
        IMessage message = stored.call();
        engine.getProvMgr().signOut();
        waitFor(() -> engine.getProvMgr().getLionAccount() == null);
        // sent again, as the chat's try-again button does
        phoneMgr.sendMessage(message);
        // Sending again with no account signed in sets FAIL at once on the same message object the
        // chat holds.
        assertEquals(IMessage.MessageState.FAIL, message.getMessageState());
    }

    @Test
    public void missedCallRecordedReadAndDeleted() throws Exception {
        ICallLogMgr logs = engine.getCallLogMgr();
        // Matches the record by its fixed start time, missed type and peer, and only among unread
        // logs.
        Callable<Boolean> unread = () -> logs.getUnreadCallLogs().stream().anyMatch(r -> r.rawData.startTime == 1500000L
                && r.rawData.disconnectState == ICallLogMgr.CALL_END_TYPE_MISSED && PEER.equals(r.rawData.remotePartyName));
        offMain(() -> {
            logs.addMissedCallRecord(PEER, ME, 1500000L, RouteType.SIP_TO_SIP);
            return null;
        });
        // The record starts unread; after markRead it is no longer among the unread logs, and
        // after deleteMissedCallLogs it is gone from all logs.
        assertTrue(offMain(unread));
        offMain(() -> {
            logs.markRead();
            return null;
        });
        assertEquals(false, offMain(unread));
        offMain(() -> {
            logs.deleteMissedCallLogs();
            return null;
        });
        assertEquals(false, offMain(() -> logs.getCallLogs().stream().anyMatch(r -> r.rawData.startTime == 1500000L)));
    }
}
