package com.tormerio.app.info;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerio.app.activity.AppContext;
import com.tormerio.app.utils.MarketManager;

/**
 * The market the app was first installed from: the current market seen on the first call, kept
 * in preferences for every later call.
 */
public class MarketInfo {

    public static String getOriginalMarket() {
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences("market_info", Context.MODE_PRIVATE);
        String market = prefs.getString("original_market", null);
        if (market == null) {
            market = MarketManager.getCurrentMarket();
            prefs.edit().putString("original_market", market).commit();
        }
        return market;
    }
}
