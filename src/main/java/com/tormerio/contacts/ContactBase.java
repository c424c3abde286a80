/*
 * Stores the fields shared by every contact kind, each read and written through final accessors
 * that subclasses cannot override. markFavorite is the one member with a side effect: it sets the
 * field and also writes the new flag to the local contact store, while setFavorite changes the
 * field alone.
 */
package com.tormerio.contacts;

import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.database.LocalContactDao;

public abstract class ContactBase implements IContactBase {
    private String contactId;
    private String displayName;
    private String sortKey;
    private boolean favorite;
    private boolean friend;
    private boolean visible;
    private long timestamp;
    private String lookupKey;
    private String phoneticName;

    /**
     * The id is fixed here, because no setter exists for it.
     */
    protected ContactBase(String contactId) {
        this.contactId = contactId;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final void setFriend(boolean isHSContact) {
        this.friend = isHSContact;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final String getPhoneticName() {
        return phoneticName;
    }

    public final void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setPhoneticName(String phoneticName) {
        this.phoneticName = phoneticName;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final String getLookupKey() {
        return lookupKey;
    }

    public final void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    @Override
    public final String getContactId() {
        return contactId;
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }

    @Override
    public final String getSortKey() {
        return sortKey;
    }

    @Override
    public final boolean isFavorite() {
        return favorite;
    }

    @Override
    public final boolean isFriend() {
        return friend;
    }

    /**
     * Requires contactId to parse as a decimal long, since Long.valueOf throws
     * NumberFormatException otherwise, null included. The field is set first, so it keeps the new
     * value even if that parse or the store call throws.
     */
    @Override
    public void markFavorite(boolean favorite) {
        this.favorite = favorite;

        LocalContactDao.getInstance().setFavorite(Long.valueOf(this.contactId), this.favorite);
    }
}
