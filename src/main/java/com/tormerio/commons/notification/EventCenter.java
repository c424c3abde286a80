/*
 * Holds one static EventHub for the whole process. Both methods pass straight through to it, so
 * receivers run on the thread that sends.
 */
package com.tormerio.commons.notification;

import com.tormerio.sync.EventData;

/**
 * The application-wide EventHub: "hs.app.session.SESSION_START"/"SESSION_END",
 * "hs.commons.config.CONFIG_CHANGED", "hs.app.push.MSG_RECEIVED"...
 */
public class EventCenter {

    private static final EventHub hub = new EventHub();

    public static void addObserver(String eventName, EventReceiver receiver) {
        hub.addObserver(eventName, receiver);
    }

    public static void sendEvent(String eventName, EventData eventData) {
        hub.sendEvent(eventName, eventData);
    }
}
