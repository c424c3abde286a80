/*
 * Lets other components supply and receive per-action JSON, keyed by the string from getDataKey.
 */
package com.tormerio.account.api;

import org.json.JSONObject;

public interface AccountDataProvider {
    JSONObject getAccountData(AccountAction accountAction);

    String getDataKey(AccountAction accountAction);

    void setAccountData(AccountAction accountAction, JSONObject data);
}
