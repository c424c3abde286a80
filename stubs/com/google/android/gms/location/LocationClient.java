// Stand-in: Google Play services' LocationClient (old client API, ProGuard names as HSLocation
// calls them): b() connect, c() disconnect, d() isConnected, a() getLastLocation. Without Play
// services it never connects, so no updates are delivered through it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.c;
import com.google.android.gms.common.d;

public class LocationClient {

    public LocationClient(Context context, c connectionCallbacks, d connectionFailedListener) {
    }

    public void b() {
    }

    public void c() {
    }

    public boolean d() {
        return false;
    }

    public Location a() {
        return null;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
    }

    public void removeLocationUpdates(LocationListener listener) {
    }
}
