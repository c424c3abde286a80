/*
 * Holds string constants shared by the SIP code: the realm sent in server requests, number
 * prefixes, intent actions and message content keys.
 */
package com.belrino.tiger.sip;

public class SipConstant {

    public static final String SIP_DOMAIN = "voip-realm.example";
    public static final String TEST_CALL_NUMBER = "1001";
    /**
     * The sip: forms are the bare prefixes with the URI scheme prepended.
     */
    public static final String NUMBER_PREFIX_VERIFIED = "98800";
    public static final String SIP_NUMBER_PREFIX_VERIFIED = "sip:98800";
    public static final String NUMBER_PREFIX_UNVERIFIED = "98700";
    public static final String SIP_NUMBER_PREFIX_UNVERIFIED = "sip:98700";
    public static final String PLATFORM = "Android";

    /**
     * Intent actions that SipHeartBeat sets on its alarm PendingIntents aimed at LionService.
     */
    public static final String ACTION_SIP_HEART_BEAT = "action_sip_heart_beat";
    public static final String ACTION_SIP_REREGISTER = "action_sip_reregister";

    /**
     * Key and value strings used inside message content.
     */
    public static final String MESSAGE_CONTENT_KEY_TYPE = "type";
    public static final String MESSAGE_CONTENT_VALUE_RECEIPT = "receipt";
    public static final String MESSAGE_CONTENT_KEY_FROM_MSG_ID = "fromMsgId";
    public static final String MESSAGE_CONTENT_KEY_FROM_MSG_IDS = "fromMsgIds";
    public static final String MESSAGE_CONTENT_KEY_LOC_ARGS = "loc-args";
    public static final String MESSAGE_CONTENT_KEY_LOC_KEY = "loc-key";
    public static final String MESSAGE_CONTENT_KEY_CONTACT_NAME = "$ContactName$";
    public static final String MESSAGE_CONTENT_KEY_PUSH_ALERT = "pushAlert";

}
