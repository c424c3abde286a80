/*
 * Abstract entry point of the account service that callers program against. getInstance hands out
 * the AccountManager2 singleton via getInstance2, so every caller shares that one manager. Most
 * operations accept a Handler and an AccountListener pair, the same pairing that ListenerRecord
 * keeps for delivering events.
 */
package com.tormerio.account.api;

import android.content.Intent;
import android.os.Handler;

import com.tormerio.account.AccountManager2;
import com.tormerio.account.model.AccountProvider;

public abstract class AccountApi {
    public static AccountApi getInstance() {
        return AccountManager2.getInstance2();
    }

    public abstract void addListener(AccountListener accountListener);

    public abstract void setDataProvider(AccountAction accountAction, AccountDataProvider accountDataProvider);

    public abstract AccountBase getAccount();

    public abstract void unbind(SubAccountBase subAccountBase, Handler handler, AccountListener accountListener);

    public abstract AccountSessionState getSessionState();

    public abstract void signOut(Handler handler, AccountListener accountListener);

    public abstract void validate(Handler handler, AccountListener accountListener);

    public abstract void signIn(AccountProvider accountProvider, Handler handler, AccountListener accountListener);

    public abstract void bind(AccountProvider accountProvider, boolean forceBind, Handler handler, AccountListener accountListener);

    public abstract int getAppId();

    public abstract boolean handleIntent(Intent intent);
}
