package com.tormerio.app.utils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.tormerio.app.activity.AppContext;
import com.tormerio.app.activity.session.ActivityRegistry;
import com.tormerio.sync.Logger;

public class VersionUtils {
	/**
	 * Packs the first three dot-separated parts into one int. For example, "1.2.3" gives 1*10^9 +
	 * 2*10^6 + 3*10^3 = 1002003000. Null, empty, or fewer than three parts gives 0. A fourth part
	 * is ignored, and a non-numeric part throws NumberFormatException.
	 */
	public static long parseVersionCode(String currentVersion) {
		// long: in an int a major version of 3 or more overflowed (3*10^9) and broke isVersionUpgraded.
		long versionCode = 0;
		if (!TextUtils.isEmpty(currentVersion)) {
			String[] version = currentVersion.split("[.]");
			if (version.length >= 3) {
				for (int i = 0; i < 3; i++) {
					// A part longer than three digits keeps only its first three characters, so
					// "1.2345.0" is read as 1.234.0.
					if (version[i].length() > 3) {
						Logger.warn("Each number of version must < 1000 : current:" +
								currentVersion);
						version[i] = version[i].substring(0, 3);
					}
				}

				long baseCode = 1000;
				versionCode += (Integer.valueOf(version[0]) * baseCode * baseCode * baseCode);
				versionCode += (Integer.valueOf(version[1]) * baseCode * baseCode);
				versionCode += (Integer.valueOf(version[2]) * baseCode);
			}
		}
		return versionCode;
	}

	/**
	 * VIP when the login state is 1 and the user is registered.
	 */
	public static boolean isVip() {
		return ActivityRegistry.getInstance().getLoginState() == 1 && ActivityRegistry.getInstance().isRegistered();
	}

	/**
	 * Whether this is the first launch.
	 */
	public static boolean isFirstLaunch() {
		return AppContext.getCurrentLaunchInfo().launchCount == 1;
	}

	/**
	 * true if version upgraded && user registered
	 */
	public static boolean isUpgradeEligible() {
		if (isVersionUpgraded() && ActivityRegistry.getInstance().isRegistered()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 *
	 * @return if the current version code is larger than launched version code,it will return True;
	 * or it will return false
	 */
	public static boolean isVersionUpgraded() {

		// -1 means no stored code. In that case both sides are compared by parsed name, so the two
		// values share one scale.
		long currentVersionCode = AppContext.getCurrentLaunchInfo().versionCode;
		long lastVersionCode = AppContext.getLastLaunchInfo().versionCode;
		if (currentVersionCode == -1 || lastVersionCode == -1) {
			currentVersionCode = parseVersionCode(AppContext.getCurrentLaunchInfo().versionName);
			lastVersionCode = parseVersionCode(AppContext.getLastLaunchInfo().versionName);
        }
        // Equal names, or names that both parse to 0, count as no upgrade.
        return currentVersionCode > lastVersionCode;
	}

    /**
     *
     * @return get Version Code int from Manifest
     * for example
     * versionCode="101" android:versionName="1.0.1"
     * return 101
     */
    public static int getVersionCode(){
        // Stays -1 when there is no context or the package lookup fails.
        int curVersionCode = -1;
        if (AppContext.getContext() != null) {
            PackageManager manager = AppContext.getContext().getPackageManager();
            try {
                curVersionCode = manager.getPackageInfo(AppContext.getContext().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return curVersionCode;

    }

    /**
     *
     * @return get Version Name from Manifest
     * for example, android:versionName="1.0.1"
     * return 1.0.1
     *
     */
    public static String getVersionName(){
        String curVersionName = null;
        if (AppContext.getContext() != null) {
            PackageManager manager = AppContext.getContext().getPackageManager();
            try {
                curVersionName = manager.getPackageInfo(AppContext.getContext().getPackageName(), 0).versionName;
                // An empty name is reported as null, the same as a failed lookup.
                if (curVersionName == null || curVersionName.length() <= 0) {
                    return null;
                }
                return curVersionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     *
     * @return the Android release version, for example '4.4'
     */
    public static String getOsVersion(){
        return Build.VERSION.RELEASE;
    }

}
