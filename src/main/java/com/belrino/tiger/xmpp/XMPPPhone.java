/*
 * Sets up a phone that handles calls, chat and SMS by handing the work to helper objects and two
 * background threads. The constructor starts both threads and builds their handlers before it
 * creates the helpers, so a helper can post to a handler (as XMPPRegister's login does) as soon as
 * it exists. dial keeps at most one live call and does its check and its setup under one lock.
 * Sending and status calls go to GTalkMessageSender, GVoiceSmsSender or XMPPRegister. destroy
 * shuts down the helpers first and then quits both threads.
 */
package com.belrino.tiger.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.IOnlineStatusObserver;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.message.MessageBase;
import com.belrino.tiger.message.MessageMgr;
import com.belrino.tiger.phone.Phone;
import com.belrino.tiger.phone.PhoneMgr;
import com.belrino.tiger.utils.Utils;

/**
 * The GTalk/GVoice phone: XMPP calls and chat over GTalk, SMS over Google Voice. GTalk work runs
 * on the gtalk work thread, Google Voice HTTP work on the gvoice work thread.
 */
public class XMPPPhone extends Phone {

    private static final String GTALK_WORK_THREAD_NAME = "gtalk work thread";
    private static final String GVOICE_WORK_THREAD_NAME = "gvoice work thread";

    /**
     * The threads are created with the object but do not run until the constructor starts them.
     */
    private HandlerThread gtalkWorkThread = new HandlerThread(GTALK_WORK_THREAD_NAME);
    private HandlerThread gvoiceWorkThread = new HandlerThread(GVOICE_WORK_THREAD_NAME);
    private Handler gtalkWorkThreadHandler;
    private Handler gvoiceWorkThreadHandler;

    private XMPPRegister register;
    private GTalkMessageSender messageSender;
    private GTalkMessageReceiver messageReceiver;
    private GVoiceSmsReceiver smsReceiver;
    private XMPPCallReceiver callReceiver;

    /**
     * The gvoice work thread also runs the background invitation SMS chain (message 100).
     */
    static class GVoiceWorkThreadHandler extends Handler {
        GVoiceWorkThreadHandler(HandlerThread thread) {
            super(thread.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the background SMS request is handled, and it runs on the gvoice work thread
            // because this handler uses that thread's looper; any other what value is dropped.
            if (XMPPConstant.MESSAGE_REQUEST_SENDING_BACKGROUND_SMS == msg.what) {
                GVoiceSmsSender.getInstance().sendBackgroundSms(msg.obj);
            }
        }
    }

    public XMPPPhone(Context context) {
        super(context);
        // A HandlerThread has no looper until it is started, so both starts must come before the
        // getLooper calls below.
        gtalkWorkThread.start();
        gvoiceWorkThread.start();
        gtalkWorkThreadHandler = new Handler(gtalkWorkThread.getLooper());
        gvoiceWorkThreadHandler = new GVoiceWorkThreadHandler(gvoiceWorkThread);
        phoneType = IPhoneMgr.PhoneType.XMPP_PHONE;

        // GTalkFriendInfoMgr has to be initialised before XMPPRegister, because the XMPPRegister
        // constructor calls GTalkFriendInfoMgr.getInstance().setListener.
        GTalkPresenceMgr.init(this);
        GTalkFriendInfoMgr.init(this);
        register = new XMPPRegister(this);
        messageSender = new GTalkMessageSender(this);
        messageReceiver = new GTalkMessageReceiver(this);
        smsReceiver = new GVoiceSmsReceiver(this);
        GVoiceSmsSender.init(this);
        callReceiver = new XMPPCallReceiver(this);
    }

    @Override
    public void destroy() {
        // The helpers are destroyed while both threads are still running. quit then drops any work
        // still queued on them.
        callReceiver.destroy();
        smsReceiver.destroy();
        messageReceiver.destroy();
        GVoiceSmsSender.getInstance().destroy();
        register.destroy();
        gtalkWorkThread.quit();
        gvoiceWorkThread.quit();
    }

    /**
     * A GVoice number is called as number@voice.google.com.
     */
    @Override
    public HSCall dial(String from, String to, RouteType routeType) {
        // The lock is on Phone.class rather than on this object, so the live-call check and the
        // creation of the new call happen as one step for every caller.
        synchronized (Phone.class) {
            Logger.log("dial(), from = " + from + ", to = " + to + ", route type = " + routeType);

            // A second dial made while a call is alive returns null and leaves the current call as
            // it is.
            if (call != null && call.getCallState().isAlive()) {
                return null;
            }

            // For example, "5551234" on an XMPP_TO_NUMBER route becomes
            // Utils.getCompletedNumber("5551234") + "@voice.google.com". A target that already
            // contains '@' is used as given.
            if (RouteType.XMPP_TO_NUMBER == routeType && to.indexOf('@') < 0) {
                to = Utils.getCompletedNumber(to) + "@voice.google.com";
            }
            call = new XMPPCall(this, register.getConnection(), from, to, routeType, true);
            call.register(callRecorder);
            PhoneMgr.getInstance().onCallCreated(call);
            call.start();
        }

        return call;
    }

    @Override
    public void sendReceipt() {
    }

    @Override
    public IMessage sendMessage(IMessage msg) {
        // The SENDING state is set both on the object and in MessageMgr. Only a false result from
        // send changes it here, to FAIL; a true result leaves it as SENDING.
        msg.setMessageState(IMessage.MessageState.SENDING);
        MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(),
                IMessage.MessageState.SENDING);

        // The cast requires msg to be a MessageBase, or a ClassCastException is thrown.
        if (!send((MessageBase) msg)) {
            msg.setMessageState(IMessage.MessageState.FAIL);
            MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(),
                    IMessage.MessageState.FAIL);
        }
        return msg;
    }

    @Override
    public boolean sendMessage(String from, String to, IMessageContent content, RouteType routeType) {
        // This builds a new outgoing message in the SENDING state. Unlike the other overload, it
        // returns the send result without updating MessageMgr.
        MessageBase msg = new MessageBase(IPhoneMgr.PhoneType.XMPP_PHONE, routeType, from, to, content, true,
                IMessage.MessageState.SENDING, 0);
        return send(msg);
    }

    private boolean send(MessageBase msg) {
        // Number routes go to the GVoice SMS sender and every other route goes to GTalk chat; the
        // boolean is whatever that sender returns.
        if (RouteType.XMPP_TO_NUMBER == msg.getRouteType()) {
            return GVoiceSmsSender.getInstance().sendSmsAsync(msg);
        }
        return messageSender.sendMessage(msg);
    }

    @Override
    public void addStatusLinstener(IOnlineStatusObserver observer) {
        register.addStatusLinstener(observer);
    }

    @Override
    public void removeStatusListener(IOnlineStatusObserver observer) {
        register.removeStatusListener(observer);
    }

    @Override
    public void changeOnlineStatus(OnlineStatus status) {
        register.changeOnlineStatus(status);
    }

    @Override
    public OnlineStatus getOnlineStatus() {
        return register.getUserStatus();
    }

    /**
     * Sign-in from the login screen: GVoice too, the account stored, the reason of a failure told.
     */
    public void login(String user, String pwd) {
        // A null target status makes the login end in the saved status, which is ONLINE if nothing
        // was saved.
        register.login(user, pwd, null, true, true, true);
    }

    public XMPPRegister getRegister() {
        return register;
    }

    public Handler getGtalkWorkThreadHandler() {
        return gtalkWorkThreadHandler;
    }

    public Handler getGvoiceWorkThreadHandler() {
        return gvoiceWorkThreadHandler;
    }
}
