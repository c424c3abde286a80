/*
 * Registered as lifecycle callbacks, it manages the app's entrance notification. The notification
 * is cancelled whenever any activity starts. It is shown when an activity stops while no activity
 * is resumed and a Lion account exists. On destroy, it detaches background drawables from the
 * activity's view tree.
 */
package com.belrino.moplusapp.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.belrino.moplusapp.ActivityLifecycleCallbacks;
import com.belrino.tiger.api.HSEngineTiger;

public class ActivityHelper implements ActivityLifecycleCallbacks {

    /**
     * One flag is shared by all activities. When moving from A to B, B's resume sets it before A
     * stops, so no notification appears. When leaving the app, the pause clears it before the
     * stop, so the notification appears.
     */
    private boolean isActivityShowing;

    /**
     * Walks the tree depth first and clears callbacks only on the backgrounds of leaf views.
     * ViewGroup backgrounds are left as they are.
     */
    private void releaseDrawables(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                releaseDrawables((ViewGroup) v);
            } else {
                Drawable d = v.getBackground();
                if (d != null) {
                    d.setCallback(null);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        NotificationMgr.getInstance().cancelEntranceNotification();
        NotificationMgr.getInstance().cancelUpAuthenticateSuccessNotification();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        isActivityShowing = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        isActivityShowing = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!isActivityShowing && HSEngineTiger.getInstance().getProvMgr().getLionAccount() != null) {
            NotificationMgr.getInstance().showEntranceNotification();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Starts from the window's content view, the root of the layout set by the activity.
        ViewGroup viewGroup = (ViewGroup) activity.getWindow().findViewById(android.R.id.content);
        releaseDrawables(viewGroup);
    }
}
