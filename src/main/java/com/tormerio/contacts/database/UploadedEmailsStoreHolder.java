/*
 * Holds the single UploadedEmailsStore, built when this class is first initialized through
 * getInstance.
 */
package com.tormerio.contacts.database;

class UploadedEmailsStoreHolder {
    static final UploadedEmailsStore instance = new UploadedEmailsStore();
}
