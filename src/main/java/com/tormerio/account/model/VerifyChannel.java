/*
 * Channels that a phone verification code can travel over: two SMS variants and one MMS variant.
 */
package com.tormerio.account.model;

public enum VerifyChannel {
    SMS_MT,
    SMS_MO,
    MMS_MO
}
