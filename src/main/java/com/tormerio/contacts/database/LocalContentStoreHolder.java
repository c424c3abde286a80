/*
 * Holds the single LocalContentStore, built when this class is first initialized, which happens on
 * the first LocalContentStore.getInstance call.
 */
package com.tormerio.contacts.database;

class LocalContentStoreHolder {
    static final LocalContentStore instance = new LocalContentStore();
}
