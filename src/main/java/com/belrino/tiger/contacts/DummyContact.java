/*
 * A minimal in-memory contact whose id is built once, at construction, by putting a fixed prefix
 * in front of the display name. Two instances made from the same name are therefore equal and
 * share a hash code. Only the display name and the friend flag go into a Parcel, so the favorite
 * flag and sort key are lost in transit. DummyContactCreator rebuilds the object through the same
 * constructor.
 */
package com.belrino.tiger.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrino.tiger.api.IDummyContact;

public class DummyContact implements IDummyContact{
	
	private final static String CONTACT_ID_PREFIX = "dummy_contact_";
	
	private String contactId;
	private String displayName;
	private boolean isFavorite;
	private boolean isFriend;
	private String sortKey;
	
	public DummyContact(String displayName,boolean isFriend) {
		// The id is fixed here and setDisplayName never changes it, so equality keeps following
		// the name given at construction.
		contactId = CONTACT_ID_PREFIX + displayName;
		this.displayName = displayName;
		this.isFriend = isFriend;
	}
	
	@Override
	public String getContactId() {
		return contactId;
	}

	@Override
	public String getDisplayName() {
		return this.displayName;
	}

	@Override
	public boolean isFavorite() {
		return isFavorite;
	}

	@Override
	public boolean isFriend() {
		return this.isFriend;
	}

	@Override
	public void markFavorite(boolean yesno) {
		isFavorite = yesno;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	@Override
	public void markFriend(boolean yesno) {
		this.isFriend = yesno;
	}

	@Override
	public String getSortKey() {
		return this.sortKey;
	}
	
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // The order must match DummyContactCreator.createFromParcel: the string first, then the
        // friend flag as an int.
        dest.writeString(getDisplayName());
        dest.writeInt(isFriend() ? 1 : 0);
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new DummyContactCreator();


	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DummyContact ) {
			DummyContact lhs = (DummyContact) obj;
			return getContactId().equals(lhs.getContactId());
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return getContactId().hashCode();
	}
	
}
