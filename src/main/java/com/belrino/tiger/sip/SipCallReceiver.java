/*
 * Listens on the doubango SIP service for incoming INVITE events and turns each valid one into a
 * SipCall that is either started or rejected. onSipEvent filters events and posts incoming invites
 * to the Handler's thread, where onIncomingCall screens the caller and the current call state. The
 * listener is registered in the constructor and must be removed with destroy.
 */
package com.belrino.tiger.sip;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.phone.PhoneMgr;
import com.belrino.tiger.utils.Utils;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.INgnSipService.ISipEventListener;

public class SipCallReceiver implements ISipEventListener {


    private SipPhone phone;
    /**
     * Created on the constructing thread, which therefore needs a Looper; onIncomingCall always
     * runs on that thread.
     */
    private Handler handler = new Handler();

    public SipCallReceiver(SipPhone phone) {
        this.phone = phone;
        phone.getNgnEngine().getSipService().addListener(SipCallReceiver.this);
    }


    final void onIncomingCall(NgnInviteEventArgs args) {

        // Invites addressed to an invalid account name, or whose caller and callee names match,
        // are declined with 603 before any SipCall is built.
        if (!Utils.isSipAccountNameValid(args.to)) {
            phone.getNgnEngine().getSipService().rejectCall(args.sessionId, 603, "Decline");
        } else {
            final String toNumber = Utils.getNameByPublicId(args.to);
            final String fromNumber = Utils.getNameByPublicId(args.from);
            if (toNumber.equals(fromNumber)) {
                phone.getNgnEngine().getSipService().rejectCall(args.sessionId, 603, "Decline");
            } else {
                Logger.debug("onIncomingCall(), from = " + fromNumber + ", to = " + toNumber);
                SipCall call = new SipCall(phone, fromNumber, toNumber, RouteType.SIP_TO_SIP, false);
                call.setCallId(args.sessionId);
                call.setRemoteSdp(args.sdp);
                call.register(phone.getCallRecorder());
                TelephonyManager tm = (TelephonyManager) phone.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                HSCall activeCall = PhoneMgr.getInstance().getActiveCall();
                // busy on a GSM call or another live call: decline
                if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE || (!(activeCall == null || !activeCall.getCallState().isAlive())) || !phone.setCall(call)) {
                    call.reject(603, 11);
                } else {
                    call.start();
                }
                // Reached for both rejected and started calls, so PhoneMgr is told of every
                // SipCall created here.
                PhoneMgr.getInstance().onCallCreated(call);
            }
        }
    }

    public void destroy() {
        phone.getNgnEngine().getSipService().removeListener(this);
    }

    @Override
    public void onSipEvent(String action, NgnEventArgs args) {
        if (!NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
            Logger.debug("onSipEvent(), event type is not ACTION_INVITE_EVENT");
            return;
        }
        if (args == null) {
            Logger.debug("onSipEvent(), event args is null");
            return;

        }
        if (!(args instanceof NgnInviteEventArgs)) {
            Logger.debug("onSipEvent(), event args is not NgnInviteEventArgs");
            return;
        }

        final NgnInviteEventArgs inviteArgs = (NgnInviteEventArgs) args;
        INgnSipService sipService = phone.getNgnEngine().getSipService();
        // Invites whose session id the SIP service no longer knows are dropped with only a log
        // entry.
        if (sipService.getCallSession(inviteArgs.sessionId) == null) {
            Logger.debug("onSipEvent(), svSesion is null");
        } else {
            Logger.debug("onSipEvent(), invite event type = " + inviteArgs.eventType);
            if (NgnInviteEventTypes.INCOMING == inviteArgs.eventType) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onIncomingCall(inviteArgs);
                    }
                });
            }
        }
    }

}
