package com.tormerio.commons.notification;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.sync.EventData;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps receivers by event name and tells them of the events sent under that name.
 * sendEvent tells them at once on the caller's thread; postEvent tells them later on the main thread.
 */
public class EventHub {

    private final HashMap<String, List<EventReceiver>> receivers = new HashMap<String, List<EventReceiver>>();

    public synchronized void addObserver(String eventName, EventReceiver receiver) {
        List<EventReceiver> list = receivers.get(eventName);
        if (list == null) {
            list = new CopyOnWriteArrayList<EventReceiver>();
            receivers.put(eventName, list);
        }
        list.add(receiver);
    }

    public synchronized void removeObserver(String eventName, EventReceiver receiver) {
        List<EventReceiver> list = receivers.get(eventName);
        if (list != null) {
            list.remove(receiver);
        }
    }

    public void sendEvent(String eventName, EventData eventData) {
        List<EventReceiver> list;
        synchronized (this) {
            list = receivers.get(eventName);
        }
        if (list != null) {
            for (EventReceiver receiver : list) {
                receiver.onReceive(eventName, eventData);
            }
        }
    }

    public void postEvent(final String eventName, final EventData eventData) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                sendEvent(eventName, eventData);
            }
        });
    }
}
