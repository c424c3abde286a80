/*
 * Holds the single UploadedTelsStore, built when this class is first initialized through
 * getInstance.
 */
package com.tormerio.contacts.database;

class UploadedTelsStoreHolder {
    static final UploadedTelsStore instance = new UploadedTelsStore();
}
