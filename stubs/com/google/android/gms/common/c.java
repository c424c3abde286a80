// Stand-in: Google Play services' GooglePlayServicesClient.ConnectionCallbacks (ProGuard name c).
package com.google.android.gms.common;

import android.os.Bundle;

public interface c {
    void onConnected(Bundle connectionHint);

    void onDisconnected();
}
