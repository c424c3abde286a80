/*
 * Plain record pairing a contact's id and name with a change kind.
 */
package com.tormerio.contacts;

public class ContactChange {
    public String contactId;
    public String displayName;
    public ChangeType changeType;
}
