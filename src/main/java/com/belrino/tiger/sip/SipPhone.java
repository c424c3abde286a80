/*
 * Works as a SIP phone: the constructor starts a background thread with a Handler on its looper,
 * then builds a register, a message sender, a call receiver and a message receiver, each given
 * this phone. Status listeners and status changes go to the register, but getOnlineStatus reads
 * the engine's registration state directly. dial keeps at most one live call, checking and
 * creating it under a lock on Phone.class. destroy releases the receivers and the register, then
 * quits the thread.
 */
package com.belrino.tiger.sip;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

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

import org.doubango.ngn.sip.NgnSipSession;

public class SipPhone extends Phone {

    private static final String SIP_WORK_THREAD_NAME = "sip work thread";

    /**
     * Started in the constructor; its looper backs workThreadHandler, which other code reaches
     * through getWorkThreadHandler.
     */
    private HandlerThread workThread = new HandlerThread(SIP_WORK_THREAD_NAME);
    private Handler workThreadHandler;

    private SipMessageSender sipMsgSender;
    private SipMessageReceiver msgReceiver;
    private SipCallReceiver callReceiver;
    private SipRegister sipRegister;

    public SipPhone(Context context){
        super(context);
        // The thread must be started before getLooper, since HandlerThread returns no looper for a
        // thread that is not alive.
        workThread.start();
        workThreadHandler = new Handler(workThread.getLooper());
        phoneType = IPhoneMgr.PhoneType.SIP_PHONE;

        // Built after the handler exists; each helper receives this phone and can reach the
        // handler and the other helpers through the public getters.
        sipRegister = new SipRegister(this);
        sipMsgSender = new SipMessageSender(this);
        callReceiver = new SipCallReceiver(this);
        msgReceiver = new SipMessageReceiver(this);
    }

    @Override
    public void addStatusLinstener(IOnlineStatusObserver observer) {
        sipRegister.addStatusLinstener(observer);
    }

    @Override
    public void changeOnlineStatus(OnlineStatus status) {
        sipRegister.changeOnlineStatus(status);
    }

    @Override
    public void destroy() {
        // The receivers and the register are released before the thread quits; quitting the looper
        // drops any messages still queued on it.
        callReceiver.destroy();
        msgReceiver.destroy();
        sipRegister.destroy();
        workThread.quit();
    }

    @Override
    public HSCall dial(String prefixNumber, String remoteName, RouteType routeType) {

        // The lock is class-wide, so the live-call check and the creation of a new call happen as
        // one step across all Phone instances.
        synchronized (Phone.class) {

            Logger.log("dial(), from = " + prefixNumber + ", to = " + remoteName + ", route type = " + routeType);

            // In sip mode, only one call at a time.
            if(call != null && call.getCallState().isAlive()){
                // Callers get null rather than a second call while the current one is alive.
                return null;
            }

            // make a call
            call = new SipCall(this, prefixNumber, remoteName, routeType, true);
            // The recorder is attached and PhoneMgr is told of the call before start, all while
            // the lock is held.
            call.register(callRecorder);
            PhoneMgr.getInstance().onCallCreated(call);
            call.start();
        }

        return call;
    }

    @Override
    public IPhoneMgr.OnlineStatus getOnlineStatus() {

        NgnSipSession.ConnectionState connectState = ngnEngine.getSipService().getRegistrationState();
        Logger.log("getOnlineStatus:" + connectState);

        IPhoneMgr.OnlineStatus status = IPhoneMgr.OnlineStatus.OFFLINE;
        // CONNECTED maps to ONLINE, CONNECTING to CONNECTING, and any other state to OFFLINE.
        switch (connectState) {
            case CONNECTED:
                status = IPhoneMgr.OnlineStatus.ONLINE;
                break;
            case CONNECTING:
                status = IPhoneMgr.OnlineStatus.CONNECTING;
                break;
            default:
                status = IPhoneMgr.OnlineStatus.OFFLINE;
                break;
        }
        return status;
    }

    public SipMessageSender getSipMessageSender() {
        return sipMsgSender;
    }

    public SipRegister getSipRegister() {
        return sipRegister;
    }

    public Handler getWorkThreadHandler() {
        return workThreadHandler;
    }

    @Override
    public void removeStatusListener(IOnlineStatusObserver observer) {
        sipRegister.removeStatusListener(observer);
    }

    @Override
    public IMessage sendMessage(IMessage msg) {

        // The state is set to SENDING both in memory and in the store, so that a failed hand-off
        // can move both copies to FAIL.
        msg.setMessageState(IMessage.MessageState.SENDING);
        /* sync the stored message state */
        MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(),
                IMessage.MessageState.SENDING);

        // The message must really be a MessageBase, otherwise the cast throws ClassCastException.
        if (!sipMsgSender.sendMessage((MessageBase)msg)) {
            msg.setMessageState(IMessage.MessageState.FAIL);
            MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(),
                    IMessage.MessageState.FAIL);
        }
        return msg;
    }

    @Override
    public boolean sendMessage(String prefixNumber, String remoteName, IMessageContent content,
                               IPhoneMgr.RouteType routeType) {
        // The last argument is 0 for SIP_TO_SIP and 1 for any other route; this message is not
        // written through MessageMgr here, and only the sender's result is returned.
        MessageBase msg = new MessageBase(IPhoneMgr.PhoneType.SIP_PHONE, routeType,
                prefixNumber, remoteName,
                content, true, IMessage.MessageState.SENDING,
                IPhoneMgr.RouteType.SIP_TO_SIP == routeType ? 0 : 1);

        return sipMsgSender.sendMessage(msg);
    }

    @Override
    public void sendReceipt() {
        sipMsgSender.sendReceipt();
    }
}
