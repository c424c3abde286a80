package com.belrino.moplusapp.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belrino.tiger.api.HSCall;

/**
 * Ticks once a second while a call is active and reports the seconds the call has been connected to
 * its listener (CallActivity shows them as the call time).
 */
public class CallTime {

    public interface OnTickListener {
        void onTickForCallTimeElapsed(long timeElapsed);
    }

    private static final long TICK_INTERVAL_MS = 1000;

    private OnTickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HSCall activeCall;
    private long startTime;
    private boolean timerRunning;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!timerRunning || listener == null) {
                return;
            }
            listener.onTickForCallTimeElapsed((SystemClock.elapsedRealtime() - startTime) / 1000);
            handler.postDelayed(this, TICK_INTERVAL_MS);
        }
    };

    public CallTime(OnTickListener listener) {
        this.listener = listener;
    }

    /**
     * The call whose time is being counted.
     */
    public void setActiveCallMode(HSCall call) {
        activeCall = call;
    }

    /**
     * Counts from when the active call connected (set by setActiveCallMode first).
     */
    public void reset() {
        startTime = SystemClock.elapsedRealtime() - activeCall.getDuration();
    }

    /**
     * Reports the time now and then every second until cancelTimer.
     */
    public void periodicUpdateTimer() {
        handler.removeCallbacks(tick);
        timerRunning = true;
        handler.post(tick);
    }

    public void cancelTimer() {
        timerRunning = false;
        handler.removeCallbacks(tick);
    }

    public void release() {
        cancelTimer();
        activeCall = null;
        listener = null;
    }
}
