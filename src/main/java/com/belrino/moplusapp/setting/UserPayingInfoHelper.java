/*
 * Keeps a short history of how the user paid in shared preferences and derives a stored
 * classification of the user from it. Each history entry is a JSON object with a timestamp and a
 * UserPayingType name. saveUserPayingTypeList appends to the history and trims it to the latest 10
 * entries. saveUserPayingType counts IAP entries among the most recent ones and stores
 * IapPreferUser or EarnPreferUser, or NonePayingUser when there is no history. getUserPayingType
 * returns the stored name, with NonePayingUser as the default.
 */
package com.belrino.moplusapp.setting;

import android.content.Context;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPayingInfoHelper extends SharePerferenceUtils {

    private static final String JSON_USERPAYINGTYPE_KEY = "UserPayingType";
    private static final String JSON_TIMESTAMP_KEY = "timestamp";
    private static final String SHARE_PREF_USER_PAYING_TYPE = "sharepref_userpayingtype";
    private static final String SHARE_PREF_USER_PAYING_TYPE_LIST = "sharepref_userpayingtype_list";
    private static final int LATEST_10_PAYCOUNT = 10;

    public static enum UserPayingType {
        IapPreferUser,
        EarnPreferUser,
        NonePayingUser
    }

    public UserPayingInfoHelper(Context context) {
        super(context);
    }

    /**
     * Storing null removes both keys, so getUserPayingType falls back to NonePayingUser and the
     * next list save starts a fresh history.
     */
    public void clearData() {
        sharedPreferences.edit().putString(SHARE_PREF_USER_PAYING_TYPE_LIST, null).commit();
        sharedPreferences.edit().putString(SHARE_PREF_USER_PAYING_TYPE, null).commit();
    }

    public String getUserPayingType() {
        return sharedPreferences.getString(SHARE_PREF_USER_PAYING_TYPE, UserPayingType.NonePayingUser.toString());
    }

    public void saveUserPayingType() {
        String lastUserPayingType = sharedPreferences.getString(SHARE_PREF_USER_PAYING_TYPE,
                UserPayingType.NonePayingUser.toString());
        // Null both when no history exists and when the stored text cannot be parsed; either way
        // the user is stored as NonePayingUser.
        JSONArray userPayingTypeList = getJSONArray(SHARE_PREF_USER_PAYING_TYPE_LIST);
        if (userPayingTypeList == null) {
            sharedPreferences.edit().putString(SHARE_PREF_USER_PAYING_TYPE, UserPayingType.NonePayingUser.toString())
                    .commit();
            return;
        }
        // The threshold is configured in percent (60 means 60%) and is divided by 100 below. Both
        // settings fall back to 0 when absent.
        float iapPayingPrecentage = ConfigReader.getFloat(0.0f, new String[] { "Application", "CheckUserPayingType",
                "IapCriticalPercentageInPaying" });
        int recentPayingCount = ConfigReader.getInt(0, new String[] { "Application", "CheckUserPayingType",
                "RecentPayingCount" });
        int iapPayingCount = 0;
        try {

            // caculate the count of user prefer to use IAP as payment method in lastest recentPayingCount
            int j = 0;
            // The window is the last recentPayingCount entries, or the whole list when it is
            // shorter. Example: 10 entries and a count of 4 give j = 6, so indices 9 down to 6 are
            // checked.
            if (recentPayingCount < userPayingTypeList.length()) {
                j = userPayingTypeList.length() - recentPayingCount;
            }

            for (int i = userPayingTypeList.length() - 1; i >= j; --i) {
                JSONObject entry = (JSONObject) userPayingTypeList.get(i);
                if (entry.getString(JSON_USERPAYINGTYPE_KEY).equals(UserPayingType.IapPreferUser.toString())) {
                    ++iapPayingCount;
                }
            }

            // The ratio divides by the configured count, not by the number of entries examined.
            // Example with a threshold of 60 and a count of 5: 3 IAP entries among the last 5 give
            // 0.6 and IapPreferUser. A history of only 2 entries, both IAP, gives 0.4 and
            // EarnPreferUser. A count of 0 always yields EarnPreferUser.
            Logger.info("iapPayingCount = " + iapPayingCount + ", recentPayingCount =" + recentPayingCount
                    + ",iapPayingPrecentage = " + iapPayingPrecentage);

            // caculate user paying type from the IAP share of recent payments
            UserPayingType userPayingType =
                    recentPayingCount > 0 ? (((float) iapPayingCount / recentPayingCount) >= iapPayingPrecentage / 100f ? UserPayingType.IapPreferUser
                            : UserPayingType.EarnPreferUser)
                            : UserPayingType.EarnPreferUser;

            Logger.info("lastUserPayingType = " + lastUserPayingType + ", userPayingType =" + userPayingType);

            // Writes only when the classification changed.
            if (!(userPayingType.toString()).equals(lastUserPayingType)) {
                sharedPreferences.edit().putString(SHARE_PREF_USER_PAYING_TYPE, userPayingType.toString()).commit();
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
            // A history entry missing the UserPayingType key resets the stored type to
            // NonePayingUser.
            sharedPreferences.edit().putString(SHARE_PREF_USER_PAYING_TYPE, UserPayingType.NonePayingUser.toString())
                    .commit();
        }
    }

    /**
     * Appends one entry stamped with the current time. A history that cannot be parsed is replaced
     * by a new one holding only this entry.
     */
    public void saveUserPayingTypeList(UserPayingType userPayingType) {

        JSONObject userPayingTypeEntry = new JSONObject();
        JSONArray userPayingTypeList = getJSONArray(SHARE_PREF_USER_PAYING_TYPE_LIST);
        if (userPayingTypeList == null) {
            userPayingTypeList = new JSONArray();
        }

        try {
            userPayingTypeEntry.put(JSON_TIMESTAMP_KEY, System.currentTimeMillis());
            userPayingTypeEntry.put(JSON_USERPAYINGTYPE_KEY, userPayingType.toString());
            userPayingTypeList.put(userPayingTypeEntry);

            int lestestPayCount = userPayingTypeList.length();
            JSONArray userPayingTypeListNew = new JSONArray();

            Logger.info("lastestPayCount = " + lestestPayCount);

            // just keep latest 10 payment info
            if (lestestPayCount >= LATEST_10_PAYCOUNT) {
                // At 10 or more entries, only the last 10 are copied into a new array. Example: 10
                // stored entries plus the new one make 11, so j = 1 and indices 1 to 10 are kept,
                // dropping the oldest.
                int j = lestestPayCount - LATEST_10_PAYCOUNT;
                for (int i = j; i < lestestPayCount; ++i) {
                    userPayingTypeListNew.put((JSONObject) userPayingTypeList.get(i));
                }
                sharedPreferences.edit().putString(SHARE_PREF_USER_PAYING_TYPE_LIST, userPayingTypeListNew.toString())
                        .commit();
                Logger.info("newUserPayingTypeList = " + userPayingTypeListNew);
            }
            else {
                sharedPreferences.edit().putString(SHARE_PREF_USER_PAYING_TYPE_LIST, userPayingTypeList.toString())
                        .commit();
                Logger.info("oldUserPayingTypeList = " + userPayingTypeList);
            }
        }
        catch (JSONException e) {
            // On a JSON error nothing is written, so the stored history stays as it was.
            e.printStackTrace();
        }
    }

}
