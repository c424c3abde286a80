package com.tormerio.contacts.api;

/**
 * Lets the application supply the country code that the contact service uses.
 */
public interface CountryCodeProvider {
    public String getCountryCode();
}
