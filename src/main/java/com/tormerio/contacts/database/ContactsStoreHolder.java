/*
 * Holds one LocalContactDao, built when the JVM first initializes this class, giving lazy creation
 * without explicit locking.
 */
package com.tormerio.contacts.database;

class ContactsStoreHolder {
    static final LocalContactDao instance = new LocalContactDao();
}
