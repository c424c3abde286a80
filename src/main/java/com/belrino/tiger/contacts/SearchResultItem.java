/*
 * Holds one contact search match: the contact, the matched text and its label, ordered by the
 * contact's display name.
 */
package com.belrino.tiger.contacts;

import com.tormerio.contacts.api.ContactItem;
import com.tormerio.contacts.api.IContactBase;

public class SearchResultItem implements ContactItem
{
    public static enum ContentType
    {
        LOCAL_NUMBER, LOCAL_EMAIL, GTALK_EMAIL
    }

    private IContactBase contact;
    private String contentLabel;
    private String content;

    public SearchResultItem(ContentType theType, IContactBase theContact, String theContent, String theLabel)
    {
        contact = theContact;
        contentLabel = theLabel;
        content = theContent;
    }

    @Override
    public String getContent()
    {
        return content;
    }

    @Override
    public IContactBase getContact()
    {
        return contact;
    }

    @Override
    public String getContentLabel()
    {
        return contentLabel;
    }

    @Override
    public int compareTo(Object theItem)
    {
        // Orders by display name ignoring case, so "ann" and "Ann" compare equal; an argument that
        // isn't a ContactItem makes the cast throw ClassCastException.
        return contact.getDisplayName().compareToIgnoreCase(((ContactItem) theItem).getContact().getDisplayName());
    }

}
