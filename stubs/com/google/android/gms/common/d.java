// Stand-in: Google Play services' GooglePlayServicesClient.OnConnectionFailedListener (ProGuard
// name d).
package com.google.android.gms.common;

public interface d {
    void onConnectionFailed(ConnectionResult result);
}
