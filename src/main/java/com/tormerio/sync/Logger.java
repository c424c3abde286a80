/*
 * Writes messages to the Android log at verbose, debug, info, warn or error priority. Every public
 * logging method, whatever its short or alternate name, ends in write. write drops the message
 * when the enabled flag is off, uses TAG for a null tag and turns the message into text with
 * String.valueOf. Debug mode is read on each call from the application info of AppContext's
 * context.
 */
package com.tormerio.sync;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.tormerio.app.activity.AppContext;

/**
 * Static log helper of the common code, writing through {@link android.util.Log}.
 * A message without a tag is written under {@link #TAG}. Debug mode follows the application's
 * debuggable flag.
 */
public class Logger {

    public static final String TAG = "Tormerio";

    /**
     * As set, write never drops a message; setting this to false would silence every logging
     * method at once.
     */
    private static final boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether the running application is a debug build (android:debuggable).
     */
    public static boolean isDebugEnabled() {
        Context context = AppContext.getContext();
        // A null context counts as not debuggable, so a call made before AppContext has a context
        // answers false instead of throwing.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        // Gives the same answer as isDebugEnabled, as does isDebugMode.
        return isDebugEnabled();
    }

    public static boolean isDebugMode() {
        return isDebugEnabled();
    }

    private static void write(int priority, String tag, Object msg) {
        if (!enabled) {
            return;
        }
        // String.valueOf turns a null message into the text "null", so even a null msg still logs
        // a line.
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void verbose(Object msg) {
        // The one-argument forms pass TAG themselves, so the null-tag fallback in write matters
        // only for two-argument calls given a null tag.
        write(Log.VERBOSE, TAG, msg);
    }

    public static void verbose(String tag, Object msg) {
        write(Log.VERBOSE, tag, msg);
    }

    public static void debug(Object msg) {
        write(Log.DEBUG, TAG, msg);
    }

    public static void debug(String tag, Object msg) {
        write(Log.DEBUG, tag, msg);
    }

    /**
     * The d, i, w, log and other alternate names only forward to debug, info, warn or error, so
     * any change of output belongs in write.
     */
    public static void d(Object msg) {
        debug(msg);
    }

    public static void d(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void debugWithTag(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void debugTagged(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void logDebug(Object msg) {
        debug(msg);
    }

    public static void log(Object msg) {
        debug(msg);
    }

    public static void log(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void logWithTag(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void logMessage(Object msg) {
        debug(msg);
    }

    public static void info(Object msg) {
        write(Log.INFO, TAG, msg);
    }

    public static void info(String tag, Object msg) {
        write(Log.INFO, tag, msg);
    }

    public static void i(Object msg) {
        info(msg);
    }

    public static void i(String tag, Object msg) {
        info(tag, msg);
    }

    public static void warn(Object msg) {
        write(Log.WARN, TAG, msg);
    }

    public static void warn(String tag, Object msg) {
        write(Log.WARN, tag, msg);
    }

    public static void w(Object msg) {
        warn(msg);
    }

    public static void w(String tag, Object msg) {
        warn(tag, msg);
    }

    public static void error(Object msg) {
        write(Log.ERROR, TAG, msg);
    }

    public static void error(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void logError(Object msg) {
        error(msg);
    }
}
