package com.tormerio.sync;

import java.util.Map;

/**
 * Reads values out of configuration maps (as ConfigReader hands them out), where a number may
 * arrive as a Number or as text.
 */
public class MapReader {

    /** The value's text, or null when the key is absent. */
    public static String getString(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : value.toString();
    }

    /** The value as a float; 0 when absent or not a number. */
    public static float getFloat(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return value == null ? 0 : Float.parseFloat(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Follows path through nested maps; defaultValue when a step is missing or the value is not a
     * number.
     */
    public static int getInt(Map map, int defaultValue, String[] path) {
        Object value = map;
        for (String key : path) {
            value = value instanceof Map ? ((Map) value).get(key) : null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
