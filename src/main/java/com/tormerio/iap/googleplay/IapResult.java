/*
 * Builds a result from a response code and an optional message, adding the code's description from
 * GoogleIap; a code of 0 counts as success.
 */
package com.tormerio.iap.googleplay;

import com.tormerio.iap.api.HSIapResult;

public class IapResult extends HSIapResult {

    public IapResult(int code, String message) {
        initialize(code, message);
    }

    public IapResult(int code, String message, int purTag) {
        initialize(code, message);
        // Only this constructor in this class sets the inherited purchaseIdentify tag.
        purchaseIdentify = purTag;
    }

    /**
     * A null or blank message becomes the bare description; otherwise the description is appended,
     * so "timeout" becomes "timeout (response: " plus the description plus ")".
     */
    private void initialize(int code, String message) {
        resultCode = code;
        if (message == null || message.trim().length() == 0) {
            message = GoogleIap.getResponseDesc(code);
        }
        else {
            message += " (response: " + GoogleIap.getResponseDesc(code) + ")";
        }
        this.message = message;

    }

    public String getMessage() {
        return message;
    }

    public int getResponse() {
        return resultCode;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public boolean isSuccess() {
        // response code 0 means success
        return resultCode == 0;
    }
}
