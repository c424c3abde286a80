/*
 * Holds one vendor's config entry: its provider, its base and current CPM with the rates for
 * moving the current CPM, a per-vendor timeout, and region rules checked against the device's
 * default locale. VendorManager leaves out vendors that fail the region check. In CPM mode it
 * raises or lowers the current CPM after each attempt.
 */
package com.tormerio.d.rewards;

import com.tormerio.sync.Logger;
import com.tormerio.sync.MapReader;
import com.tormerio.rewards.RewardProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Vendor {
    final VendorManager manager;
    RewardProvider type;
    float baseCpm;
    float currentCpm;
    private float cpmIncreaseRate;
    private float cpmDecreaseRate;
    private long timeoutMillis;
    // Keys are case-sensitive. Means in one region.
    private Object regionFilter;
    // Denies the region from next steps. Means not in one region.
    private Object regionException;


    public Vendor(VendorManager manager, RewardProvider type, Map vendorData) {
        this.manager = manager;
        this.type = type;
        baseCpm = MapReader.getFloat(vendorData, "CPM");
        currentCpm = baseCpm;
        cpmIncreaseRate = MapReader.getFloat(vendorData, "CPMIncreaseRate");
        cpmDecreaseRate = MapReader.getFloat(vendorData, "CPMDecreaseRate");
        // TimeOut is given in seconds and defaults to 20; a value of 15 gives 15000 ms.
        timeoutMillis = 1000 * MapReader.getInt(vendorData, 20, new String[]{"TimeOut"});
        regionFilter = vendorData.get("RegionFilter");
        regionException = vendorData.get("RegionException");
    }

    private void logState() {
        Logger.debug("venderType=" + type + ",cpm =" + currentCpm + ",increaseRate =" + cpmIncreaseRate + ",decreaseRate =" + cpmDecreaseRate);
    }

    public RewardProvider getType() {
        return type;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Raises the CPM by the rate but never above baseCpm. With base 2.0, current 1.0 and rate 0.5,
     * it gives 1.5, then 2.25, which is capped to 2.0.
     */
    public void increaseCpm() {
        currentCpm *= (1 + cpmIncreaseRate);
        currentCpm = currentCpm > baseCpm ? baseCpm : currentCpm;
        logState();
    }

    /**
     * Lowers the CPM by the rate with a floor of 0; a rate of 0.2 turns 2.0 into 1.6. A rate above
     * 1 would go negative and is clamped to 0.
     */
    public void decreaseCpm() {
        currentCpm *= (1 - cpmDecreaseRate);
        currentCpm = currentCpm < 0 ? 0 : currentCpm;
        logState();
    }

    public boolean isAllowedInRegion() {
        Locale locale = Locale.getDefault();
        // The comparison uses Locale.toString, such as en_US, so config entries must match that
        // form exactly.
        String localeStr = locale.toString();

        // A filter given as one string or as a list admits only the locales it names; a value of
        // any other type is ignored.
        if (regionFilter != null) {
            List filterList = null;
            if (regionFilter instanceof String) {
                filterList = new ArrayList();
                filterList.add((String) regionFilter);
            } else if (regionFilter instanceof List) {
                filterList = (List) regionFilter;
            }
            if (filterList != null) {
                if (!filterList.contains(localeStr)) {
                    return false;
                }
            }
        }
        // An exception entry rejects the locales it names even when the filter has passed.
        if (regionException != null) {
            List exceptionList = null;
            if (regionException instanceof String) {
                exceptionList = new ArrayList();
                exceptionList.add((String) regionException);
            } else if (regionException instanceof List) {
                exceptionList = (List) regionException;
            }
            if (exceptionList != null) {
                if (exceptionList.contains(localeStr)) {
                    return false;
                }
            }
        }
        return true;
    }
}
