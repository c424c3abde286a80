/*
 * Keeps Handlers through weak references and sends each live one an integer command with an
 * optional payload as a Message. Weak references let a registered Handler be garbage collected
 * without being removed first. add and remove prune cleared entries, while notify skips them, and
 * all public methods synchronize on the instance.
 */
package com.belrino.tiger.utils;

import android.os.Handler;
import android.os.Message;

import com.tormerio.sync.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HandlerList {
    /**
     * Raw list of WeakReference to Handler; the collector can clear any entry at any time, so
     * every read checks get().
     */
    private ArrayList handlers = new ArrayList();

    /**
     * Takes a fresh pooled Message with cmd in what and result in obj. sendMessage queues it for
     * the handler's looper, so the receiver runs later, not inside notify.
     */
    private void notify(WeakReference weakReference, int cmd, Object result) {
        Logger.log("notify(), weak reference of handler = " + weakReference + ", what = " + cmd + ", result = " + result);
        if (weakReference != null && weakReference.get() != null) {
            Handler handler = (Handler) weakReference.get();
            Message message = Message.obtain();
            message.what = cmd;
            message.obj = result;
            handler.sendMessage(message);
        }
    }

    /**
     * Walks backwards so that removing an entry does not shift entries not yet visited.
     */
    private synchronized void removeCleared() {
        for (int i = handlers.size() - 1; i >= 0; i--) {
            WeakReference weakReference = (WeakReference) handlers.get(i);
            if (weakReference == null || weakReference.get() == null) {
                handlers.remove(weakReference);
            }
        }
    }

    public synchronized void add(Handler handler) {
        removeCleared();
        handlers.add(new WeakReference(handler));
    }

    public synchronized void notify(int cmd) {
        notify(cmd, null);
    }

    /**
     * The count includes cleared entries; the helper skips those.
     */
    public synchronized void notify(int cmd, Object result) {
        Logger.log("notify(), what = " + cmd + ", result = " + result);

        int count = handlers.size();
        for (int i = 0; i < count; i++) {
            WeakReference weakHandler = (WeakReference) handlers.get(i);
            notify(weakHandler, cmd, result);
        }
    }

    /**
     * Clears every matching reference and then prunes, so a handler added twice leaves in a single
     * call.
     */
    public synchronized void remove(Handler handler) {
        int count = handlers.size();
        for (int i = 0; i < count; i++) {
            WeakReference weakHandler = (WeakReference) handlers.get(i);
            if (weakHandler != null && weakHandler.get() == handler) {
                weakHandler.clear();
            }
        }
        removeCleared();
    }

    public synchronized int size() {
        return handlers.size();
    }
}
