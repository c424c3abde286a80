/*
 * Value object pairing an authentication event with a provider and a token string; the fields are
 * set only in the constructor, since there are no setters.
 */
package com.tormerio.account.model;

public class AccountUpdate {
    private AuthEvent event;
    private AccountProvider provider;
    private String token;

    public AccountUpdate(AuthEvent event, AccountProvider provider, String token) {
        this.event = event;
        this.provider = provider;
        this.token = token;
    }

    public AuthEvent getEvent() {
        return event;
    }

    public AccountProvider getProvider() {
        return provider;
    }

    public String getToken() {
        return token;
    }
}
