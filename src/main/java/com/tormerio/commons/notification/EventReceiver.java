package com.tormerio.commons.notification;

import com.tormerio.sync.EventData;

/**
 * Told of each event sent under a name it was added for, with the event's data (may be null).
 */
public interface EventReceiver {
    void onReceive(String eventName, EventData eventData);
}
