// Stand-in: Google Play services' LocationRequest (ProGuard names as HSLocation calls them):
// a() create, a(long) setInterval, b(long) setFastestInterval, a(int) setPriority,
// a(float) setSmallestDisplacement. It only holds the values.
package com.google.android.gms.location;

public class LocationRequest {
    long interval;
    long fastestInterval;
    int priority;
    float smallestDisplacement;

    public static LocationRequest a() {
        return new LocationRequest();
    }

    public LocationRequest a(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest b(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest a(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}
