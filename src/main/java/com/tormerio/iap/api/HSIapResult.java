/*
 * Carries the outcome of a billing request as a result code, a message and an identifier. The
 * codes fall into three ranges: small non-negative values matching Google Play billing response
 * codes, negative values for local failures, and server status codes from 400 upward.
 */
package com.tormerio.iap.api;

public class HSIapResult {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IAP_BAD_RESPONSE = -1002;
    public static final int IAP_MULTIPLE_REQUEST = -1011;
    public static final int IAP_REMOTE_EXCEPTION = -1001;
    public static final int IAP_SEND_INTENT_FAILED = -1004;
    public static final int IHSSERVER_BAD_INVOICE = 600;
    public static final int IHSSERVER_SERVER_ERROR = 500;
    public static final int IHSSERVER_SERVER_PARAM_ERROR = 400;
    public static final int IHSSERVER_UNKNOW_ERROR = 2000;
    public static final int IHSSERVER_USER_NOT_EXIST = 4004;
    protected String message;
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    protected int purchaseIdentify = 0;
    protected int resultCode;

    public HSIapResult() {
    }

    public HSIapResult(int resultCode, String message, int identify) {
        this.resultCode = resultCode;
        this.message = message;
        this.purchaseIdentify = identify;
    }

    public int getPurchaseIdentify() {
        return this.purchaseIdentify;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public String getResultMessage() {
        return this.message;
    }

    /**
     * Only code 0 counts as success, so every server code (for example 500 or 4004) and every
     * negative local code is a failure.
     */
    public boolean isSuccess() {
        return this.resultCode == 0;
    }

    @Override
    public String toString() {
        return "isSuccess():" + isSuccess() + "  Identify: " + this.purchaseIdentify + "  ResultCode: " + this.resultCode + "  IabResultMessage: " + this.message;
    }
}
