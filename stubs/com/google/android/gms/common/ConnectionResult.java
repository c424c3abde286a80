// Stand-in: Google Play services' ConnectionResult (old client API, ProGuard names as called by
// moplusapp.location.HSLocation). a() is the error code.
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int a() {
        return errorCode;
    }
}
