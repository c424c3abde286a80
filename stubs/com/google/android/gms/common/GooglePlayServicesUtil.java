// Stand-in: Google Play services' GooglePlayServicesUtil. a(Context) is
// isGooglePlayServicesAvailable; this host has no Play services, so it answers SERVICE_MISSING (1)
// and HSLocation takes the platform LocationManager path.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static final int SERVICE_MISSING = 1;

    public static int a(Context context) {
        return SERVICE_MISSING;
    }
}
