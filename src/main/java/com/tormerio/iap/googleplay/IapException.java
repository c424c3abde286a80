/*
 * Exception that carries an IapResult; every constructor funnels into the (IapResult, cause) one,
 * so the exception message is always the result's formatted message, and getResult returns that
 * result.
 */
package com.tormerio.iap.googleplay;

public class IapException extends Exception {
    IapResult result;

    public IapException(IapResult r) {
        this(r, null);
    }

    public IapException(IapResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IapException(int response, String message) {
        this(new IapResult(response, message));
    }

    public IapException(int response, String message, Exception cause) {
        this(new IapResult(response, message), cause);
    }

    public IapResult getResult() {
        return this.result;
    }
}
