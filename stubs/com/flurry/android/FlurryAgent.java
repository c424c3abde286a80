/*
 * Stand-in: Flurry's analytics agent, which can't be had here; it keeps nothing.
 */
package com.flurry.android;

public class FlurryAgent {
    public static void setUserId(String userId) {
    }
}
