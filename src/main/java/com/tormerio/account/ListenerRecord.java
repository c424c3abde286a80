/*
 * Pairs a listener with the Handler whose thread should receive its callbacks. A null handler
 * means DispatchRunnable delivers on the main looper.
 */
package com.tormerio.account;

import android.os.Handler;

import com.tormerio.account.api.AccountListener;

public class ListenerRecord {
    AccountListener listener;
    Handler handler;
    final AccountManager2 owner;

    public ListenerRecord(AccountManager2 owner, Handler handler, AccountListener accountListener) {
        this.owner = owner;
        this.listener = accountListener;
        this.handler = handler;
    }
}
