/*
 * Holds the single FriendsContentDao, created when this class is initialized.
 */
package com.tormerio.contacts.database;

class FriendsContentHolder {
    static final FriendsContentDao instance = new FriendsContentDao();
}
