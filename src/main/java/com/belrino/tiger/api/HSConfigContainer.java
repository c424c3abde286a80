/*
 * Holds runtime configuration in five concurrent maps, one per value type (string, int, boolean,
 * int list, string list), plus the app id. Each map is separate, so a key stored with setInt is
 * invisible to getString or getBoolean. Scalar getters can fall back to a caller's default. The
 * object setters ignore null, because ConcurrentHashMap refuses null values. pickString picks at
 * random among several strings stored under one key.
 */
package com.belrino.tiger.api;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class HSConfigContainer {
    /**
     * Data is stored under each field's string value, not its field name, and these differ in
     * places: KEY_TVM_TOKEN_ENCRYPT_KEY is "KEY_CONTACTS_ENCRIPT", URL_FILE_PROXY_SERVER is
     * "URL_LIVE_BOX_PROXY_SERVER" and GVOICE_CREDIT_PATTERN is "GVOIE_CREDIT_PATTERN".
     */
    public static class HSConfigKey {
        public static String PACAKGE_NAME = "PACAKGE_NAME";
        public static String ORIGINAL_MARKET = "ORIGINAL_MARKET";
        public static String SIP_MESSAGE_TEXT_LOC_KEY = "SIP_MESSAGE_TEXT_LOC_KEY";
        public static String SIP_MESSAGE_IMAGE_LOC_KEY = "SIP_MESSAGE_IMAGE_LOC_KEY";
        public static String SIP_MESSAGE_AUDIO_LOC_KEY = "SIP_MESSAGE_AUDIO_LOC_KEY";
        public static String SIP_MESSAGE_STICKER_LOC_KEY = "SIP_MESSAGE_STICKER_LOC_KEY";
        public static String MESSAGE_IMAGE_FOLDER_PATH = "MESSAGE_IMAGE_FOLDER_PATH";
        public static String MESSAGE_AUDIO_FOLDER_PATH = "MESSAGE_AUDIO_FOLDER_PATH";
        public static String MESSAGE_CAMERA_FOLDER_PATH = "MESSAGE_CAMERA_FOLDER_PATH";
        public static String KEY_PROV_ENCRIPT = "KEY_PROV_ENCRIPT";
        public static String KEY_TVM_TOKEN_ENCRYPT_KEY = "KEY_CONTACTS_ENCRIPT";
        public static String URL_SIP_CSCF_PROXY_SERVER = "URL_SIP_CSCF_PROXY_SERVER";
        public static String URL_SIP_RELAY_PROXY_SERVER = "URL_SIP_RELAY_PROXY_SERVER";
        public static String URL_WEB_MESSAGE_AUDIO_FORMAT = "URL_WEB_MESSAGE_AUDIO_FORMAT";
        public static String URL_WEB_MESSAGE_IMAGE_FORMAT = "URL_WEB_MESSAGE_IMAGE_FORMAT";
        public static String URL_FILE_PROXY_SERVER = "URL_LIVE_BOX_PROXY_SERVER";
        public static String URL_INVITE_PROXY_SERVER = "URL_INVITE_PROXY_SERVER";
        public static String GVOICE_URL_CHECK_ACCOUNT     = "GVOICE_URL_CHECK_ACCOUNT";
        public static String GVOICE_URL_LOGIN = "GVOICE_URL_LOGIN";
        public static String GVOICE_URL_SEND_SMS = "GVOICE_URL_SEND_SMS";
        public static String GVOICE_URL_FETCH_SMS = "GVOICE_URL_FETCH_SMS";
        public static String GVOICE_NUMBER_PRESSED_FOR_ANSWER_CALL = "GVOICE_NUMBER_PRESSED_FOR_ANSWER_CALL";
        public static String GVOICE_MESSAGE_SIGNATURE_CONTENT = "GVOICE_MESSAGE_SIGNATURE_CONTENT";
        public static String GVOICE_MESSAGE_SIGNATURE_PROBABILITY = "GVOICE_MESSAGE_SIGNATURE_PROBABILITY";
        public static String GVOICE_MESSAGE_SIGNATURE_SHOW_IN_OTHER_CLIENTS = "GVOICE_MESSAGE_SIGNATURE_SHOW_IN_OTHER_CLIENTS";
        public static String GVOICE_INVITATION_ERROR_CODE_DESTINATION_NOT_SUPPORT = "GVOICE_INVITATION_ERROR_CODE_DESTINATION_NOT_SUPPORT";
        public static String GVOICE_INVITATION_ERROR_CODE_SMS_LIMIT = "GVOICE_INVITATION_ERROR_CODE_SMS_LIMIT";
        public static String GVOICE_INVITATION_START_HOUR = "GVOICE_INVITATION_START_HOUR";
        public static String GVOICE_INVITATION_END_HOUR = "GVOICE_INVITATION_END_HOUR";
        public static String GVOICE_INVITATION_SEND_INTERVAL = "GVOICE_INVITATION_SEND_INTERVAL";
        public static String GVOICE_INVITATION_CONTINUOUS_SEND_LIMIT = "GVOICE_INVITATION_CONTINUOUS_SEND_LIMIT";
        public static String GVOICE_INVITATION_CONTINUOUS_SEND_INTERVAL = "GVOICE_INVITATION_CONTINUOUS_SEND_INTERVAL";
        public static String GVOICE_FETCH_CREDIT = "GVOICE_FETCH_CREDIT";
        public static String GVOICE_CREDIT_PATTERN = "GVOIE_CREDIT_PATTERN";
        public static String GVOICE_FREE = "GVOICE_FREE";
        public static String GTALK_CLIENT_TAG = "GTALK_CLIENT_TAG";
        public static String GTALK_SERVER_HOST = "GTALK_SERVER_HOST";
        public static String GTALK_SERVER_PORT = "GTALK_SERVER_PORT";
        public static String EMAIL_INVITATION_BATCH_LIMIT = "EMAIL_INVITATION_BATCH_LIMIT";
        public static String SIP_TO_NUMBER_MESSAGE_SIGNATURE_CONTENT = "SIP_TO_NUMBER_MESSAGE_SIGNATURE_CONTENT";
        public static String SIP_TO_NUMBER_MESSAGE_SIGNATURE_CONTENT_WITH_NAME = "SIP_TO_NUMBER_MESSAGE_SIGNATURE_CONTENT_WITH_NAME";
    }

    /**
     * The numeric values are 1, 2 and 4. get() returns a constant's number, and get(int) maps a
     * number back to its constant.
     */
    public enum AppId {
        HITALK(1),
        BELRINO(2),
        GVPHONE(4);

        private int value;
        /**
         * The static block fills this lookup table once the constants exist, keyed by each
         * constant's number.
         */
        private static final SparseArray map = new SparseArray();

        static {
            AppId[] types = values();
            for (AppId type : types) {
                map.put(type.get(), type);
            }
        }

        private AppId(int i) { this.value = i; }

        /**
         * Returns null for any number that is not 1, 2 or 4. For example, get(3) finds no entry.
         * Integer.valueOf(n).intValue() is just n.
         */
        public static AppId get(int n) { return (AppId) map.get(Integer.valueOf(n).intValue()); }

        public int get() { return value; }

    }

    /**
     * All lookups go through ConcurrentHashMap, so each single get or put is thread-safe, but a
     * null key throws NullPointerException.
     */
    private ConcurrentHashMap stringConfigMap = new ConcurrentHashMap();
    private ConcurrentHashMap intConfigMap = new ConcurrentHashMap();
    private ConcurrentHashMap booleanConfigMap = new ConcurrentHashMap();
    private ConcurrentHashMap intArrayConfigMap = new ConcurrentHashMap();
    private ConcurrentHashMap stringArrayConfigMap = new ConcurrentHashMap();
    /**
     * Stays null until setAppId is called.
     */
    private AppId appId;


    public AppId getAppId() {
        return appId;
    }


    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = (Boolean) booleanConfigMap.get(key);
        if (value != null) {
            return value.booleanValue();
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Integer value = (Integer) intConfigMap.get(key);
        if (value != null) {
            return value.intValue();
        }
        return defaultValue;
    }

    /**
     * Unlike the scalar getters there is no default: a missing key returns null, and otherwise the
     * list passed to setIntArray is returned itself.
     */
    @SuppressWarnings("unchecked")
    public List<Integer> getIntArray(String key) {
        return (List<Integer>) intArrayConfigMap.get(key);
    }

    /**
     * Returns null for a missing key and returns an empty string unchanged if one was stored.
     */
    public String getString(String key) {
        return (String) stringConfigMap.get(key);
    }

    public String getString(String key, String defaultValue) {
        String value = (String) stringConfigMap.get(key);
        // TextUtils.isEmpty treats a stored "" like a missing key, so setString(k, "") followed by
        // getString(k, "x") yields "x".
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return defaultValue;
    }

    /**
     * A one-element list returns its only entry. Larger lists pick an index uniformly with
     * nextInt(size): for three strings the index is 0, 1 or 2. A missing key leaves value null and
     * the size() call throws NullPointerException. An empty list reaches nextInt(0), which throws
     * IllegalArgumentException, so at least one string must be stored first.
     */
    @SuppressWarnings("unchecked")
    public String pickString(String key) {
        List<String> value = (List<String>) stringArrayConfigMap.get(key);
        if (1 == value.size()) {
            return value.get(0);
        } else {
            // A fresh Random is created on each call, so successive picks share no state.
            Random random = new Random();
            int index = random.nextInt(value.size());
            return value.get(index);
        }
    }

    public void setAppId(AppId appId) {
        this.appId = appId;
    }

    /**
     * Always stores, replacing any earlier boolean under the same key.
     */
    public void setBoolean(String key, boolean value) {
        booleanConfigMap.put(key, Boolean.valueOf(value));
    }

    public void setInt(String key, int value) {
        intConfigMap.put(key, Integer.valueOf(value));
    }

    public void setIntArray(String key, List<Integer> value) {
        // A null list is skipped, so the earlier value, if any, stays; passing null cannot clear a
        // key.
        if (value != null) {
            intArrayConfigMap.put(key, value);
        }
    }

    public void setString(String key, String value) {
        // Same null rule as the list setters: a null value leaves any stored string in place.
        if (value != null) {
            stringConfigMap.put(key, value);
        }
    }

    public void setStringArray(String key, List<String> value) {
        if (value != null) {
            stringArrayConfigMap.put(key, value);
        }
    }
}
