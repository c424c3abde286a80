/*
 * Abstract base for the phones that PhoneMgr registers. The constructor makes sure the shared
 * NgnEngine is running, and subclasses implement dialing, messaging and presence. The base tracks
 * the current call and the Handler that PhoneMgr assigns for call logging.
 */
package com.belrino.tiger.phone;

import android.content.Context;
import android.os.Handler;

import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IPhoneMgr.IOnlineStatusObserver;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IPhoneMgr.RouteType;

import org.doubango.ngn.NgnEngine;

public abstract class Phone {
    protected Context context;
    protected NgnEngine ngnEngine;
    protected HSCall call;
    /**
     * PhoneMgr matches phones by this value, but the base class never assigns it.
     */
    protected PhoneType phoneType;
    protected Handler callRecorder;

    public Phone(Context context) {
        this.context = context;
        
        /*
         * Make sure the NgnEngine is started.
         */
        this.ngnEngine = NgnEngine.getInstance();
        // Starts the engine only if it is not already started; a failed start aborts construction
        // with IllegalStateException.
        if(!ngnEngine.isStarted() && !ngnEngine.start()){
            throw new IllegalStateException("Failed to start the engine :(");
        }
    }
    
    public abstract void destroy();
    public abstract HSCall dial(String number, String local, RouteType routeType);
    public abstract void sendReceipt();
    public abstract IMessage sendMessage(IMessage message);
    public abstract boolean sendMessage(String local, String remote, IMessageContent messageContent, RouteType routeType);
    public abstract void addStatusLinstener(IOnlineStatusObserver onlineStatusObserver);
    public abstract void removeStatusListener(IOnlineStatusObserver onlineStatusObserver);
    public abstract void changeOnlineStatus(OnlineStatus status);
    public abstract OnlineStatus getOnlineStatus();

    public boolean setCall(HSCall call) {
        // Locks on Phone.class, so this check-and-set is serialized across every phone instance,
        // not just this one. The new call is accepted only when there is no call or the current
        // one is no longer alive; otherwise false is returned and the old call stays.
        synchronized (Phone.class) {
            if(this.call == null || !this.call.getCallState().isAlive()){
                this.call = call;
                return true;
            }
            return false;
        }
    }

    public HSCall getCall() {
        return call;
    }

    public void setCallRecorder(Handler callRecoder) {
        this.callRecorder = callRecoder;
    }

    public Handler getCallRecorder() {
        return callRecorder;
    }
    
    public Context getContext() {
        return this.context;
    }
    
    public PhoneType getPhoneType() {
        return phoneType;
    }

    public NgnEngine getNgnEngine() {
        return ngnEngine;
    }
}
