package com.tormerio.app.activity.base;

import android.support.v4.app.FragmentActivity;

import com.tormerio.app.activity.ActivityTracker;

/**
 * FragmentActivity (support-v4) base: reports each resume, pause and destroy to ActivityTracker,
 * as AppActivity does.
 */
public class AppFragmentActivity extends FragmentActivity {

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
