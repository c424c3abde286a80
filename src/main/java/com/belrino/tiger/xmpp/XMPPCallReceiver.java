/*
 * Listens for incoming call-initiate IQ set packets on the XMPP connection. It acknowledges each
 * one at once with an empty result IQ, then on the handler's thread builds an XMPPCall and either
 * starts or rejects it. The listener is attached to the current connection if one is connected,
 * and the connectionCreated callback attaches it to each new connection. destroy stops new
 * attachments and detaches the listener from the current connection.
 */
package com.belrino.tiger.xmpp;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.phone.PhoneMgr;

import org.b.b.c.u;
import org.b.b.c.v;
import org.b.b.c.y;
import org.b.a.a.a_2;
import org.b.a.a.b;
import org.b.a.a.c;
import org.b.a.b.d;
import org.b.a.b.j;
import org.b.a.c_2;
import org.b.a.h;
import org.b.a.m;
import org.jivesoftware.smack.packet.IQ;

public class XMPPCallReceiver {
    XMPPPhone phone;
    /**
     * volatile so that a destroy() call is seen by the connectionCreated callback on whatever
     * thread runs it.
     */
    volatile boolean destroyed;

    public XMPPCallReceiver(XMPPPhone phone) {
        this.phone = phone;
        c_2.a(new h() {
            @Override
            public void connectionCreated(c_2 connection) {
                if (destroyed) {
                    return;
                }
                Logger.info("XMPPCallReceiver(), connectionCreated(), connection = " + connection);
                connection.a(googleSessionListener, new a_2(
                        new b(IQ.Type.SET), new IncomingCallFilter(XMPPCallReceiver.this)));
            }
        });
        
        if (XMPPRegister.getInstance().isConnected()) {
            XMPPRegister.getInstance().getConnection().a(googleSessionListener, new a_2(
                    new b(IQ.Type.SET), new IncomingCallFilter(XMPPCallReceiver.this)));
        }
    }

    /**
     * Bound to the Looper of the constructing thread, so the receiver must be built on a thread
     * that has one. onIncomingCall runs on that thread.
     */
    Handler handler = new Handler();

    m googleSessionListener = new m() {
        @Override
        public void processPacket(j p) {
            Logger.info("processPacket(), packet = " + p);
            // The cast relies on IncomingCallFilter admitting only u packets.
            final u voicePacket = (u) p;
            // The acknowledgement reuses the packet ID and swaps from and to, and it is sent
            // before call setup. Setup itself is posted to the handler.
            d ack = new d() {
                @Override
                public String getChildElementXML() {
                    return null;
                }
            };
            ack.setType(IQ.Type.RESULT);
            ack.setPacketID(voicePacket.getPacketID());
            ack.setFrom(phone.getRegister().getConnection().d());
            ack.setTo(voicePacket.getFrom());
            phone.getRegister().getConnection().a(ack);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    onIncomingCall(voicePacket);
                }
            });
        }
    };

    final void onIncomingCall(u p) {
        if (p == null) {
            return;
        }

        RouteType routeType;
        // The voice domain must appear after at least one character of the sender address to count
        // as a call from a phone number.
        if (p.getFrom().indexOf("@voice.google.com") > 0) {
            routeType = RouteType.XMPP_TO_NUMBER;
        } else {
            routeType = RouteType.XMPP_TO_XMPP;
        }
        Logger.info("onIncomingCall(), packet = " + p + ", from = " + p.getFrom() + ", route type = " + routeType);

        // A packet arriving while disconnected is dropped here, after its acknowledgement has
        // already gone out.
        if (!phone.getRegister().isConnected()) {
            Logger.info("onIncomingCall(), xmpp connection is not connected, ignore");
            return;
        }

        final XMPPCall incomingCall = new XMPPCall(phone, phone.getRegister().getConnection(),
                p.getFrom(), phone.getRegister().getConnection().d(), routeType, false);
        incomingCall.setCallId(p.b());

        y content = (y) p.getExtension(y.b, y.a);
        incomingCall.setMediaVersion(content.d());
        incomingCall.setRemotePayloads(content.c());

        incomingCall.register(phone.getCallRecorder());
        Logger.info("processPacket(), after create incoming call and set parameters");
        TelephonyManager telManager = (TelephonyManager) phone.getContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        HSCall currentCall = PhoneMgr.getInstance().getActiveCall();
        Logger.info("processPacket(), currentCall = " + currentCall);
        // Short-circuiting means phone.setCall is tried only when the phone is idle and no other
        // call is alive. onCallCreated is reported whether the call was started or rejected.
        if (telManager.getCallState() != TelephonyManager.CALL_STATE_IDLE
                || (currentCall != null && currentCall.getCallState().isAlive())
                || !phone.setCall(incomingCall)) {
            incomingCall.reject(11);
        } else {
            incomingCall.start();
        }
        PhoneMgr.getInstance().onCallCreated(incomingCall);
    }

    /**
     * The flag is set first so that connections created afterwards are not given the listener.
     */
    public void destroy() {
        destroyed = true;
        if (phone.getRegister().isConnected()) {
            phone.getRegister().getConnection().a(googleSessionListener);
        }
    }

    /**
     * Accepts only u packets whose a() equals v.INITIATE.
     */
    static class IncomingCallFilter implements c {
        IncomingCallFilter(XMPPCallReceiver r) {
            this.receiver = r;
        }

        final XMPPCallReceiver receiver;

        @Override
        public boolean accept(j p) {
            return p instanceof u
                    && (v.INITIATE == (((u) p).a()));
        }
    }
}
