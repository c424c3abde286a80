/*
 * Static facade forwarding current-activity lookup, tracking and pause or destroy callbacks to the
 * ActivityRegistry singleton. The tracking and lifecycle calls synchronize on the ActivityTracker
 * class, so they never run concurrently through this facade, while getCurrent reads without that
 * lock.
 */
package com.tormerio.app.activity;

import android.app.Activity;

import com.tormerio.app.activity.session.ActivityRegistry;

/**
 * Static entry points that delegate activity tracking to {@link ActivityRegistry}.
 */
public class ActivityTracker {
    public static Activity getCurrent() {
        return ActivityRegistry.getInstance().getCurrent();
    }

    public synchronized static void track(Activity activity) {
        ActivityRegistry.getInstance().track(activity);
    }

    public synchronized static void trackWithOption(Activity activity, boolean resetUsageCount) {
        ActivityRegistry.getInstance().trackWithOption(activity, resetUsageCount);
    }

    public synchronized static void onActivityPaused(Activity activity) {
        ActivityRegistry.getInstance().onActivityPaused(activity);
    }

    public synchronized static void onActivityDestroyed(Activity activity) {
        ActivityRegistry.getInstance().onActivityDestroyed(activity);
    }
}
