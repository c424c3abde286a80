/*
 * Fans one account event out to listeners, each on its own Handler. Event type 4 goes to every
 * record in pendingCallbacks through DispatchToAllRunnable. Any other type goes to the records in
 * requestCallbacks for that type through DispatchToTypeRunnable. Those runnables remove their
 * record after delivery.
 */
package com.tormerio.account;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.account.api.AccountEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class DispatchRunnable implements Runnable {
    private final AccountEvent event;
    private final int eventType;
    final AccountManager2 manager;

    DispatchRunnable(AccountManager2 manager, int eventType, AccountEvent accountEvent) {
        this.manager = manager;
        this.eventType = eventType;
        this.event = accountEvent;
    }

    /**
     * Both branches iterate over a copy of the collection, because the posted runnables remove
     * records from the live collection while delivery may still be in progress.
     */
    @Override
    public void run() {
        ListenerRecord listenerRecord;
        if (this.eventType == 4) {
            Iterator it = new ArrayList(this.manager.pendingCallbacks).iterator();
            while (it.hasNext()) {
                listenerRecord = (ListenerRecord) it.next();
                // Records with a null listener are skipped. A record with no handler falls back to
                // a new main-looper Handler, so its callback runs on the UI thread.
                if (listenerRecord.listener != null) {
                    Handler handler = listenerRecord.handler;
                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                    }
                    handler.post(new DispatchToAllRunnable(this, listenerRecord, this.event));
                }
            }
        } else if (this.manager.requestCallbacks.get(this.eventType) != null) {
            Iterator it2 = new ArrayList<ListenerRecord>(
                    (Collection) this.manager.requestCallbacks.get(Integer.valueOf(this.eventType))).iterator();
            while (it2.hasNext()) {
                listenerRecord = (ListenerRecord) it2.next();
                if (listenerRecord.listener != null) {
                    Handler handler2 = listenerRecord.handler;
                    if (handler2 == null) {
                        handler2 = new Handler(Looper.getMainLooper());
                    }
                    handler2.post(new DispatchToTypeRunnable(this, listenerRecord, this.event, this.eventType));
                }
            }
        }
    }
}
