/*
 * Declares a comparable contact entry exposing its contact, content and label.
 */
package com.tormerio.contacts.api;

public interface ContactItem extends Comparable {
    public IContactBase getContact();
    public String getContent();
    public String getContentLabel();
}
