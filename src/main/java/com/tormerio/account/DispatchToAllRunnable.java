/*
 * Runs a broadcast delivery on the listener's chosen thread, then removes the record from
 * pendingCallbacks under that collection's lock, as CallbackRunnable does.
 */
package com.tormerio.account;

import com.tormerio.account.api.AccountEvent;

class DispatchToAllRunnable implements Runnable {
    private final AccountEvent event;
    final DispatchRunnable dispatcher;
    private final ListenerRecord record;

    DispatchToAllRunnable(DispatchRunnable dispatcher, ListenerRecord listenerRecord, AccountEvent accountEvent) {
        this.dispatcher = dispatcher;
        this.record = listenerRecord;
        this.event = accountEvent;
    }

    @Override
    public void run() {
        this.record.listener.onAccountUpdated(this.event);
        synchronized (this.dispatcher.manager.pendingCallbacks) {
            this.dispatcher.manager.pendingCallbacks.remove(this.record);
        }
    }
}
