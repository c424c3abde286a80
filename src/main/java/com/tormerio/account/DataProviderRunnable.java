/*
 * Pushes server-returned JSON back into the data providers registered for an account action. Each
 * provider gets only the sub-object stored under its own key.
 */
package com.tormerio.account;

import com.tormerio.account.api.AccountAction;
import com.tormerio.account.api.AccountDataProvider;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

class DataProviderRunnable implements Runnable {
    private final AccountAction action;
    final AccountManager2 manager;
    private final JSONObject data;

    DataProviderRunnable(AccountManager2 manager, AccountAction action, JSONObject data) {
        this.manager = manager;
        this.action = action;
        this.data = data;
    }

    /**
     * The provider list is copied while holding the infoProviders lock, so setAccountData calls
     * run without the lock and are unaffected by concurrent registrations.
     */
    @Override
    public void run() {
        ArrayList<AccountDataProvider> arraylist = null;
        synchronized (this.manager.infoProviders) {
            if( this.manager.infoProviders.get(this.action) == null)
                return;
            else
                arraylist = new ArrayList<>((Collection<? extends AccountDataProvider>) this.manager.infoProviders.get(this.action));
        }
        if (arraylist == null) {
            return;
        }
        // For example, with data {"profile":{...}} and a provider whose key is "profile", that
        // provider receives the inner object. A provider whose key is absent is skipped. A
        // non-object value throws JSONException, which is printed, and the loop moves on to the
        // next provider.
        for (AccountDataProvider provider : arraylist) {
            if (this.data.has(provider.getDataKey(this.action))) {
                try {
                    JSONObject providerData = this.data
                            .getJSONObject(provider.getDataKey(this.action));
                    if (providerData != null) {
                        provider.setAccountData(this.action, providerData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
