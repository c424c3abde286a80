package com.tormerio.account;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tormerio.account.model.AccountProvider;

import java.util.HashMap;

/**
 * Runs account operations on the looper it was built with. message.what picks the operation, and
 * message.obj must hold the type cast in that branch, or a ClassCastException is thrown.
 */
class AccountHandler extends Handler {
    final AccountManager2 manager;

    AccountHandler(AccountManager2 manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                AccountManager2.access$3400(this.manager, (AccountProvider) message.obj);
                break;
            case 1:
                this.manager.logout();
                break;
            case 2:
                // This code also passes arg1 as an extra integer argument.
                AccountManager2.access$3500(this.manager, (AccountProvider) message.obj, message.arg1);
                break;
            case 3:
                AccountManager2.access$3300(this.manager, (SubAccount) message.obj);
                break;
            case 4:
                AccountManager2.access$3600(this.manager, (HashMap) message.obj);
                break;
            case 5:
                AccountManager2.access$3700(this.manager, (Boolean) message.obj);
                break;
        }
        // Codes outside 0 to 5 match no case, and every message still reaches the base Handler
        // afterwards.
        super.handleMessage(message);
    }
}
