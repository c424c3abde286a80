/*
 * Immutable record of one account outcome: its type, an optional exception message, an optional
 * info map and the provider involved.
 */
package com.tormerio.account.api;

import com.tormerio.account.model.AccountProvider;

import java.util.Map;

public class AccountEvent {
    private String exception;
    private Map info;
    private AccountProvider product;
    private AccountEventType type;

    public AccountEvent(AccountEventType type, String exception, Map info, AccountProvider product) {
        this.type = type;
        this.exception = exception;
        this.info = info;
        this.product = product;
    }

    public AccountEventType getType() {
        return this.type;
    }

    public String getException() {
        return this.exception;
    }

    public Map getInfo() {
        return this.info;
    }

    public AccountProvider getProduct() {
        return this.product;
    }

    /**
     * The product is never printed, and null exception or info fields are omitted. A failed
     * sign-in with exception "timeout" prints {eventType:SIGNIN_FAILED,exception:timeout}.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('{');
        stringBuilder.append("eventType:").append(this.type.toString());
        if (this.exception != null) {
            stringBuilder.append(',').append("exception:").append(this.exception);
        }
        if (this.info != null) {
            stringBuilder.append(',').append("info:").append(this.info.toString());
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
