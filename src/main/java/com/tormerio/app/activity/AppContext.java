/*
 * On onCreate, reads the previous launch's record from the "app_launch_info" preferences into
 * lastLaunchInfo, builds currentLaunchInfo with a count one higher plus the package version and OS
 * release, then writes the current record back so the next launch reads it as the last one. The
 * static getters return null until onCreate has run.
 */
package com.tormerio.app.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Application base of the app: holds the application context for the common code and counts
 * launches. The launch before this one is kept in preferences as the last launch info.
 */
public class AppContext extends Application {

    private static final String PREFS_NAME = "app_launch_info";

    private static Context context;
    private static LaunchInfo currentLaunchInfo;
    private static LaunchInfo lastLaunchInfo;

    /**
     * What is known of one launch. versionCode is -1 when unknown.
     */
    public static class LaunchInfo {
        public int launchCount;
        public int versionCode = -1;
        public String versionName;
        public String appVersion;
        public String osVersion;
    }

    public static Context getContext() {
        return context;
    }

    public static LaunchInfo getCurrentLaunchInfo() {
        return currentLaunchInfo;
    }

    public static LaunchInfo getLastLaunchInfo() {
        return lastLaunchInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        lastLaunchInfo = new LaunchInfo();
        // On a first launch nothing is stored, so the count reads 0, versionCode -1 and the
        // strings null.
        lastLaunchInfo.launchCount = prefs.getInt("launchCount", 0);
        lastLaunchInfo.versionCode = prefs.getInt("versionCode", -1);
        lastLaunchInfo.versionName = prefs.getString("versionName", null);
        lastLaunchInfo.appVersion = lastLaunchInfo.versionName;
        lastLaunchInfo.osVersion = prefs.getString("osVersion", null);

        currentLaunchInfo = new LaunchInfo();
        // A stored count of 4 gives 5 for this launch; a first launch gives 1.
        currentLaunchInfo.launchCount = lastLaunchInfo.launchCount + 1;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, versionCode stays -1 and versionName null, and both are
            // stored that way.
            currentLaunchInfo.versionCode = info.versionCode;
            currentLaunchInfo.versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // stays unknown
        }
        currentLaunchInfo.appVersion = currentLaunchInfo.versionName;
        currentLaunchInfo.osVersion = Build.VERSION.RELEASE;

        // commit writes synchronously, so the record is saved before onCreate returns.
        prefs.edit().putInt("launchCount", currentLaunchInfo.launchCount)
                .putInt("versionCode", currentLaunchInfo.versionCode)
                .putString("versionName", currentLaunchInfo.versionName)
                .putString("osVersion", currentLaunchInfo.osVersion).commit();
    }
}
