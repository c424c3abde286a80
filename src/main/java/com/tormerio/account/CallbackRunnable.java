/*
 * Delivers one event to one registered listener, then drops that listener's record from the
 * manager's pendingCallbacks set.
 */
package com.tormerio.account;

import com.tormerio.account.api.AccountEvent;

class CallbackRunnable implements Runnable {
    private final AccountEvent event;
    final AccountManager2 manager;
    private final ListenerRecord record;

    CallbackRunnable(AccountManager2 manager, ListenerRecord listenerRecord, AccountEvent accountEvent) {
        this.manager = manager;
        this.record = listenerRecord;
        this.event = accountEvent;
    }

    /**
     * The record is removed only after the callback returns, and the removal locks the same
     * collection that other threads mutate.
     */
    @Override
    public void run() {
        this.record.listener.onAccountUpdated(this.event);
        synchronized (this.manager.pendingCallbacks) {
            this.manager.pendingCallbacks.remove(this.record);
        }
    }
}
