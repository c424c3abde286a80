package com.tormerio.app.activity.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.notification.EventCenter;
import com.tormerio.sync.EventData;

/**
 * Knows the activity in front and the app's usage sessions. A session starts when an activity is
 * tracked while none is, and ends when no activity comes back within SESSION_END_DELAY of the last
 * pause; each start and end is sent on the EventCenter as "hs.app.session.SESSION_START"/"SESSION_END".
 * The usage count (sessions started) and usage time (seconds in ended sessions) are kept in
 * preferences.
 */
public class ActivityRegistry {

    public static final String SESSION_START = "hs.app.session.SESSION_START";
    public static final String SESSION_END = "hs.app.session.SESSION_END";
    private static final long SESSION_END_DELAY = 2000;

    private static ActivityRegistry instance;

    private Activity current;
    private SharedPreferences prefs;
    private boolean inSession;
    private long sessionStart;
    private long lastPause;
    private int loginState;
    private boolean registered;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sessionEndCheck = new Runnable() {
        public void run() {
            endSessionIfIdle();
        }
    };

    public static synchronized ActivityRegistry getInstance() {
        if (instance == null) {
            instance = new ActivityRegistry();
        }
        return instance;
    }

    public Activity getCurrent() {
        return current;
    }

    public void track(Activity activity) {
        trackWithOption(activity, false);
    }

    public void trackWithOption(Activity activity, boolean resetUsageCount) {
        boolean starting;
        synchronized (this) {
            if (prefs == null) {
                prefs = activity.getApplicationContext().getSharedPreferences("activity_registry", Context.MODE_PRIVATE);
            }
            if (resetUsageCount) {
                prefs.edit().putInt("usage_count", 0).commit();
            }
            current = activity;
            handler.removeCallbacks(sessionEndCheck);
            starting = !inSession;
            if (starting) {
                inSession = true;
                sessionStart = System.currentTimeMillis();
                prefs.edit().putInt("usage_count", getUsageCount() + 1).commit();
            }
        }
        if (starting) {
            EventCenter.sendEvent(SESSION_START, new EventData());
        }
    }

    public synchronized void onActivityPaused(Activity activity) {
        if (activity == current) {
            current = null;
            lastPause = System.currentTimeMillis();
            handler.postDelayed(sessionEndCheck, SESSION_END_DELAY);
        }
    }

    public synchronized void onActivityDestroyed(Activity activity) {
        if (activity == current) {
            current = null;
        }
    }

    private void endSessionIfIdle() {
        synchronized (this) {
            if (current != null || !inSession) {
                return;
            }
            inSession = false;
            prefs.edit().putLong("usage_time", getUsageTime() + (lastPause - sessionStart) / 1000).commit();
        }
        EventCenter.sendEvent(SESSION_END, new EventData());
    }

    public synchronized int getUsageCount() {
        return prefs == null ? 0 : prefs.getInt("usage_count", 0);
    }

    /**
     * Seconds spent in the app over the ended sessions.
     */
    public synchronized long getUsageTime() {
        return prefs == null ? 0 : prefs.getLong("usage_time", 0);
    }

    /**
     * Nothing in the tree sets the login state or the registered flag: they stay 0 and false.
     */
    public int getLoginState() {
        return loginState;
    }

    public boolean isRegistered() {
        return registered;
    }
}
