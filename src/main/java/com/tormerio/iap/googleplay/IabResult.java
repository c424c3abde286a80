package com.tormerio.iap.googleplay;

/**
 * Outcome of an IabHelper operation: the billing service's response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
    private int response;
    private String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
