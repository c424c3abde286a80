/*
 * Routes work requests for the account manager onto the handler's looper thread. Each request
 * arrives as a Message whose what code selects the manager method and whose obj, and arg1 for
 * binding, carries the argument. The casts in handleMessage are the contract that senders must
 * follow.
 */
package com.tormerio.account;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tormerio.account.model.AccountProvider;

import java.util.HashMap;

class AccountHandler extends Handler {
    final AccountManager2 manager;

    AccountHandler(AccountManager2 manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    /**
     * Codes run as follows: 0 sign in with an AccountProvider, 1 log out, 2 bind with an
     * AccountProvider plus arg1, 3 unbind a SubAccount, 4 update info from a HashMap, 5 validate
     * with a Boolean. Any other code is ignored here. A wrong obj type fails with
     * ClassCastException on this thread.
     */
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                this.manager.doSignIn((AccountProvider) message.obj);
                break;
            case 1:
                this.manager.logout();
                break;
            case 2:
                this.manager.bindAccount((AccountProvider) message.obj, message.arg1);
                break;
            case 3:
                this.manager.unbindAccount((SubAccount) message.obj);
                break;
            case 4:
                this.manager.updateAccountInfo((HashMap) message.obj);
                break;
            case 5:
                this.manager.doValidate((Boolean) message.obj);
                break;
        }
        super.handleMessage(message);
    }
}
