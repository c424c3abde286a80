/*
 * Supplies the region from ContactHelper as the country code; ContactService installs it until
 * another provider is set.
 */
package com.tormerio.contacts;

import com.tormerio.contacts.api.CountryCodeProvider;
import com.tormerio.contacts.util.ContactHelper;

class DefaultCountryCodeProvider implements CountryCodeProvider {

    final ContactService contactService;

    DefaultCountryCodeProvider(ContactService contactService) {
        this.contactService = contactService;
    }

    @Override
    public String getCountryCode() {
        return ContactHelper.getRegion();
    }
}
