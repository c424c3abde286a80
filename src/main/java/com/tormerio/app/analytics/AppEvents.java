/*
 * Builds analytics events from market, usage, device and config data and sends them through
 * AnalyticsTracker.track under fixed event names. Usage count and time from the ActivityRegistry
 * singleton become coarse bucket labels, and an optional caller map can add or replace keys.
 * logEvent only dumps event maps to Logger when it is enabled and sends nothing.
 */
package com.tormerio.app.analytics;

import android.os.Build;
import android.text.TextUtils;

import com.tormerio.app.activity.session.ActivityRegistry;
import com.tormerio.app.utils.AppInstallUtils;
import com.tormerio.app.utils.MarketManager;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

class AppEvents {
    public static void logMarketInfo() {
        // Market group is looked up from the raw market, not the current market, and location is
        // the default locale's country.
        Map<String, String> values = new HashMap<String, String>();
        values.put("CurrentMarket", MarketManager.getCurrentMarket());
        values.put("Market", MarketManager.getMarket());
        values.put("MarketGroup", MarketManager.getMarketGroup(MarketManager.getMarket()));
        values.put("Location", Locale.getDefault().getCountry());
        AnalyticsTracker.track("MarketInfo", values);
    }

    public static void logEvent(String eventID, Map defaultValues, Map eventValues) {
        if (Logger.isEnabled()) {
            Logger.log("***********************************************");

            Logger.log("logEvent: eventID = " + eventID);

            Logger.log("\tdefault values: ");
            // defaultValues is iterated without a null check, so it must not be null; eventValues
            // below may be null.
            Iterator iterator = defaultValues.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                // Keys and values are cast to String, so maps holding other types throw
                // ClassCastException here.
                Logger.log("\t\tkey = " + (String)entry.getKey() + ", value = " + (String)entry.getValue());
            }
            Logger.log("\tevent values: ");
            if (null != eventValues) {
                iterator = eventValues.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    Logger.log("\t\tkey = " + (String)entry.getKey() + ", value = " + (String)entry.getValue());
                }
            }

            Logger.log("***********************************************");
        }
    }

    public static void logAppOpened(Map appOpenParam) {
        Map<String, String> map = new HashMap<String, String>();

        int count = ActivityRegistry.getInstance().getUsageCount();
        // Buckets are half-open: a count of 7 gives "5-9", 50 gives "50-99", and 100 or more gives
        // "100+".
        map.put("UsageCount", count < 5 ? "0-4" : (count >= 5 && count < 10 ? "5-9" : (count >= 10 && count < 50 ? "10-49" : (count >= 50 && count < 100 ? "50-99" : "100+"))));

        int seconds = (int) ActivityRegistry.getInstance().getUsageTime();
        // Thresholds treat the value as seconds with inclusive upper bounds: 300 gives "0-5min",
        // 301 gives "5-10min"; the int cast drops any fraction.
        map.put("UsageTime", seconds <= 300 ? "0-5min" : (seconds > 300 && seconds <= 600 ? "5-10min" : (seconds > 600 && seconds <= 1800 ? "10-30min" : (seconds > 1800 && seconds <= 3600 ? "30-60min" : "1hour+"))));

        map.put("Firmware", Build.VERSION.RELEASE);

        if (appOpenParam != null) {
            // Added last, so caller keys replace UsageCount, UsageTime or Firmware.
            map.putAll(appOpenParam);
        }

        AnalyticsTracker.track("App_Opened", map);
    }

    public static void logAppInstall() {
        AnalyticsTracker.track("App_Install_Location", "Location", AppInstallUtils.isInstalledOnSdcard() ? "SD Card" : "PhoneMemory");
    }

    public static void logAppClosed(Map appCloseParam) {
        AnalyticsTracker.track("App_Closed", appCloseParam);
    }

    public static void logRestrictedUser() {
        String info = ConfigReader.getRestrictedUserInfo();
        if (!TextUtils.isEmpty(info)) {
            AnalyticsTracker.track("RestrictedUserInfo", info);
        }
    }
}
