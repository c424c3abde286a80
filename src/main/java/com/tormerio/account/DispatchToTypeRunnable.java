/*
 * Runs a type-specific delivery on the listener's thread, then asks the manager to unregister the
 * record for that event type. Each record therefore fires once per registration.
 */
package com.tormerio.account;

import com.tormerio.account.api.AccountEvent;

class DispatchToTypeRunnable implements Runnable {
    private final AccountEvent event;
    final DispatchRunnable dispatcher;
    private final int eventType;
    private final ListenerRecord record;

    DispatchToTypeRunnable(DispatchRunnable dispatcher, ListenerRecord listenerRecord, AccountEvent accountEvent, int eventType) {
        this.dispatcher = dispatcher;
        this.record = listenerRecord;
        this.event = accountEvent;
        this.eventType = eventType;
    }

    @Override
    public void run() {
        this.record.listener.onAccountUpdated(this.event);
        this.dispatcher.manager.removeCallback(this.eventType, this.record);
    }
}
