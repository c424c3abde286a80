/*
 * Loads assets/config.json on first use, turns its JSON tree into plain maps and lists, and keeps
 * the result in a static field. Every public getter walks a key path through that tree with lookup
 * and then converts the value it finds to the wanted type or falls back. getConfig is the only way
 * in, so the file is read at most once. A read or parse failure is logged, and an empty map is
 * stored in its place, so every later lookup gives null or the default and the file is not read
 * again.
 */
package com.tormerio.commons.config;

import android.content.Context;

import com.tormerio.app.activity.AppContext;
import com.tormerio.sync.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the application's config file (assets/config.json) and looks values up along a key
 * path, e.g. getString("libAccount", "ServiceConfig", "AccountUrl"). JSON objects come back as
 * Map&lt;String, Object&gt;, arrays as List, numbers as Integer/Long/Double. A missing key gives
 * null, 0, false or the default passed in.
 */
public class ConfigReader {

    public static final String CONFIG_FILE = "config.json";

    /**
     * Null until the first getConfig call; nothing shown resets it, so the parsed tree lasts as
     * long as the class does.
     */
    private static Map<String, Object> config;

    /**
     * Synchronized so that two threads racing on first use do not both load the file, and neither
     * sees a half-set field.
     */
    private static synchronized Map<String, Object> getConfig() {
        if (config == null) {
            config = load(AppContext.getContext());
        }
        return config;
    }

    private static Map<String, Object> load(Context context) {
        try {
            InputStream in = context.getAssets().open(CONFIG_FILE);
            try {
                // The whole file is gathered into memory and decoded as UTF-8 in one go, so a
                // multi-byte character split across two 4096-byte reads is still decoded
                // correctly.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return toMap(new JSONObject(out.toString("UTF-8")));
            } finally {
                // Runs on success and when parsing throws, so the asset stream is closed either
                // way.
                in.close();
            }
        } catch (IOException e) {
            Logger.error("ConfigReader", "cannot read " + CONFIG_FILE + ": " + e);
        } catch (JSONException e) {
            Logger.error("ConfigReader", "cannot parse " + CONFIG_FILE + ": " + e);
        }
        // Reached only after an error was logged; getConfig stores this empty map, so the failure
        // is not retried.
        return new HashMap<String, Object>();
    }

    /**
     * Recurses through toValue, so nested objects and arrays become Map and List all the way down;
     * HashMap keeps no key order.
     */
    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null, so {"a": null} looks the same to every getter as a missing
        // "a".
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * The value at the key path, or null when any key on the way is missing.
     */
    private static Object lookup(String... path) {
        // An empty path returns the whole config map. For {"A":{"B":5}} and path ("A","B","C"),
        // value is Integer 5 after "B", which is not a Map, so the result is null.
        Object value = getConfig();
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map) value).get(key);
        }
        return value;
    }

    public static String getString(String... path) {
        Object value = lookup(path);
        // Any found value is turned into text, so 5 gives "5", true gives "true", and a nested
        // object gives the Map's toString.
        return value == null ? null : value.toString();
    }

    public static String optString(String defaultValue, String... path) {
        String value = getString(path);
        return value == null ? defaultValue : value;
    }

    public static String readString(String... path) {
        return getString(path);
    }

    public static String read(String... path) {
        return getString(path);
    }

    public static String readConfig(String defaultValue, String... path) {
        return optString(defaultValue, path);
    }

    public static int getInt(String... path) {
        return getInt(0, path);
    }

    /**
     * A number is truncated by intValue, so 2.9 gives 2. The string "12" parses to 12, while
     * "12.5", a boolean or a missing key give defaultValue.
     */
    public static int getInt(int defaultValue, String... path) {
        Object value = lookup(path);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static int readInt(String... path) {
        return getInt(path);
    }

    /**
     * Same rules as getInt, but a string such as "1.5" parses to 1.5f.
     */
    public static float getFloat(float defaultValue, String... path) {
        Object value = lookup(path);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            try {
                return Float.parseFloat((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(String... path) {
        Object value = lookup(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // True only for a Boolean true or a string that equals "true" in any case; the number 1 or
        // a missing key give false.
        return value instanceof String && Boolean.parseBoolean((String) value);
    }

    public static boolean readBoolean(String... path) {
        return getBoolean(path);
    }

    /**
     * The list at the key path as it stands in the file (strings, or numbers for error codes),
     * or null.
     */
    public static List getStringArray(String... path) {
        return getList(path);
    }

    public static List getList(String... path) {
        Object value = lookup(path);
        // The cached list is returned without copying, so a caller that changes it changes what
        // later lookups see.
        return value instanceof List ? (List) value : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> readList(String... path) {
        // The cast checks nothing; a list of strings comes back as is and fails only when an
        // element is used as a Map.
        return (List<Map<String, Object>>) getList(path);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(String... path) {
        Object value = lookup(path);
        // Like getList, this returns the cached map itself rather than a copy.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public static Map getValues(String... path) {
        return getMap(path);
    }

    /**
     * A user the config marks as restricted (e.g. by age or region).
     */
    public static boolean isRestrictedUser() {
        // False when the "RestrictedUser" section or its flag is missing.
        return getBoolean("RestrictedUser", "IsRestricted");
    }

    public static String getRestrictedUserInfo() {
        return getString("RestrictedUser", "Info");
    }

    /**
     * A user the config marks as opted out of promotions.
     */
    public static boolean isOptedOut() {
        // A top-level key, unlike the nested RestrictedUser flags.
        return getBoolean("OptedOut");
    }
}
