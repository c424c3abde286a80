/*
 * Logs analytics events through AppEvents, adding the "Market" default to each, and reacts to the
 * session start and end events by calling the optional Callback and logging app opened, closed,
 * install and market info. The observers are registered in the static initializer, so they exist
 * only once the class has been initialized, for example by a first setCallback or logEvent call.
 * The callback is one static field: setting it again replaces the previous one, and null turns the
 * callbacks off.
 */
package com.tormerio.app.analytics;

import com.tormerio.app.activity.session.ActivityRegistry;
import com.tormerio.app.utils.MarketManager;
import com.tormerio.commons.notification.EventCenter;
import com.tormerio.commons.notification.EventReceiver;
import com.tormerio.sync.EventData;
import com.tormerio.sync.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the app's analytics events (AppEvents.logEvent), each with the default values, and follows
 * the usage sessions ActivityRegistry sends on the EventCenter, telling the app's Callback.
 */
public class AnalyticsTracker {

    public interface Callback {
        void onSessionStart(boolean newUser);

        void onSessionEnd();

        Map<String, String> getAppSpecificMapForZone(String zoneName);

        Map<String, String> getAppSpecificMapForCategory(String pNumber, String pId);

        Map<String, Long> getAppSpecificMapForCategoryMetrics(String pNumber, String pId);
    }

    private static Callback callback;

    static {
        EventCenter.addObserver(ActivityRegistry.SESSION_START, new EventReceiver() {
            public void onReceive(String eventName, EventData eventData) {
                // ActivityRegistry raises the usage count before it sends SESSION_START, so the
                // first recorded session reads 1 here and counts as a new user.
                boolean newUser = ActivityRegistry.getInstance().getUsageCount() == 1;
                if (callback != null) {
                    callback.onSessionStart(newUser);
                }
                if (newUser) {
                    // Install and market info are logged only for that new user; the
                    // restricted-user and app-opened events are logged on every start.
                    AppEvents.logAppInstall();
                    AppEvents.logMarketInfo();
                }
                AppEvents.logRestrictedUser();
                AppEvents.logAppOpened(null);
            }
        });
        EventCenter.addObserver(ActivityRegistry.SESSION_END, new EventReceiver() {
            public void onReceive(String eventName, EventData eventData) {
                if (callback != null) {
                    callback.onSessionEnd();
                }
                AppEvents.logAppClosed(null);
            }
        });
    }

    public static void setCallback(Callback cb) {
        callback = cb;
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map values) {
        Map<String, String> defaults = new HashMap<String, String>();
        defaults.put("Market", MarketManager.getMarket());
        AppEvents.logEvent(eventId, defaults, values);
    }

    public static void logEvent(String eventId, String key, String value) {
        Map<String, String> values = new HashMap<String, String>();
        values.put(key, value);
        logEvent(eventId, values);
    }

    public static void track(String eventId, Map values) {
        logEvent(eventId, values);
    }

    public static void track(String eventId, String key, String value) {
        logEvent(eventId, key, value);
    }

    /**
     * The single value goes under the key "Info".
     */
    public static void track(String eventId, String value) {
        logEvent(eventId, "Info", value);
    }

    public static void setUserProperties(String userKey, Map properties) {
        // Only written to the log; no analytics call is made.
        Logger.log("setUserProperties: " + userKey + " = " + properties);
    }

    public static void clearUserProperties(String userKey) {
        Logger.log("clearUserProperties: " + userKey);
    }
}
