/*
 * Holds the single LocalRawContactStore, built when this class is first initialized through
 * getInstance.
 */
package com.tormerio.contacts.database;

class LocalRawContactStoreHolder {
    static final LocalRawContactStore instance = new LocalRawContactStore();
}
