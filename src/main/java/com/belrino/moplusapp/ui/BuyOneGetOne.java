/*
 * Tracks the buy-one-get-one promotion in a preferences file named after the package. doFirstShow
 * stores a start time and a show flag and opens the promotion page. needShowBulletin reports
 * whether the flag is set and the configured window since that start is still open. check starts
 * the promotion the first time, or stores the flag as false once the window has passed;
 * BulletinBoardProvider uses needShowBulletin to pick the promotion board.
 */
package com.belrino.moplusapp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormerio.app.activity.AppContext;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;

public class BuyOneGetOne {
    private static BuyOneGetOne instance;
    private static final String SHARE_PREF_KEY_START_BUY_ONE_GET_ONE_TIMESTAMP = "start_buy_one_get_one_timestamp";
    private static final String SHARE_PREF_KEY_SHOW_BUY_ONE_GET_ONE_BULLETIN = "show_buy_one_get_one_bulletin";

    /**
     * Lazily created shared instance.
     */
    public static BuyOneGetOne getInstance() {
        if (instance == null) {
            instance = new BuyOneGetOne();
        }
        return instance;
    }
    
    public void check(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppContext.getContext().getPackageName(), Context.MODE_PRIVATE);
        long timestamp = sharedPreferences.getLong(SHARE_PREF_KEY_START_BUY_ONE_GET_ONE_TIMESTAMP, 0);
        // 0 means no start time was ever stored.
        if (timestamp == 0) {
            Logger.logMessage("first alert is showed, but no BuyOneGetOne timestamp.");
            doFirstShow(context);
        } else {
            Log.i("BuyOneGetOne", "needShowBulletin" + needShowBulletin(context));
            // After the window ends the flag is stored as false; the start time stays, so check
            // never calls doFirstShow again.
            if (!needShowBulletin(context)) {
                setNeedShowBulletin(context, false);
            }
        }
    }

    public void doFirstShow(Context context) {
        // Does nothing unless the config marks the promotion available.
        if (ConfigReader.readBoolean("Application", "Promotion", "Buy1Get1", "FromGoogleVoiceNotFreeAlert", "IsPromotionAvailable")) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AppContext.getContext().getPackageName(), Context.MODE_PRIVATE);
            sharedPreferences.edit().putLong(SHARE_PREF_KEY_START_BUY_ONE_GET_ONE_TIMESTAMP, System.currentTimeMillis()).commit();
            setNeedShowBulletin(context, true);
            showPage(context, false);
        }
    }

    public boolean needShowBulletin(Context context) {
        boolean needShow = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppContext.getContext().getPackageName(), Context.MODE_PRIVATE);
        boolean showBOGOBulletin = sharedPreferences.getBoolean(SHARE_PREF_KEY_SHOW_BUY_ONE_GET_ONE_BULLETIN, false);
        if (showBOGOBulletin) {
            long timestamp = sharedPreferences.getLong(SHARE_PREF_KEY_START_BUY_ONE_GET_ONE_TIMESTAMP, 0);
            if (timestamp != 0) {

                int EndTimeByMinute = ConfigReader.readInt(new String[] { "Application", "Promotion", "Buy1Get1", "FromGoogleVoiceNotFreeAlert", "EndTimeByMinute" });
                Log.i("BuyOneGetOne", "second \uff1d" + (System.currentTimeMillis() - timestamp) / 1000 + ",duration = " + EndTimeByMinute);
                // Compares elapsed whole seconds with the configured minutes: EndTimeByMinute 1440
                // keeps the board for 86400 seconds, one day, after the start.
                if ((System.currentTimeMillis() - timestamp) / 1000 <= EndTimeByMinute * 60) {
                    needShow = true;
                }
            }
        }
        return needShow;
    }

    public void setNeedShowBulletin(Context context, boolean need) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppContext.getContext().getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(SHARE_PREF_KEY_SHOW_BUY_ONE_GET_ONE_BULLETIN, need).commit();
    }

    public void showPage(Context context, boolean fromBind6) {
        String content = ConfigReader.readString("Application", "Promotion", "Buy1Get1", "FromGoogleVoiceNotFreeAlert", "PageContent");
        Intent intent = new Intent(AppContext.getContext(), BuyOneGetOneActivity.class);
        intent.putExtra("PageContent", content);
        intent.putExtra("FromBind6", fromBind6);
        // NEW_TASK lets the page start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
