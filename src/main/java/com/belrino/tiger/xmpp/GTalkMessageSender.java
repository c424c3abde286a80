/*
 * Sends outgoing GTalk chat messages in two stages. sendMessage builds a MessageProcessor and runs
 * its preProcess on the calling thread; if that succeeds, it posts a GTalkMessageSendingRunnable
 * on the GTalk work-thread handler. The runnable asks the processor for the content and passes it
 * to its own sendMessage. That method also receives any content the processor reports later
 * through the listener installed in the constructor. Each call of that inner sendMessage either
 * writes a message state to MessageMgr or makes one switch to online and schedules a delayed
 * retry.
 */
package com.belrino.tiger.xmpp;

import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.message.MessageBase;
import com.belrino.tiger.message.MessageFlurryRecorder;
import com.belrino.tiger.message.MessageMgr;
import com.belrino.tiger.message.MessageProcessor;
import com.belrino.tiger.utils.Utils;

import org.b.a.b.f;
import org.jivesoftware.smack.packet.Message;

public class GTalkMessageSender {
    private static GTalkMessageSender instance;

    static class GTalkMessageSendingRunnable implements Runnable {
        final GTalkMessageSender sender;
        private MessageProcessor.IMessageSendingListener listener;
        /**
         * Set after the first switch to online, so each message gets at most one such attempt
         * before it is marked FAIL.
         */
        private boolean triedToOnline;
        private MessageBase msg;
        private MessageProcessor msgProcessor;

        public GTalkMessageSendingRunnable(GTalkMessageSender instance, MessageBase messageBase, MessageProcessor msgProcessor) {
            sender = instance;
            listener = new MessageProcessor.IMessageSendingListener() {

                @Override
                public void onMessageSendingFinished(String content) {
                    Logger.log("onMessageSendingFinished(), sending content = " + content);
                    sendMessage(content);
                }
            };

            msg = messageBase;
            this.msgProcessor = msgProcessor;
            // Lets the processor deliver content later to this runnable's sendMessage, not only
            // through run.
            this.msgProcessor.setListener(listener);
        }

        final void sendMessage(String info) {
            Logger.log("sendMessage(), content = " + info + ", is gtalk connected = " + sender.phone.getRegister().isConnected());
            // The checks run in order: no network wins even when the register still reports a
            // connection.
            if (!Utils.isNetworkConnected(sender.phone.getContext())){
            	Logger.log("sendMessage(), network is not connected, failed");
                msg.setMessageState(IMessage.MessageState.FAIL_NO_NETWORK);
                MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(), IMessage.MessageState.FAIL_NO_NETWORK);
                MessageFlurryRecorder.recordSendMessageFailedFlurry("Gtalk", "NetworkFailure", msg.getContent().getContentType());
            } else  if (sender.phone.getRegister().isConnected()) {
                f message = new f();
                message.a(Message.Type.chat);
                message.c(info);
                message.setTo(msg.getTo());
                message.setFrom(sender.phone.getRegister().getConnection().d());

                sender.phone.getRegister().getConnection().a(message);
                // SUCCESS is written as soon as the packet is handed to the connection; no server
                // reply is awaited.
                MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(), IMessage.MessageState.SUCCESS);
            } else if (triedToOnline) {
                MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(), IMessage.MessageState.FAIL);
            } else {
                // Goes online, keeping BUSY if that was the saved status, and reruns the whole run
                // after 5000 ms, which calls prepareMessageInfo again. For example, if the client
                // is offline at the first try and still offline 5 s later, the second call reaches
                // the triedToOnline branch and the message becomes FAIL. The SelfOffline failure
                // is recorded even though a retry follows.
                IPhoneMgr.OnlineStatus status = IPhoneMgr.OnlineStatus.ONLINE;
                IPhoneMgr.OnlineStatus savedUserStatus = XMPPRegister.getInstance().getSavedUserStatus();
                if (null != savedUserStatus && IPhoneMgr.OnlineStatus.BUSY == savedUserStatus) {
                    status = IPhoneMgr.OnlineStatus.BUSY;
                }

                sender.phone.changeOnlineStatus(status);
                triedToOnline = true;
                sender.phone.getGtalkWorkThreadHandler().postDelayed(this, CHANGE_TO_ONLINE_STATUS_MILLIS);
                MessageFlurryRecorder.recordSendMessageFailedFlurry("Gtalk", "SelfOffline", msg.getContent().getContentType());
            }
        }

        @Override
        public void run() {
            Logger.log("GTalkMessageSendingRunnable::run(), message = " + msg);
            String sendContent = msgProcessor.prepareMessageInfo();
            // Empty content only logs. The message state is left unchanged, and the listener set
            // in the constructor is the only other path to sendMessage.
            if (TextUtils.isEmpty(sendContent)) {
                Logger.log("GTalkMessageSendingRunnable::run(), send content is empty or null after prepare message info which means NOT prepare well, message = " + msg);
            } else {
                sendMessage(sendContent);
            }
        }
    }

    private static final int CHANGE_TO_ONLINE_STATUS_MILLIS = 5000;

    public static GTalkMessageSender getInstance() {
        return instance;
    }

    XMPPPhone phone;

    /**
     * Each construction overwrites instance, so getInstance returns the latest sender, or null
     * before any has been built.
     */
    public GTalkMessageSender(XMPPPhone p) {
        Logger.log("XMPPMessageSender()");
        phone = p;
        instance = this;
    }

    /**
     * Returns true when the runnable was queued, not when the message was delivered. A null
     * processor or a failed preProcess returns false and queues nothing, though the sent statistic
     * has already been recorded.
     */
    public boolean sendMessage(MessageBase messageBase) {
        boolean suc = false;
        Logger.log("sendMessage(), message = " + messageBase);

        MessageFlurryRecorder.recordMessageSentFlurry("Gtalk", messageBase);
        
        MessageProcessor processor = MessageMgr.createMessageProcessor(phone.getContext(), messageBase, phone.getGtalkWorkThreadHandler());
        if (null != processor) {
            if (processor.preProcess()) {
                phone.getGtalkWorkThreadHandler().post(new GTalkMessageSendingRunnable(this, messageBase, processor));
                suc = true;
            }
        }
        return suc;
    }
}
