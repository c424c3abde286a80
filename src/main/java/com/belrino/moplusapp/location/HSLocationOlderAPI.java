/*
 * Requests platform location updates from whichever of the network and GPS providers are enabled,
 * and forwards each fix by storing it in the shared HSLocation and then calling the listener's
 * success method. updateLocation must run before any fix arrives, because it sets the listener
 * that onLocationChanged calls. removeLocationListener stops the updates registered on this
 * object. If no provider could be registered, the listener hears a failure at once instead.
 */
package com.belrino.moplusapp.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tormerio.sync.Logger;

/**
 * The platform LocationManager path of HSLocation, used when Google Play services are missing:
 * listens on the enabled network and GPS providers and reports the first fix of each update to
 * the HSLocationListener.
 */
public class HSLocationOlderAPI implements LocationListener {

    /**
     * The shared result object: each fix is written into it, and the same instance is handed to
     * the listener.
     */
    private final HSLocation hsLocation;
    private LocationManager locationManager;
    private HSLocationListener listener;

    public HSLocationOlderAPI(HSLocation hsLocation) {
        this.hsLocation = hsLocation;
    }

    public void updateLocation(Context context, long minTime, float minDistance, HSLocationListener listener) {
        this.listener = listener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Stays false when both providers are disabled or both registrations throw, for example a
        // SecurityException without location permission; that case triggers the failure report
        // below.
        boolean requested = false;
        String[] providers = new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        for (String provider : providers) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
                    requested = true;
                }
            } catch (Exception e) {
                // A failure on one provider is only logged and the loop goes on, so the other
                // provider can still be registered.
                Logger.log("HSLocationOlderAPI requestLocationUpdates(" + provider + ") failed: " + e);
            }
        }
        if (!requested) {
            listener.onLocationFailed(hsLocation, "Location disabled");
        }
    }

    public void removeLocationListener() {
        // Null until updateLocation has run, so calling this earlier does nothing.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Both providers report to this one method, so with both enabled the listener may hear
        // from each in turn.
        hsLocation.setLocation(location);
        listener.onLocationSuccess(hsLocation);
    }

    /**
     * Provider and status changes are ignored; a provider switched off later does not lead to
     * onLocationFailed.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
