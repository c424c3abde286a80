package com.tormerio.app.push;

import com.tormerio.app.push.impl.PushManagerImpl;
import com.tormerio.commons.notification.EventReceiver;

/**
 * Static entry points that delegate to the PushManagerImpl singleton.
 */
public class PushManager {

    /**
     * Get the id identifying this installation for push notifications.
     *
     * @return the installation id
     */
    public static String getRegistrationId() {
        return PushManagerImpl.getRegistrationId();
    }

    /**
     * Add an EventReceiver to listen to push events.
     *
     * @param notificationName the push notification to listen to.
     * @param receiver         the object receiving event notifications.
     */
    public static void addObserver(String notificationName, EventReceiver receiver) {
        // All receivers share the singleton's notification center and are keyed by
        // notificationName.
        PushManagerImpl.getInstance().notificationCenter.addObserver(notificationName, receiver);
    }

}
