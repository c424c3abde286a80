/*
 * Names the account operations. DataProviderRunnable uses these values as keys for registered data
 * providers and passes them to each provider.
 */
package com.tormerio.account.api;

public enum AccountAction {
    SIGNIN,
    LOGOUT,
    BIND,
    UNBIND,
    UPDATE,
    VALIDATE
}
