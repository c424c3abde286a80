package com.tormerio.app.activity.base;

import android.app.Activity;

import com.tormerio.app.activity.ActivityTracker;

/**
 * Activity base: reports each resume, pause and destroy to ActivityTracker, which keeps the
 * current activity and the usage sessions.
 */
public class AppActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.track(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityTracker.onActivityPaused(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.onActivityDestroyed(this);
    }
}
