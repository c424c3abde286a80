/*
 * Declares account provisioning: requesting a verification code for a phone number, creating or
 * binding sub-accounts, unbinding, refreshing, signing out and handling push intents. It also
 * gives access to a GTalk account. IProvListener receives account updates with an
 * AccountUpdateResult, plus the authentication and verify-code callbacks. GTalk account changes go
 * to a separate listener type with its own add and remove methods.
 */
package com.belrino.tiger.api;

import android.content.Intent;

import java.util.ArrayList;

public abstract interface IProvMgr
{
    public abstract void addListener(IProvListener listener);

    public abstract void removeListener(IProvListener listener);

    public abstract boolean handlePushInfo(Intent intent);

    public abstract void signOut();

    public abstract void getVerifyCode(AuthenticationType authenticationType, String phoneNumber);

    /**
     * Two pairs of overloads: this pair takes an AuthenticationType and a verify code, while the
     * pair below takes an isActiveSync flag instead, and its bind variant also takes forceUpdate.
     */
    public abstract void create(HSLionAccount.SubAccountType type, String gid, AuthenticationType authenticationType, String verifyCode);

    public abstract void bind(HSLionAccount.SubAccountType type, String gid, AuthenticationType authenticationType, String verifyCode);

    public abstract void create(HSLionAccount.SubAccountType type, String gid, boolean isActiveSync);

    public abstract void bind(HSLionAccount.SubAccountType type, String gid, boolean isActiveSync, boolean forceUpdate);

    public abstract void unbind(HSLionAccount.SubAccountType type, String phone);

    public abstract void refreshAccount();

    public abstract HSLionAccount getLionAccount();

    public abstract void cancelPendingRequest();

    public abstract IGTalkAccount getGTalkAccount();

    public abstract boolean hasSavedGtalkAccount(String username);

    public abstract void addGtalkAccountListener(IGtalkAccountListener listener);

    public abstract void removeGtalkAccountListener(IGtalkAccountListener listener);

    /**
     * Separate from IProvListener; it only reports the updated GTalk account.
     */
    public static abstract interface IGtalkAccountListener
    {
        public abstract void onAccountUpdated(IGTalkAccount account);
    }

    /**
     * onAuthenticate receives a list of AuthenticationType values, while the verify-code callbacks
     * each name the one type they concern.
     */
    public static abstract interface IProvListener
    {
        public abstract void onAccountUpdated(HSLionAccount account, IProvMgr.AccountUpdateResult result);

        public abstract void onAuthenticate(ArrayList<IProvMgr.AuthenticationType> authenticationTypes);

        public abstract void onVerifyCodeReady(IProvMgr.AuthenticationType authenticationType, String verifyCode, String targetAddr);

        public abstract void onVerifyCodeFailed(IProvMgr.AuthenticationType authenticationType, IProvMgr.VerifyCodeError error);
    }

    /**
     * Grouped by operation prefix: CREATE, BIND, UNBIND, REFRESH and LOGOUT, each with its own
     * SUCCESS and error constants. SESSION_INVALID stands alone.
     */
    public static enum AccountUpdateResult
    {
        CREATE_SUCCESS,      CREATE_NETWORK_ERROR,      CREATE_VERIFICATION_ERROR,      CREATE_VERIFICATION_TIMEOUT,      CREATE_ACCOUNT_ALREADY_USED,      CREATE_VERIFY_CODE_NOT_RECEIVED,      CREATE_FAILED,      CREATE_WRONG_NUMBER,      BIND_SUCCESS,      BIND_NETWORK_ERROR,      BIND_VERIFICATION_ERROR,      BIND_VERIFICATION_TIMEOUT,  BIND_VERIFY_CODE_NOT_RECEIVED,  BIND_GOOGLE_ACCOUNT_HAS_MONEY,      BIND_FAIL_TEL_EXISTS_IN_OTHER_ACCOUNT,  BIND_FAILED,  BIND_WRONG_NUMBER,      UNBIND_SUCCESS,      UNBIND_NETWORK_ERROR,      UNBIND_FAIL,      REFRESH_SUCCESS,      REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND,      REFRESH_NETWORK_ERROR,      REFRESH_FAILED,      LOGOUT_SUCCESS,      LOGOUT_NETWORK_ERROR,      LOGOUT_FAILED,      SESSION_INVALID;

        private AccountUpdateResult() {}
    }

    /**
     * Failure reasons passed to onVerifyCodeFailed along with the AuthenticationType that failed.
     */
    public static enum VerifyCodeError
    {
        NETWORK_ERROR,  TOO_OFTEN,  FAILED;

        private VerifyCodeError() {}
    }

    /**
     * Verification channels SMS, UP_SMS and UP_MMS, used by getVerifyCode, create, bind and the
     * listener callbacks.
     */
    public static enum AuthenticationType
    {
        SMS, UP_SMS, UP_MMS;

        private AuthenticationType() {}
    }
}
