/*
 * Wraps one sub_accounts JSON entry. Each getter reads its field on demand and falls back to null,
 * UNKNOWN or false when the field is missing. Verification levels nest: server verification also
 * counts as client verification.
 */
package com.tormerio.account;

import com.tormerio.account.api.SubAccountBase;
import com.tormerio.account.model.AccountType;

import org.json.JSONException;
import org.json.JSONObject;

public class SubAccount extends SubAccountBase {
    JSONObject json;

    public SubAccount(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getSid() {
        String sid = null;
        try {
            sid = this.json.getString("sid");
        } catch (JSONException e) {
        }
        return sid;
    }

    /**
     * A missing "acnt_typ" yields UNKNOWN. Any present string goes to AccountType.fromName.
     */
    @Override
    public AccountType getAccountType() {
        AccountType accountType = AccountType.UNKNOWN;
        try {
            return AccountType.fromName(this.json.getString("acnt_typ"));
        } catch (JSONException e) {
            return accountType;
        }
    }

    /**
     * Both "ClientVerified" and "ServerVerified" return true, so a server-verified account passes
     * this check too. Comparison is case-sensitive.
     */
    @Override
    public boolean isClientVerified() {
        boolean verified = false;
        try {
            String string = this.json.getString("vrfy_typ");
            if (string.equals("ClientVerified") || string.equals("ServerVerified")) {
                verified = true;
            }
            return verified;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Only the exact string "ServerVerified" returns true. A missing field returns false.
     */
    @Override
    public boolean isServerVerified() {
        boolean verified = false;
        try {
            if (this.json.getString("vrfy_typ").equals("ServerVerified")) {
                verified = true;
            }
            return verified;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Equality depends on account type alone. Two entries with different sids but the same type
     * compare equal, which lets list lookups such as remove or contains find a sub-account by
     * type.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SubAccount) {
            return ((SubAccount) obj).getAccountType().equals(getAccountType());
        }
        return false;
    }
}
