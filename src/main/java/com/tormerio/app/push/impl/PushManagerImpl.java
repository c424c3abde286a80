package com.tormerio.app.push.impl;

import com.tormerio.commons.notification.EventHub;

/**
 * The push library's state behind PushManager: the hub push events are sent on (such as
 * "hs.app.push.DEVICETOKEN_RECEIVED" with "TOKEN_STRING") and this installation's registration id.
 * The push receiver (apps.framework.sub.APPPushReceiver) fills them.
 */
public class PushManagerImpl {

    private static PushManagerImpl instance;

    public final EventHub notificationCenter = new EventHub();

    private String registrationId;

    public static synchronized PushManagerImpl getInstance() {
        if (instance == null) {
            instance = new PushManagerImpl();
        }
        return instance;
    }

    public static String getRegistrationId() {
        return getInstance().registrationId;
    }

    public static void setRegistrationId(String registrationId) {
        getInstance().registrationId = registrationId;
    }
}
