/*
 * Stages user-property values per key and sends them to AnalyticsTracker in one flush, after which
 * the batch is emptied.
 */
package com.tormerio.contacts.util;

import android.text.TextUtils;

import com.tormerio.app.analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.Set;

public class PrefsBatchWriter {
    
    private HashMap pendingPrefs;
    
    public PrefsBatchWriter() {
        pendingPrefs = new HashMap();
    }
    
    public void stageValue(String key, String property, String value) {
        // The key is registered even when property or value is empty, so staging only empty values
        // for a key makes flush clear that key's properties.
        HashMap trackingParams = (HashMap) pendingPrefs.get(key);
        if (trackingParams == null) {
            trackingParams = new HashMap();
            pendingPrefs.put(key, trackingParams);
        }
        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(property)) {
            trackingParams.put(property, value);
        }
    }
    
    /**
     * Each key gets exactly one tracker call: set with its map, or clear when its map is empty.
     */
    public void flush() {
        Set<String> keys = pendingPrefs.keySet();
        for (String key : keys) {
            HashMap trackingProperties = (HashMap) pendingPrefs.get(key);
            if (trackingProperties.isEmpty()) {
                AnalyticsTracker.clearUserProperties(key);
            } else {
                AnalyticsTracker.setUserProperties(key, trackingProperties);
            }
        }
        pendingPrefs.clear();
    }

}
