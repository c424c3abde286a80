/*
 * Pairs a contact with one matched content value and its label, and orders such matches by the
 * contact's display name, ignoring case.
 */
package com.tormerio.contacts;

import com.tormerio.contacts.api.ContactItem;
import com.tormerio.contacts.api.IContactBase;

public class ContactMatch implements ContactItem {
    private IContactBase contact;
    private String content;
    private String contentLabel;

    public ContactMatch(IContactBase contact, String content, String contentLabel) {
        this.contact = contact;
        this.contentLabel = contentLabel;
        this.content = content;
    }

    /**
     * A null display name sorts as an empty one.
     */
    public int compareByName(ContactItem another) {
        String name = this.contact.getDisplayName();
        String anotherName = another.getContact().getDisplayName();
        return (name == null ? "" : name).compareToIgnoreCase(anotherName == null ? "" : anotherName);
    }

    @Override
    public int compareTo(Object another) {
        // The cast means comparing against anything that is not a ContactItem throws
        // ClassCastException, and a null contact on either side fails when its display name is
        // read.
        return compareByName((ContactItem) another);
    }

    @Override
    public IContactBase getContact() {
        return contact;
    }
    @Override
    public String getContentLabel() {
        return contentLabel;
    }
    @Override
    public String getContent() {
        return content;
    }
}
