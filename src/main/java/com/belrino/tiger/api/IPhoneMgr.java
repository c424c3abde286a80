/*
 * Declares the phone layer that logs in, sends messages, places calls and tracks online status for
 * two phone types, SIP and XMPP. Online status is read, changed and observed per PhoneType.
 * Observers get the old status, the new status and an int reason. Call creation goes to separate
 * call listeners. RouteType names the source and destination network pair and maps to an int code.
 */
package com.belrino.tiger.api;

import android.util.SparseArray;

public abstract interface IPhoneMgr
{
    /**
     * Consecutive int codes 0 to 10, one per offline cause.
     */
    public static final int OFFLINE_REASON_NORMAL = 0;
    public static final int OFFLINE_REASON_NETWORK_ERROR = 1;
    public static final int OFFLINE_REASON_NAME_OR_PASSWORD_WRONG = 2;
    public static final int OFFLINE_REASON_MISSING_NAME = 3;
    public static final int OFFLINE_REASON_MISSING_PASSWORD = 4;
    public static final int OFFLINE_REASON_GVOICE_LOGIN_FAIL = 5;
    public static final int OFFLINE_REASON_MALFORMED_USER = 6;
    public static final int OFFLINE_REASON_ACCOUNT_DISABLED = 7;
    public static final int OFFLINE_REASON_WEB_LOGIN_REQUIRED = 8;
    public static final int OFFLINE_REASON_INVALID_SECOND_FACTOR = 9;
    public static final int OFFLINE_REASON_NETWORK_NOT_AVAILABLE = 10;

    /**
     * Two send paths: this one takes a built message and returns a message, while the overload
     * below takes the route, endpoints and content separately and returns a boolean.
     */
    public abstract IMessage sendMessage(IMessage message);

    public abstract HSCall dial(RouteType routeType, String from, String to);

    public abstract boolean sendMessage(RouteType routeType, String from, String to, IMessageContent content);

    public abstract void login(String userName, String pwd);

    public abstract void changeOnlineStatus(PhoneType phoneType, OnlineStatus onlineStatus);

    public abstract OnlineStatus getOnlineStatus(PhoneType phoneType);

    /**
     * Observers are registered per PhoneType, so a SIP observer and an XMPP observer are added and
     * removed independently.
     */
    public abstract void addStatusObserver(PhoneType phoneType, IOnlineStatusObserver observer);

    public abstract void removeStatusObserver(PhoneType phoneType, IOnlineStatusObserver observer);

    public abstract HSCall getActiveCall();

    /**
     * The device's own line number, never null (empty when the SIM does not tell it).
     */
    public abstract String getPhoneNumber();

    public abstract void addCallListener(ICallListener callListener);

    public abstract void removeCallListener(ICallListener callListener);

    public static abstract interface IOnlineStatusObserver
    {
        public abstract void onStatusChanged(IPhoneMgr.OnlineStatus oldStatus, IPhoneMgr.OnlineStatus newStatus, int reason);
    }

    public static abstract interface ICallListener
    {
        public abstract void onCallCreated(HSCall call);
    }

    /**
     * Codes 0 to 3 follow declaration order, and getType maps a code back to its constant.
     */
    public static enum RouteType
    {
        XMPP_TO_XMPP(0),
        XMPP_TO_NUMBER(1),
        SIP_TO_SIP(2),
        SIP_TO_NUMBER(3);

        private int value;
        private static final SparseArray<RouteType> map = new SparseArray();

        private RouteType(int value)
        {
            this.value = value;
        }

        public int get()
        {
            return this.value;
        }

        /**
         * Returns null for any code outside 0 to 3, with no UNKNOWN fallback.
         */
        public static RouteType getType(int value)
        {
            // The boxed Integer is unboxed straight back, so the key is just value.
            return map.get(Integer.valueOf(value).intValue());
        }

        static
        {
            // Fills the lookup once the constants exist; map is declared before this block, so it
            // is already initialized.
            for (RouteType type : RouteType.values()) {
                map.put(Integer.valueOf(type.get()), type);
            }
        }
    }

    public static enum OnlineStatus
    {
        UNKNOWN, ONLINE, OFFLINE, BUSY, CONNECTING;

        private OnlineStatus() {}

        /**
         * ONLINE and BUSY count as connected; UNKNOWN, OFFLINE and CONNECTING do not.
         */
        public boolean isConnected()
        {
            return (ONLINE == this) || (BUSY == this);
        }
    }

    public static enum PhoneType
    {
        SIP_PHONE, XMPP_PHONE;

        private PhoneType() {}
    }
}
