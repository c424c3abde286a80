/*
 * Wraps the app's private preferences file, which is named after the package, and reads stored
 * strings back as JSON arrays. Subclasses use the protected field for their own reads and writes.
 */
package com.belrino.moplusapp.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class SharePerferenceUtils {

    protected SharedPreferences sharedPreferences;

    public SharePerferenceUtils(Context mContext) {
        super();
        this.sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent or empty, and also when the stored text is not a valid
     * JSON array, so callers must check for null.
     */
    public JSONArray getJSONArray(String key) {
        JSONArray jSONArray = null;
        String jsonStr = sharedPreferences.getString(key, "");
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                jSONArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jSONArray;
    }
}
