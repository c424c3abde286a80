package com.tormerio.contacts.api;

import java.util.Set;

/**
 * Interface definition for sync/data module to communicate with applications
 *
 */
public interface ContactUpdateListener {
    /**
     * Callback when contacts are updated.
     */
    public void onContactUpdated(Set<Long> updatedContacts);
}
