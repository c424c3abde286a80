/*
 * Turns the result of an account connect into a main account holding one LionSubAccount per
 * returned sub-account, and answers lookups over that list by account name or type string. The
 * constructor also fetches the local row id from AccountDao and restores the display name from a
 * preferences file named by the config value under HSConfigKey.PACAKGE_NAME. The static helpers
 * use the same preferences file: clear drops the display name, hasStoredLionAccount reports
 * whether an encoded account blob is kept, and onVersionUpgrade moves a legacy blob under
 * ACCOUNT_KEY and resubmits its sub-accounts through AccountSubmitter. Name lookups scan the list
 * in order, so the first match wins.
 */
package com.belrino.tiger.prov;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.SubAccountBase;
import com.tormerio.account.model.AccountType;
import com.tormerio.account.sync.AccountSubmitter;
import com.tormerio.account.sync.SubAccount;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer.HSConfigKey;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.ILionSubAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.dao.AccountDao;
import com.belrino.tiger.dao.DBHelper;
import com.belrino.tiger.phone.EngineTigerImpl;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LionAccount extends HSLionAccount {
    /**
     * Field names inside the Base64-encoded JSON account blob that onVersionUpgrade decodes.
     */
    private static final String MAIN_ACCOUNT = "mainAccount";
    private static final String SUB_ACCOUNTS = "subAccounts";
    private static final String MAIN_ID = "id";
    private static final String SESSION_ID = "sessionId";
    private static final String TYPE = "type";
    private static final String ACCOUNT_NAME = "accountName";
    /**
     * Keys in the preferences file; the two PREVIOUS keys are the legacy blob locations, chosen by
     * app id in onVersionUpgrade.
     */
    private static final String DISPLAY_NAME = "display_name";
    private static final String ACCOUNT_KEY = "acntk";
    private static final String PREVIOUS_ACCOUNT_KEY_BELRINO = "d";
    private static final String PREVIOUS_ACCOUNT_KEY_HITALK = "b";

    private String         mainID;
    private String         sessionID;
    /**
     * Local database row id for mainID from AccountDao; setId can replace it later.
     */
    private long           _id;
    private ArrayList<LionSubAccount> lionSubAccounts = new ArrayList<>();
    private String displayName;
    /**
     * Lazy cache for getAccountCountryCode; an empty string means no region has been resolved yet.
     */
    private String countryCode = "";

    /**
     * With a null connectResult the ids and display name stay null, _id stays 0 and the
     * sub-account list stays empty.
     */
    public LionAccount(AccountBase connectResult) {
        if (connectResult != null) {
            mainID = connectResult.getMid();
            sessionID = connectResult.getSessionId();

            // Unchecked cast; the list keeps the server's order, and every name lookup below
            // depends on that order.
            for (SubAccountBase subAccount : (List<SubAccountBase>) connectResult.getSubAccounts()) {
                lionSubAccounts.add(new LionSubAccount(connectResult, subAccount));
            }

            // Must run after mainID is assigned, since the lookup is keyed on it.
            _id = AccountDao.getInstance().getAccountId(mainID);
            countryCode = "";
            // The name the user gave (setDisplayName) outlives each rebuild of the account.
            displayName = DBHelper.getInstance().getContext().getSharedPreferences(EngineTigerImpl.getInstance().getConfig()
                    .getString(HSConfigKey.PACAKGE_NAME), Context.MODE_PRIVATE).getString(DISPLAY_NAME, null);
        }
    }

    /**
     * Removes only the display name; a stored account blob under ACCOUNT_KEY stays in place.
     */
    public static void clear(Context context) {
        String spName = EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.PACAKGE_NAME);
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        sp.edit().remove(DISPLAY_NAME).commit();
    }

    /**
     * Checks only that a non-empty string is present under ACCOUNT_KEY; its content is not decoded
     * or validated here.
     */
    public static boolean hasStoredLionAccount(Context context) {
        String spName = EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.PACAKGE_NAME);
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        String storedAccount = sp.getString(ACCOUNT_KEY, null);

        Logger.debug("load() storedAccount exists:" + !TextUtils.isEmpty(storedAccount));

        if (!TextUtils.isEmpty(storedAccount)) {
            return true;
        }

        return false;
    }

    /**
     * Migrates the legacy blob for the current app id, then decodes whatever sits under
     * ACCOUNT_KEY and submits its Google and phone sub-accounts. The blob is deleted only after a
     * successful submit, so any early return leaves it for a later call.
     */
    public static void onVersionUpgrade(Context context) {
        String spName = EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.PACAKGE_NAME);
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);

        String previousKey = null;
        switch (EngineTigerImpl.getInstance().getConfig().getAppId()) {
        case BELRINO:
        case GVPHONE:
            previousKey = PREVIOUS_ACCOUNT_KEY_BELRINO;

            break;
        case HITALK:
            previousKey = PREVIOUS_ACCOUNT_KEY_HITALK;

            break;
        // Other app ids return here without reading ACCOUNT_KEY, so no blob is submitted for them.
        default:
            return;
        }

        String oldAccount = sp.getString(previousKey, null);

        // The legacy value is plain JSON text; encoding it as Base64 puts it in the same format
        // the decode below expects, and it overwrites any existing ACCOUNT_KEY value.
        if (!TextUtils.isEmpty(oldAccount)) {
            String encodedAccount;

            try {
                encodedAccount = Base64.encodeToString(oldAccount.getBytes("UTF-8"), Base64.DEFAULT);
                sp.edit().putString(ACCOUNT_KEY, encodedAccount).commit();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sp.edit().remove(previousKey).commit();
        }

        String storedAccount = sp.getString(ACCOUNT_KEY, null);

        if (!TextUtils.isEmpty(storedAccount)) {
            String mainId;
            String sessionId;
            JSONObject json = null;
            JSONArray subAccounts = null;
            int count = 0;
            boolean result = false;
            ArrayList<SubAccount> submitList = new ArrayList<>();
            try {
                // Expected shape: an object with mainAccount holding id and sessionId, plus a
                // subAccounts array whose entries carry type and accountName.
                byte[] tmpResult = Base64.decode(storedAccount, Base64.DEFAULT);
                String accountData = new String(tmpResult, "UTF-8");

                json = new JSONObject(accountData);
                try {
                    JSONObject mainAccount = json.getJSONObject(MAIN_ACCOUNT);
                    mainId = mainAccount.getString(MAIN_ID);
                    // A missing or empty id or session id returns with the blob still stored.
                    if (TextUtils.isEmpty(mainId)) {
                        return;
                    }
                    sessionId = mainAccount.getString(SESSION_ID);
                    if (TextUtils.isEmpty(sessionId)) {
                        return;
                    }
                    subAccounts = json.getJSONArray(SUB_ACCOUNTS);
                    count = subAccounts.length();
                    // Entries whose type is neither the GOOGLE nor the TEL string are skipped;
                    // e.g. entries typed GOOGLE, TEL and something else yield two SubAccounts.
                    for (int it = 0; it < count; it++) {
                        JSONObject sub = subAccounts.getJSONObject(it);
                        AccountType type;
                        if (SubAccountType.GOOGLE.getString().equals(sub.getString(TYPE))) {
                            type = AccountType.GOOGLE;
                        } else if (SubAccountType.TEL.getString().equals(sub.getString(TYPE))) {
                            type = AccountType.PHONE;
                        } else {
                            continue;
                        }

                        submitList.add(new SubAccount(sub.getString(ACCOUNT_NAME), type, ""));
                    }
                    result = submitList.isEmpty() ? false : true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            } catch (Exception e) {
                Logger.error("load(), parse stored account error!");
                return;
            }

            // Nothing is submitted when no usable sub-account was found, and in that case the blob
            // is kept.
            if (result) {
                if (AccountSubmitter.submitAccount(context, mainId, sessionId, null, submitList)) {
                    sp.edit().remove(ACCOUNT_KEY).commit();
                }
            }
        }
    }

    /**
     * Takes the first TEL sub-account's name and parses it with region "ZZ", which libphonenumber
     * treats as unknown, so only numbers in international form with a leading plus resolve, e.g.
     * one starting "+44" gives "GB". With no TEL sub-account, or a parse failure, the cache stays
     * empty and the next call tries again.
     */
    public String getAccountCountryCode() {
        if (countryCode.length() == 0) {
            String tel = "";

            for (LionSubAccount account : lionSubAccounts) {
                if (account.getType().equals(SubAccountType.TEL.getString())) {
                    tel = account.getAccountName();

                    break;
                }
            }

            if (tel.length() != 0) {
                try {
                    PhoneNumber pn = PhoneNumberUtil.getInstance().parse(tel, "ZZ");
                    countryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(pn);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            }

            return countryCode;
        }

        return countryCode;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public long getId() {
        return _id;
    }

    @Override
    public String getMainId() {
        return mainID;
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * Returns the first sub-account whose name equals accountName, or null when none matches.
     */
    public ILionSubAccount getSipAccount(String accountName) {
        LionSubAccount account = null;

        for (LionSubAccount acc : lionSubAccounts) {
            if (acc.getAccountName().equals(accountName)) {
                account = acc;

                break;
            }
        }

        return account;
    }

    @Override
    public ArrayList getSubAccounts(SubAccountType subAccountType) {
        ArrayList list = new ArrayList();

        for (LionSubAccount account : lionSubAccounts) {
            if (account.getType().equals(subAccountType.getString())) {
                list.add(account);
            }
        }

        return list;
    }

    /**
     * Returns the sub id of the first account with this name, or null when no name matches.
     */
    public String getSubId(String accountName) {
        for (LionSubAccount account : lionSubAccounts) {
            if (account.getAccountName().equals(accountName)) {
                return account.getSubId();
            }
        }

        return null;
    }

    public boolean hasSubAccounts() {
        return !lionSubAccounts.isEmpty();
    }

    /**
     * Returns false when no sub-account has this name, the same result as an unverified one.
     */
    public boolean isSubAccountVerified(String subAccount) {
        for (LionSubAccount account : lionSubAccounts) {
            if (account.getAccountName().equals(subAccount)) {
                return account.isVerified();
            }
        }

        return false;
    }

    /**
     * Null is stored as "" and other values are trimmed, e.g. " Home " becomes "Home". The value
     * is committed to preferences so that a LionAccount built later picks it up in its
     * constructor.
     */
    @Override
    public void setDisplayName(String displayName) {
        if (displayName == null) {
            this.displayName = "";
        } else {
            this.displayName = displayName.trim();
        }

        String spName = EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.PACAKGE_NAME);
        SharedPreferences sp = DBHelper.getInstance().getContext().getSharedPreferences(spName, Context.MODE_PRIVATE);
        sp.edit().putString(DISPLAY_NAME, this.displayName).commit();
    }

    public void setId(long id) {
        this._id = id;
    }
}
