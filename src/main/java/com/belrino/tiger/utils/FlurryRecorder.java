/*
 * Buffers analytics events as a map from event name to parameter map. commit sends every buffered
 * event through AnalyticsTracker, then empties the buffer.
 */
package com.belrino.tiger.utils;

import android.text.TextUtils;

import com.tormerio.app.analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.Set;

public class FlurryRecorder {

    private HashMap flurryMaps; // event name -> parameter map

    public FlurryRecorder() {
        flurryMaps = new HashMap();
    }

    public void addFlurry(String event, String key, String value) {
        HashMap flurryMap = (HashMap) flurryMaps.get(event);
        if (flurryMap == null) {
            flurryMap = new HashMap();
            flurryMaps.put(event, flurryMap);
        }
        // An empty key or value is dropped, but the event is still recorded above and is later
        // logged without that parameter.
        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(key)) {
            flurryMap.put(key, value);
        }
    }

    public void clear() {
        flurryMaps.clear();
    }

    public void commit() {
        Set flurryMapsKeySet = flurryMaps.keySet();
        for (Object aFlurryMapsKeySet : flurryMapsKeySet) {
            String key = (String) aFlurryMapsKeySet;
            HashMap flurryMap = (HashMap) flurryMaps.get(key);
            // Events without parameters use the name-only logEvent.
            if (flurryMap.isEmpty()) {
                AnalyticsTracker.logEvent(key);
            } else {
                AnalyticsTracker.logEvent(key, flurryMap);
            }
        }

        // Clearing after sending means each buffered event is logged once.
        flurryMaps.clear();
    }
    
    public boolean isEmpty() {
        return flurryMaps.isEmpty();
    }

    public boolean isFlurryExist(String event, String key) {
        boolean result = false;
        HashMap flurryMap = (HashMap) flurryMaps.get(event);
        if (flurryMap != null) {
            // True only when the key is present with a non-null value.
            result = (flurryMap.get(key) != null);
        }
        return result;
    }
    
    public void remove(String event) {
        HashMap flurryMap = (HashMap) flurryMaps.get(event);
        // An absent event is left alone, so removing it does nothing.
        if (flurryMap != null) {
            flurryMaps.remove(event);
        }
    }
}
