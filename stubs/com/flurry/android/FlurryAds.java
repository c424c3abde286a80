/*
 * Stand-in: Flurry's ad SDK, which can't be had here. It has no ads: every fetch is answered "space did fail to
 * receive ad", on the main thread.
 */
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.Map;

public class FlurryAds {
    private static FlurryAdListener listener;

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static void setUserCookies(Map<String, String> cookies) {
    }

    public static void fetchAd(Context context, final String adSpace, ViewGroup container, FlurryAdSize size) {
        final FlurryAdListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.spaceDidFailToReceiveAd(adSpace);
                }
            }
        });
    }

    public static void displayAd(Context context, String adSpace, ViewGroup container) {
    }

    public static void removeAd(Context context, String adSpace, ViewGroup container) {
    }
}
