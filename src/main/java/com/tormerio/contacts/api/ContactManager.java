/*
 * Exposes the contact module as static calls, each forwarding to the ContactService singleton and
 * returning its result unchanged. initialize is the one method that passes a Context to
 * getInstance; every other method calls the no-argument getInstance. Most data methods first call
 * ContactHelper.assertNotOnMainThread, so they throw on the main thread when debug logging is
 * enabled. The listener, country-code, refresh and sync-flag calls skip that check.
 */
package com.tormerio.contacts.api;

import android.content.Context;

import com.tormerio.contacts.ContactService;
import com.tormerio.contacts.util.ContactHelper;

import java.util.List;

/**
 * Facade to the underlying contact sync module
 */
public class ContactManager {
    
    /**
     * Called only for the side effect of creating the singleton with the given Context; nothing is
     * kept in this class.
     */
    public static void initialize(Context context) {
        // instantiate the singleton
        ContactService.getInstance(context);
    }
    
    public static IPhoneContact getPhoneContact(String id) {
        ContactHelper.assertNotOnMainThread();
        // The id must be a decimal number; Long.valueOf throws NumberFormatException for any other
        // string, including null.
        return ContactService.getInstance().getContactById(Long.valueOf(id));
    }
    
    public static IPhoneContact findPhoneContact(String contactUri, int contactType) {
        ContactHelper.assertNotOnMainThread();
        return ContactService.getInstance().findContact(contactUri, contactType);
    }
    
    public static void setCountryCodeProvider(CountryCodeProvider provider) {
        ContactService.getInstance().setCountryCodeProvider(provider);
    }
    
    /**
     * Call this to trigger contact sync.
     */
    public static void refreshContacts() {
        // Has no main-thread assertion, unlike the query methods.
        ContactService.getInstance().importLocalContacts();
    }
    
    public static void updateContacts(List<String> contactsToUpdate, boolean markFavorite) {
        ContactHelper.assertNotOnMainThread();
        // Delegates to the service's markFriends, passing the ids and favorite flag through
        // unchanged.
        ContactService.getInstance().markFriends(contactsToUpdate, markFavorite);
    }
    
    public static void insertContacts(List<IContactBase> contactsToAdd, boolean isFavorite) {
        ContactHelper.assertNotOnMainThread();
        // Delegates to the service's updateContacts with whole contact objects rather than ids.
        ContactService.getInstance().updateContacts(contactsToAdd, isFavorite);

    }
    
    public static void deleteContacts(List<String> contactsToDelete, boolean isFavorite) {
        ContactHelper.assertNotOnMainThread();
        // Delegates to the service's markFriendsFromList with the ids and flag as given.
        ContactService.getInstance().markFriendsFromList(contactsToDelete, isFavorite);
    }
    
    public static void addContactUpdateListener(ContactUpdateListener listener) {
        ContactService.getInstance().addContactObserver(listener);
    }
    
    public static void removeContactUpdateListener(ContactUpdateListener listener) {
        ContactService.getInstance().removeContactObserver(listener);
    }
    
    public static void addImportSyncListener(ImportSyncListener listener) {
        ContactService.getInstance().addSyncListener(listener);
    }
    
    public static boolean isImporting() {
        // Reports the service's auto-upload flag, the same flag that setSyncEnabled writes.
        return ContactService.getInstance().isAutoUploadEnabled();
    }
    
    public static void setSyncEnabled(boolean enabled) {
        ContactService.getInstance().setAutoUploadEnabled(enabled);
    }
    
    /**
     * Returns the contacts of the specified type
     * @param contactType One of the types supported by api getContact()
     */
    public static List<IPhoneContact.HSContactContent> getContactsByType(int contactType) {
        ContactHelper.assertNotOnMainThread();
        // Returns per-type content entries rather than whole contact objects.
        return ContactService.getInstance().getContactList(contactType);
    }

    public static List<IContactBase> getFilteredContacts(int contactType, boolean includeFavorites) {
        ContactHelper.assertNotOnMainThread();
        return ContactService.getInstance().getContacts(contactType, includeFavorites);
    }
    
    public static List<IContactBase> getAllContacts() {
        ContactHelper.assertNotOnMainThread();
        return ContactService.getInstance().getAllContacts();
    }

    public static List searchContacts(String searchKey, int contentType) {
        ContactHelper.assertNotOnMainThread();
        // Returns a raw List whose element type is decided by the service.
        return ContactService.getInstance().searchContacts(searchKey, contentType);
    }
    
    public static List searchContactsByKey(String searchKey, int contentType) {
        ContactHelper.assertNotOnMainThread();
        // Goes to the service's getContactsByType, not searchContacts, with the same arguments.
        return ContactService.getInstance().getContactsByType(searchKey, contentType);
    }

    public static List<IContactBase> getFriendContacts() {
        ContactHelper.assertNotOnMainThread();
        return ContactService.getInstance().getFriendContacts();
    }
    
    public static List<IContactBase> getFavoriteContacts() {
        ContactHelper.assertNotOnMainThread();
        return ContactService.getInstance().getFavoriteContacts();
    }

}
