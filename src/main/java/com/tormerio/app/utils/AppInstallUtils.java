/*
 * Answers two installation questions through the Android PackageManager, using the shared app
 * context: whether this app lives on external storage, and whether a package with a given name is
 * installed. The storage check trusts the package's own flags where the API allows it, and
 * otherwise falls back to a test on the files-directory path.
 */
package com.tormerio.app.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.tormerio.app.activity.AppContext;
import com.tormerio.sync.Logger;

import java.util.List;

public class AppInstallUtils {

    public static boolean isInstalledOnSdcard() {
        boolean flag = true;
        Context oContext = AppContext.getContext();

        // On API levels above 7 the package flag decides the answer outright; only a
        // NameNotFoundException from the lookup falls through to the path test below.
        if (Build.VERSION.SDK_INT > 7) {

            PackageManager pm = oContext.getPackageManager();
            PackageInfo pInfo;
            try {
                pInfo = pm.getPackageInfo(oContext.getPackageName(), 0);
                // A set FLAG_EXTERNAL_STORAGE bit returns flag, which is always true here.
                if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                    return flag;
                else
                    return false;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // Fall back to checking where the app's files directory lives
        try {
            String mPath = oContext.getFilesDir().getAbsolutePath();
            // Order matters: a "/data/" prefix means internal storage and returns false before the
            // looser "/mnt/" and external-root substring checks can match; no match, or any
            // throwable, ends at false.
            if (mPath.startsWith("/data/"))
                return false;
            else if (mPath.contains("/mnt/"))
                return flag;
            else if (mPath.contains(Environment.getExternalStorageDirectory().getPath()))
                return flag;

        } catch (Throwable th) {

        }
        return false;
    }


    /**
     * Scans the full installed list, including packages flagged uninstalled with data kept, for
     * the first case-insensitive name match; a null pkg never matches, since
     * equalsIgnoreCase(null) is false.
     */
    public static boolean isAppInstalled2(String pkg) {
        Context mContext = AppContext.getContext();
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> oPackages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);// 8192

        boolean b = false;
        int iSize = oPackages.size();

        for (int i = 0; i < iSize; i++) {

            if (oPackages.get(i).packageName.equalsIgnoreCase(pkg)) {
                b = true;
                break;
            }
        }
        Logger.debug("isAppInstalled(" + pkg + ") = " + b);
        return b;
    }

}
