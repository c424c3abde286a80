/*
 * Converts org.json trees into plain Java collections. toMap and toList call each other to turn
 * every nested JSONObject into a HashMap and every JSONArray into an ArrayList, leaving other
 * values as they are. A null input returns null.
 */
package com.tormerio.account.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    
    public static ArrayList toList(JSONArray array) {
        if (array != null) {
            ArrayList list = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item instanceof JSONObject) {
                    // Nested values are converted recursively, so a whole tree is copied at any
                    // depth.
                    list.add(toMap((JSONObject)item));
                } else if (item instanceof JSONArray) {
                    list.add(toList((JSONArray)item));
                } else {
                    // Primitives, strings and JSONObject.NULL are added unchanged; NULL is not a
                    // JSONObject instance.
                    list.add(item);
                }
            }
            return list;
        }
        return null;
    }

    public static Map toMap(JSONObject object) {
        if (object != null) {
            Iterator keysIterator = object.keys();
            Map map = new HashMap();
            try {
                while (keysIterator.hasNext()) {
                    String key = (String)keysIterator.next();
                    Object value = object.get(key);
                    if (value instanceof JSONObject) {
                        map.put(key,toMap((JSONObject)value));
                    } else if (value instanceof JSONArray) {
                        map.put(key,toList((JSONArray)value));
                    } else {
                        map.put(key,value);
                    }
                }
            } catch (JSONException e) {
                // On failure the map keeps the keys read so far and is still returned, not null.
                e.printStackTrace();
            }
            return map;
        }
        return null;
    }
}
