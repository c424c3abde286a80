/*
 * Checks EventHub delivery by event name: a receiver added for one name is called with the
 * EventData sent, is not called for another name, and is not called after removal. Each call is
 * recorded as "name=content".
 */
package com.tormerio.commons.notification;

import static org.junit.Assert.assertEquals;

import com.tormerio.sync.EventData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The bus rule later jobs rest on: an observer is told with the info map; a removed one is not told. */
public class EventHubTest {
    @Test
    public void observerToldWithInfoRemovedObserverNotTold() {
        final List<String> told = new ArrayList<String>();
        EventReceiver receiver = new EventReceiver() {
            public void onReceive(String eventName, EventData eventData) {
                told.add(eventName + "=" + eventData.getString("content"));
            }
        };
        EventHub hub = new EventHub();
        hub.addObserver("hs.app.push.MSG_RECEIVED", receiver);
        EventData info = new EventData();
        info.put("content", "hello");
        hub.sendEvent("hs.app.push.MSG_RECEIVED", info);
        // The same info sent under another name must not reach the receiver.
        hub.sendEvent("hs.app.session.SESSION_END", info);
        hub.removeObserver("hs.app.push.MSG_RECEIVED", receiver);
        hub.sendEvent("hs.app.push.MSG_RECEIVED", info);
        // A single entry proves that neither the other-name send nor the send after removal was
        // delivered.
        assertEquals("[hs.app.push.MSG_RECEIVED=hello]", told.toString());
    }
}
