/*
 * Defines the message model for the messaging API: plain int read-state codes, a send and receive
 * state enum, and a content-type enum. Each enum carries an int code that can be looked up back
 * into its constant. The interface also declares the accessors every message exposes. The only
 * properties callers can change through it are media info, read state, route type and message
 * state.
 */
package com.belrino.tiger.api;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;

public interface IMessage {
    /**
     * Read states are plain ints passed to setReadState rather than an enum, so the signature
     * accepts any int.
     */
    public static final int MESSAGE_READ_STATE_UNREAD = 0;

    public static final int MESSAGE_READ_STATE_ISREAD = 1;

    public static final int MESSAGE_READ_STATE_PLAYED = 2;

    /**
     * Codes 0 to 6 are progress and outcome states, and 31 to 37 are specific failure causes; the
     * gap means lookups of 7 to 30 find nothing.
     */
    public static enum MessageState {
        UNKNOWN(0),
        SENDING(1),
        TIMEOUT(2),
        FAIL(3),
        SUCCESS(4),
        RECEIVING(5),
        DOWNLOADING(6),

        FAIL_LOCAL_USER_OFFLINE(31),
        FAIL_REMOTE_USER_INVALID(32),
        FAIL_NO_NETWORK(33),
        FAIL_STORAGE_PROBLEM(34),
        FAIL_NOT_ENOUGH_CREDIT(35),
        FAIL_NOT_SUPPORT_COUNTRY(36),
        FAIL_INVALID_REMOTE_NUMBER(37);

        private static final SparseArray<MessageState> map = new SparseArray<MessageState>();

        private int value;

        MessageState(int value) {
            this.value = value;
        }

        /**
         * Reverse lookup from code to constant. An unlisted code such as 10 returns null rather
         * than UNKNOWN, so callers must check for null.
         */
        public static MessageState get(int value) {
            return map.get(Integer.valueOf(value));
        }

        public int get() {
            return this.value;
        }

        static {
            // Runs after all constants are built and after map is initialized, because map is
            // declared above this block; each code is unique, so no entry overwrites another.
            for (MessageState state : MessageState.values()) {
                map.put(Integer.valueOf(state.get()), state);
            }
        }
    }

    public static enum ContentType {
        UNKNOWN(-1),
        TEXT(0),
        AUDIO(1),
        IMAGE(2),
        STICKER(3);

        private static final SparseArray<ContentType> integerMap = new SparseArray<ContentType>();
        /**
         * Holds only TEXT, AUDIO, IMAGE and STICKER; UNKNOWN is reached only through the fallback
         * in both lookups.
         */
        private static final HashMap<String, ContentType> stringMap = new HashMap<String, ContentType>();

        private int value;

        ContentType(int value) {
            this.value = value;
        }

        static {
            for (ContentType type : ContentType.values()) {
                integerMap.put(Integer.valueOf(type.get()), type);
                if (UNKNOWN != type) {
                    stringMap.put(type.toString(), type);
                }
            }
        }

        /**
         * Unlike MessageState.get, an unmapped code such as 7 falls back to UNKNOWN instead of
         * null.
         */
        public static ContentType get(int value) {
            ContentType type = integerMap.get(Integer.valueOf(value));
            return null == type ? UNKNOWN : type;
        }

        /**
         * Matches names after trimming and uppercasing, so " audio " becomes "AUDIO" and yields
         * AUDIO. Locale.US keeps the uppercase result independent of the device language. content
         * must be non-null.
         */
        public static ContentType get(String content) {
            ContentType type = stringMap.get(content.trim().toUpperCase(Locale.US));
            return null == type ? UNKNOWN : type;
        }

        public int get() {
            return this.value;
        }
    }

    public void updateMediaInfo(IMessageContent audio);

    public long getId();

    public IMessageContent getContent();

    public String getLocalName();

    public String getFrom();

    public String getRemoteName();

    public String getTo();

    public boolean isOutgoing();

    public long getClientDate();

    public long getServerDate();

    public void setReadState(int readState);

    public int getReadState();

    public IPhoneMgr.PhoneType getPhoneType();

    public IPhoneMgr.RouteType getRouteType();

    public void setRouteType(IPhoneMgr.RouteType routeType);

    public void setMessageState(MessageState messageState);

    public MessageState getMessageState();
}
