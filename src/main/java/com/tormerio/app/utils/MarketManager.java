package com.tormerio.app.utils;

import android.content.Context;

import com.tormerio.app.activity.AppContext;

/**
 * The market this build is made for (it bills through Google Play), the market the running copy
 * was installed from (by its installer package), and the group a market belongs to.
 */
public class MarketManager {

    public static final String GOOGLE_PLAY = "GooglePlay";

    public static String getMarket() {
        return GOOGLE_PLAY;
    }

    public static String getCurrentMarket() {
        Context context = AppContext.getContext();
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if ("com.android.vending".equals(installer)) {
            return GOOGLE_PLAY;
        }
        return installer == null ? "Unknown" : installer;
    }

    public static String getMarketGroup(String market) {
        return GOOGLE_PLAY.equals(market) ? "Google" : "Other";
    }
}
