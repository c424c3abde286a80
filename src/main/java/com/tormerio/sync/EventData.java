package com.tormerio.sync;

import java.util.HashMap;

/**
 * The info map an event carries to its receivers.
 */
public class EventData extends HashMap<String, Object> {

    public Object getObject(String key) {
        return get(key);
    }

    public String getString(String key) {
        return (String) get(key);
    }
}
