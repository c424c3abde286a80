/*
 * Adapts the notification system's EventReceiver interface to an AccountListener. The incoming
 * event name is ignored.
 */
package com.tormerio.account;

import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountListener;
import com.tormerio.commons.notification.EventReceiver;
import com.tormerio.sync.EventData;

class AccountUpdateReceiver implements EventReceiver {
    private final AccountListener listener;
    final AccountManager2 manager;

    AccountUpdateReceiver(AccountManager2 manager, AccountListener accountListener) {
        this.manager = manager;
        this.listener = accountListener;
    }

    /**
     * Pulls the AccountEvent stored under AccountManager2.ACCOUNT_EVENT_KEY and passes it on, so
     * senders must put the event under that key.
     */
    @Override
    public void onReceive(String name, EventData eventData) {
        this.listener.onAccountUpdated((AccountEvent) eventData.getObject(AccountManager2.ACCOUNT_EVENT_KEY));
    }
}
