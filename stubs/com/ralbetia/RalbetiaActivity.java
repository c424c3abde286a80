/*
 * Stand-in: the Ralbetia ad SDK's ad screen, which can't be had here. Ralbetia only launches it once the app is
 * registered, which never happens with the stand-in RalbetiaDeviceInfo; it shows nothing.
 */
package com.ralbetia;

import android.app.Activity;

import java.util.Map;

public class RalbetiaActivity extends Activity {
    static void launch(Activity activity, String placement, Map userOptions) {
    }

    static void launch(Activity activity, String placement, boolean interstitial, String url) {
    }
}
