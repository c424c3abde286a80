/*
 * Holds the sid and contact id pair that keys one FriendsContent row.
 */
package com.tormerio.contacts.database;

public class FriendContentKey {

    public String sid;
    public String contactId;

    public FriendContentKey(String sid, String contactId) {
        this.sid = sid;
        this.contactId = contactId;
    }

}
