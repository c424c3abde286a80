/*
 * Holds the signed-in main account, parsed from JSON with a main_account object and a sub_accounts
 * array. The JSON is persisted in the package-named SharedPreferences under "ma_str", passing
 * through AesBase64Codec. load and save are the read and write paths. The session state is stored
 * separately under "sp_account_session_state". Getters read fields lazily from the parsed JSON and
 * return null or 0 when a field is missing.
 */
package com.tormerio.account;

import android.content.Context;
import android.text.TextUtils;

import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.AccountSessionState;
import com.tormerio.account.util.AesBase64Codec;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainAccountInfo extends AccountBase {
    private Context context;
    private JSONObject json;
    private JSONObject mainAccountJson;
    private JSONArray subAccountsJson;

    /**
     * A JSONException is printed and leaves the object partly built. If main_account is missing,
     * both the sub-account list and mainAccountJson stay null. If a later sub-account entry is
     * malformed, the list keeps only the entries parsed before it.
     */
    public MainAccountInfo(Context context, JSONObject json) {
        this.context = context;
        try {
            this.json = json;
            this.mainAccountJson = this.json.getJSONObject("main_account");
            this.subAccountsJson = this.json.getJSONArray("sub_accounts");
            this.subAccounts = new ArrayList();
            for (int i = 0; i < this.subAccountsJson.length(); i++) {
                JSONObject subAccountJson = this.subAccountsJson.getJSONObject(i);
                SubAccount subAccount = new SubAccount(subAccountJson);
                this.subAccounts.add(subAccount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateSessionState();
    }

    /**
     * Returns null when nothing is stored, when the decoded string is empty, or when decoding or
     * parsing throws.
     */
    public static MainAccountInfo load(Context context) {
        MainAccountInfo info = null;
        String string = context.getSharedPreferences(context.getPackageName(), 0).getString("ma_str", null);
        if (string != null) {
            try {
                string = AesBase64Codec.decrypt(string);
                if (!TextUtils.isEmpty(string)) {
                    info = new MainAccountInfo(context, new JSONObject(string));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Marks the session VALID only when no state has ever been stored and a non-empty mid exists.
     * A stored INVALID is therefore left as is.
     */
    private void updateSessionState() {
        if (this.context.getSharedPreferences(this.context.getPackageName(), 0).getString("sp_account_session_state", "").length() <= 0
                && getMid() != null && getMid().length() > 0) {
            setSessionState(AccountSessionState.VALID);
        }
    }

    /**
     * A null json erases the stored account instead of writing it. commit writes synchronously.
     */
    public void save() {
        if (this.json == null) {
            this.context.getSharedPreferences(this.context.getPackageName(), 0).edit().remove("ma_str").commit();
        } else {
            this.context.getSharedPreferences(this.context.getPackageName(), 0).edit().putString("ma_str", AesBase64Codec.encrypt(this.json.toString())).commit();
        }
    }

    /**
     * The enum's name is stored, which getSessionState later compares against "VALID".
     */
    public void setSessionState(AccountSessionState state) {
        this.context.getSharedPreferences(this.context.getPackageName(), 0).edit().putString("sp_account_session_state", state.name()).commit();
    }

    @Override
    public String getMid() {
        String mid = null;
        if (this.mainAccountJson == null) {
            return mid;
        }
        try {
            mid = this.mainAccountJson.getString("mid");
        } catch (JSONException e) {
        }
        return mid;
    }

    @Override
    public String getSessionId() {
        String sessionId = null;
        if (this.mainAccountJson == null) {
            return sessionId;
        }
        try {
            sessionId = this.mainAccountJson.getString("sesn_id");
        } catch (JSONException e) {
        }
        return sessionId;
    }

    /**
     * Returns 0 when there is no main account or no numeric "updt_tm" field.
     */
    public long getUpdateTime() {
        long updateTime = 0;
        if (this.mainAccountJson == null) {
            return updateTime;
        }
        try {
            updateTime = this.mainAccountJson.getLong("updt_tm");
        } catch (JSONException e) {
        }
        return updateTime;
    }

    /**
     * The comparison ignores case, and any other value, including the empty default, reads as
     * INVALID.
     */
    public AccountSessionState getSessionState() {
        return this.context.getSharedPreferences(this.context.getPackageName(), 0).getString("sp_account_session_state", "").equalsIgnoreCase("VALID") ? AccountSessionState.VALID : AccountSessionState.INVALID;
    }
}
