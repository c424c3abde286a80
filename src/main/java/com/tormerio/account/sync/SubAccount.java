/*
 * Holds one linked sub-account and writes it as a JSON object for the "sub_accounts" array.
 */
package com.tormerio.account.sync;

import com.tormerio.account.model.AccountType;

import org.json.JSONException;
import org.json.JSONObject;

public class SubAccount {

    private String sid;
    private String accountType;
    private String userName;
    
    public SubAccount(String sid, AccountType accountType, String userName) {
        this.sid = sid;
        // Stores the enum's lower-case name; a null type throws here.
        this.accountType = accountType.getLowerCaseName();
        this.userName = userName;
    }
    
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so a null field is left out of the object rather than
            // written.
            json.putOpt("sid", sid);
            json.putOpt("acnt_typ", accountType);
            json.putOpt("usr_nm", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
