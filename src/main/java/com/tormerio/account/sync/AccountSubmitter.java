/*
 * Builds the account record from a main account id, a session id, an optional push setting and
 * sub-accounts. It persists the record as the valid main account only when no account is already
 * held. The JSON has a "main_account" object and a "sub_accounts" array made from each
 * SubAccount's toJson. Returns true only when the record was saved.
 */
package com.tormerio.account.sync;

import android.content.Context;

import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountSessionState;
import com.tormerio.account.AccountManager2;
import com.tormerio.account.MainAccountInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSubmitter {

    public static boolean submitAccount(Context context, String mid, String sessionId, String pushSetting, List<SubAccount> subAccountList) {

        // Both ids are required; a null in either returns false before anything is built.
        if (mid == null || sessionId == null) {
            return false;
        }
        JSONObject accountJson = new JSONObject();
        try {
            JSONObject mainAccountJson = new JSONObject();
            mainAccountJson.put("mid", mid);
            mainAccountJson.put("sesn_id", sessionId);
            // The push setting key is left out entirely when null.
            if (pushSetting != null) {
                mainAccountJson.put("psh_ntfctn_set", pushSetting);
            }
            accountJson.put("main_account", mainAccountJson);
             
            JSONArray subAccountArray = new JSONArray();
            // The list must be non-null; an empty list gives an empty array.
            for (SubAccount subAccount : subAccountList) {
                subAccountArray.put(subAccount.toJson());
            }
            accountJson.put("sub_accounts", subAccountArray);
        } catch (JSONException e) {
            // A JSON build failure returns false without saving.
            e.printStackTrace();
            return false;
        }

        // Only stored when no account is currently present
        if (AccountApi.getInstance() == null || AccountApi.getInstance().getAccount() == null) {
            MainAccountInfo mainAccountInfo = new MainAccountInfo(context, accountJson);
            mainAccountInfo.setSessionState(AccountSessionState.VALID);
            mainAccountInfo.save();

            // The record is saved to storage even when AccountApi has no instance; the in-memory
            // manager is only updated when it does.
            if (AccountApi.getInstance() != null) {
                AccountManager2.getInstance2().setAccountInfo(mainAccountInfo);
            }

            return true;
        } else {
            return false;
        }
    }
}
