/*
 * Routes phone operations to the registered Phone whose type fits the request, and fans
 * call-created events out to listeners. A phone is found either directly by PhoneType or by
 * mapping a RouteType: the two XMPP routes pick the XMPP phone, and every other route picks the
 * SIP phone. When no phone fits, operations do nothing and return null, false or OFFLINE. Every
 * added phone gets the same CallLogRecorder as its call-recorder handler.
 */
package com.belrino.tiger.phone;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tormerio.app.activity.AppContext;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.ICallListener;
import com.belrino.tiger.api.IPhoneMgr.IOnlineStatusObserver;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.utils.CallLogRecorder;
import com.belrino.tiger.utils.WeakRefLinkedList;
import com.belrino.tiger.xmpp.XMPPPhone;

import java.util.ArrayList;

public class PhoneMgr implements IPhoneMgr {

    /**
     * Kept in registration order; each lookup returns the first phone of the wanted type.
     */
    private ArrayList<Phone> phones = new ArrayList<Phone>();
    private WeakRefLinkedList<ICallListener> callListeners;
    private CallLogRecorder callLogRecorder = new CallLogRecorder();

    private static PhoneMgr instance = null;
    
    /**
     * The context is not stored.
     */
    private PhoneMgr(Context context) {
        callListeners = new WeakRefLinkedList<ICallListener>();
    }

    /**
     * Returns null until getInstance(Context) has run; neither accessor is synchronized.
     */
    public static PhoneMgr getInstance() {
        return instance;
    }

    public static PhoneMgr getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneMgr(context);
        }
        
        return instance;
    }

    public void addPhone(Phone phone) {
        // A phone already in the list, by equals, is ignored, so it is neither added twice nor
        // given the recorder again.
        if (phones.contains(phone)) {
            return;
        }

        phones.add(phone);
        phone.setCallRecorder(callLogRecorder);
    }

    public void removePhone(Phone phone) {
        phones.remove(phone);
    }

    @Override
    public void addStatusObserver(PhoneType phoneType, IOnlineStatusObserver onlineStatusObserver) {
        Phone phone = getPhone(phoneType);
        if (phone != null) {
            phone.addStatusLinstener(onlineStatusObserver);
        }
    }

    @Override
    public void removeStatusObserver(PhoneType phoneType, IOnlineStatusObserver onlineStatusObserver) {
        Phone phone = getPhone(phoneType);
        if (phone != null) {
            phone.removeStatusListener(onlineStatusObserver);
        }
    }

    @Override
    public void changeOnlineStatus(PhoneType phoneType, OnlineStatus status) {
        Phone phone = getPhone(phoneType);
        if (phone != null) {
            phone.changeOnlineStatus(status);
        }
    }

    @Override
    public OnlineStatus getOnlineStatus(PhoneType phoneType) {
        Phone phone = getPhone(phoneType);
        if (phone != null) {
            return phone.getOnlineStatus();
        } else {
            // A missing phone is reported as OFFLINE rather than as null.
            return OnlineStatus.OFFLINE;
        }
    }

    @Override
    public void addCallListener(ICallListener callListener) {
        // onCallCreated skips null entries when it iterates these listeners.
        callListeners.add(callListener);
    }

    @Override
    public void removeCallListener(ICallListener callListener) {
        callListeners.remove(callListener);
    }

    public void destroy(PhoneType phoneType) {
        Phone phone = getPhone(phoneType);
        if (phone != null) {
            phone.destroy();
        }
    }

    @Override
    public HSCall dial(RouteType routeType, String remote, String local) {
        // Returns null when no phone handles the route, for example an XMPP route when the app id
        // is HITALK and no XMPP phone was registered.
        Phone phone = getPhone(routeType);
        HSCall call = null;
        if (phone != null) {
            Logger.d("dial(), find phone");
            call = phone.dial(remote, local, routeType);
        } else {
            Logger.d("dial(), not find phone");
        }
        return call;
    }
    
    public Phone getPhone(PhoneType phoneType) {
        Phone phone = null;
        for (Phone p : phones) {
            if (phoneType == p.getPhoneType()) {
                phone = p;
                break;
            }
        }

        return phone;
    }
    
    private Phone getPhone(RouteType routeType) {
        Logger.d("expected routeType = " + routeType);
        Phone phone = null;
        // Defaults to the SIP phone, so SIP routes and any other route value, including null, look
        // for SIP_PHONE.
        PhoneType expectedPhoneType = PhoneType.SIP_PHONE;
        if (RouteType.XMPP_TO_XMPP == routeType || RouteType.XMPP_TO_NUMBER == routeType) {
            expectedPhoneType = PhoneType.XMPP_PHONE;
        }
        
        for (Phone p : phones) {
            Logger.d("phoneType = " + p.getPhoneType().name());
            if (expectedPhoneType == p.getPhoneType()) {
                phone = p;
                break;
            }
        }

        return phone;
    }

    public void sendReceipt(PhoneType phoneType) {
        Phone phone = getPhone(phoneType);
        if (phone != null) {
            phone.sendReceipt();
        }
    }

    @Override
    public IMessage sendMessage(IMessage message) {
        IMessage ret = null;
        Phone phone = getPhone(message.getRouteType());
        if (phone != null) {
            ret = phone.sendMessage(message);
        }
        return ret;
    }
    
    @Override
    public boolean sendMessage(RouteType routeType, String local, String remote, IMessageContent messageContent) {
        boolean ret = false;
        Phone phone = getPhone(routeType);
        if (phone != null) {
            ret = phone.sendMessage(local, remote, messageContent, routeType);
        }
        return ret;
    }

    @Override
    public HSCall getActiveCall() {
        HSCall call = null;
        for (Phone p : phones) {
            // Checks phones in registration order and returns the first call that is still alive,
            // or null.
            if (null != p.getCall() && p.getCall().getCallState().isAlive()) {
                call = p.getCall();
                break;
            }
        }
        
        return call;
    }

    /**
     * Synchronized on the manager; every non-null listener is told, and none can stop delivery to
     * the rest.
     */
    public synchronized void onCallCreated(HSCall c) {
        for (ICallListener l : callListeners) {
            if (l != null) {
                l.onCallCreated(c);
            }
        }
    }

    @Override
    public void login(String user, String pwd) {
        // The lookup result is cast to XMPPPhone; with no XMPP phone registered, login does
        // nothing.
        XMPPPhone p = (XMPPPhone) getPhone(PhoneType.XMPP_PHONE);
        if (p != null) {
            p.login(user, pwd);
        }
    }

    /**
     * ProvBaseActivity compares it with the number verified by an upstream SMS.
     */
    @Override
    public String getPhoneNumber() {
        // Returns an empty string when the telephony service or the line number is unavailable, so
        // callers never receive null.
        TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm == null ? null : tm.getLine1Number();
        return number == null ? "" : number;
    }
}
