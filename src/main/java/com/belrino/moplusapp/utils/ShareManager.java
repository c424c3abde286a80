/*
 * Reads and writes long and string values in one private SharedPreferences file, creating that
 * file on first write.
 */
package com.belrino.moplusapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareManager {

    private SharedPreferences sp;

    public ShareManager(Context context) {
        sp = context.getSharedPreferences("belrino_share_pref", Context.MODE_PRIVATE);
    }

    public long getSharedLong(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }

    /**
     * Uses the first extra argument as the default and ignores the rest; with none, a missing key
     * returns an empty string.
     */
    public String getSharedString(String key, String... defaultValue) {
        if (defaultValue.length > 0) {
            return sp.getString(key, defaultValue[0]);
        } else {
            return sp.getString(key, "");
        }
    }


    public void saveSharedLong(String key, long value ) {
        // commit() writes synchronously on the calling thread before the method returns.
        sp.edit().putLong(key, value).commit();
    }

    public void saveSharedString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }
}
