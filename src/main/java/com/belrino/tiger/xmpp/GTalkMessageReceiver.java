/*
 * Turns incoming chat and normal message packets into stored incoming text messages. The
 * constructor attaches messageListener to the current connection if the register reports it
 * connected. It also attaches the listener to each later connection given to the connectionCreated
 * callback, as long as that connection is an ad and destroy has not run. Each accepted packet
 * becomes a MessageBase, which is inserted through MessageMgr and recorded.
 */
package com.belrino.tiger.xmpp;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.message.MessageBase;
import com.belrino.tiger.message.MessageFlurryRecorder;
import com.belrino.tiger.message.MessageMgr;
import com.belrino.tiger.message.MessageTextContent;

import org.b.a.ad;
import org.b.a.b.f;
import org.b.a.b.j;
import org.b.a.c_2;
import org.b.a.h;
import org.b.a.m;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;

public class GTalkMessageReceiver {
    XMPPPhone phone;
    /**
     * volatile so that a destroy called on one thread is seen by the connectionCreated callback on
     * another; once the flag is set, no later connection gets the listener.
     */
    private volatile boolean destroyed;

    /**
     * Stores each non-empty message of type Message.Type.normal or Message.Type.chat as an incoming text message; other
     * types are logged and dropped.
     */
    m messageListener = new m() {

        @Override
        public void processPacket(j org_packet) {
            Logger.log("processPacket()");
            if (null == org_packet) {
                Logger.log("processPacket(), packet is null");
                return;
            }

            f packet = (f) org_packet;
            String body = packet.c();
            // A missing or empty body drops the packet before its type is checked, so such packets
            // are not logged as the wrong type.
            if (null == body || body.length() == 0) {
                Logger.log("processPacket(), body is null or length is 0");
                return;
            }

            Logger.log("processPacket(), message = " + packet.c());
            if (Message.Type.normal == packet.a() || Message.Type.chat == packet.a()) {
                String content = packet.c();
                String from = packet.getFrom().split("\\/")[0];
                String to = phone.getRegister().getConnection().d().split("\\/")[0];

                Logger.log("processPacket(), from:" + from + ", to:" + to);
                MessageBase msg = new MessageBase(IPhoneMgr.PhoneType.XMPP_PHONE, IPhoneMgr.RouteType.XMPP_TO_XMPP, from, to,
                        new MessageTextContent(content), false, IMessage.MessageState.SUCCESS, 0);

                // 时间设定为离线消息的产生时间，即所谓的发送时间，而不是服务器收到的时间
                if (Message.Type.normal == packet.a()) {
                    // Chat messages, and normal messages without a jabber:x:delay extension, keep
                    // the create time that MessageBase started with.
                    DelayInformation delayInfo = (DelayInformation) packet.getExtension("jabber:x:delay");
                    if (delayInfo != null) {
                        msg.setCreateTime(delayInfo.getStamp().getTime());
                    }
                }

                MessageMgr.getInstance().insertMessage(msg);
                MessageFlurryRecorder.recordMessageReceivedFlurry("Gtalk", msg.getContent().getContentType().toString());
            } else {
                Logger.log("processPacket(), message type is not normal or chat");
            }
        }

    };

    public GTalkMessageReceiver(XMPPPhone p) {
        phone = p;

        c_2.a(new h() {

            @Override
            public void connectionCreated(c_2 connection) {
                if (!destroyed && connection instanceof ad) {
                    connection.a(messageListener, new org.b.a.a.e(f.class));
                }
            }
        });

        // The callback covers later connections; this covers a connection that is already up when
        // the receiver is built.
        if (phone.getRegister().isConnected()) {
            phone.getRegister().getConnection().a(messageListener, new org.b.a.a.e(f.class));
        }
    }

    public void destroy() {
        destroyed = true;
        if (phone.getRegister().isConnected()) {
            phone.getRegister().getConnection().a(messageListener);
        }
    }
}
