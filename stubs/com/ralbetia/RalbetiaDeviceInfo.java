/*
 * Stand-in: the Ralbetia ad SDK's device registration, which can't be had here. Registration never completes, so
 * the publisher id stays null and every show or fetch in Ralbetia answers AppNotRegistered: nothing available.
 */
package com.ralbetia;

import android.content.Context;

public class RalbetiaDeviceInfo {
    public interface Listener {
        void onFinished();
    }

    private static String publisherId;
    private static RalbetiaDeviceInfo instance;
    private String userId;

    /** The listener is not called: there is no Ralbetia server to register with. */
    public static void initialize(Context context, String pubId, String customerUserId, Listener listener) {
    }

    public static String getPublisherId() {
        return publisherId;
    }

    public static RalbetiaDeviceInfo getInstance() {
        return instance;
    }

    public String getUserId() {
        return userId;
    }

    public static String getDevicePlatform() {
        return "android";
    }

    public static void setClientType(String type) {
    }
}
