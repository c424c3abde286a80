package com.tormerio.contacts.api;

import android.os.Parcelable;

/**
 * Parcelable, so contacts can be passed through Intents and Bundles.
 */
public interface IContactBase extends Parcelable {
    public String getContactId();
    public String getDisplayName();
    public boolean isFavorite();
    public boolean isFriend();
    public String getSortKey();
    public void markFavorite(boolean isFavorite);
}
