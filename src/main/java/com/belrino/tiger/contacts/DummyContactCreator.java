/*
 * Rebuilds a DummyContact from the string and int that DummyContact.writeToParcel wrote, reading
 * them in the same order; any int other than 1 reads as not a friend.
 */
package com.belrino.tiger.contacts;

import android.os.Parcel;
import android.os.Parcelable;

final class DummyContactCreator implements Parcelable.Creator {

	@Override
	public DummyContact createFromParcel(Parcel source) {
        String displayName = source.readString();
        boolean isFriend = source.readInt() == 1 ? true : false;
        DummyContact contact = new DummyContact(displayName, isFriend);
        return contact;	
        }

	@Override
	public DummyContact[] newArray(int size) {
		return new DummyContact[size];
	}

}
