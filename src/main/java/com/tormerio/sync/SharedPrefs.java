/*
 * Wraps a SharedPreferences instance behind typed getters and setters that fall back to the
 * default, or do nothing, when no preferences object is held. getInstance() lazily builds one
 * shared wrapper over the default preferences. open() returns a new wrapper over a named private
 * file, and deletePrefsFile() removes such a file from disk.
 */
package com.tormerio.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public class SharedPrefs {

    /**
     * Volatile so that the check in getInstance() without the lock sees a fully built instance.
     */
    private static volatile SharedPrefs instance = null;
    
    private SharedPreferences prefs;
    
    private SharedPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }
    
    /**
     * Double-checked locking: only the first call builds the instance, so the context passed on
     * later calls is ignored.
     */
    public static SharedPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (SharedPrefs.class) {
                if (instance == null) {
                    instance = new SharedPrefs(PreferenceManager.getDefaultSharedPreferences(context));
                }
            }
        }
        return instance;
    }
    
    /**
     * Not cached: each call returns a new wrapper over the named preferences.
     */
    public static SharedPrefs open(Context context, String sharedPrefsName) {
        return new SharedPrefs(context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE));
    }

    public static void deletePrefsFile(Context context, String prefsFileName) {
        try {
            // Builds the path as the parent of the files directory, then shared_prefs, then the
            // name plus ".xml"; the name is given without the extension.
            String myCustomSharedPrefsPath = context.getFilesDir().getParent() + "/shared_prefs/" + prefsFileName + ".xml";
            Logger.debug(myCustomSharedPrefsPath);
            File myCustomPreferences = new File(myCustomSharedPrefsPath);
            if (myCustomPreferences != null && myCustomPreferences.exists()) {
                // The result of delete() is ignored; only exceptions are logged.
                myCustomPreferences.delete();
            }
        } catch (Exception e) {
            Logger.error("error deleting preference file");
        }
    }
    
    public float getFloat(String key, float defaultValue) {
        return prefs != null ? prefs.getFloat(key, defaultValue) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        return prefs != null ? prefs.getInt(key, defaultValue) : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        return prefs != null ? prefs.getLong(key, defaultValue) : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return prefs != null ? prefs.getString(key, defaultValue) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs != null ? prefs.getBoolean(key, defaultValue) : defaultValue;
    }
    
    public void putFloat(String key, float value) {
        if (prefs != null) {
            // commit() writes synchronously before returning, unlike apply().
            prefs.edit().putFloat(key, value).commit();
        }
    }

    public void putInt(String key, int value) {
        if (prefs != null) {
            prefs.edit().putInt(key, value).commit();
        }
    }

    public void putLong(String key, long value) {
        if (prefs != null) {
            prefs.edit().putLong(key, value).commit();
        }
    }

    public void putString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value).commit();
        }
    }

    public void putBoolean(String key, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).commit();
        }
    }

}
