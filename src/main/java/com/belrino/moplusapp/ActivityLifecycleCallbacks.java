package com.belrino.moplusapp;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's own activity lifecycle callbacks, dispatched by BelrinoApplication from the base
 * activities; the same methods as Application.ActivityLifecycleCallbacks.
 */
public interface ActivityLifecycleCallbacks {

    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity);
}
