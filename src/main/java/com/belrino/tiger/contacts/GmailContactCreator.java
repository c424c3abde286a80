/*
 * Reads a GmailContact back in the order GmailContact.writeToParcel wrote it, and sets _id and the
 * other package-visible fields directly. The favorite flag is applied through markFavorite, so
 * unparcelling also writes it through GmailContactDao.
 */
package com.belrino.tiger.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrino.tiger.api.IGmailContact;

final class GmailContactCreator implements Parcelable.Creator {

    @Override
    public GmailContact createFromParcel(Parcel source) {
        long accountId = source.readLong();
        String gmail = source.readString();

        String contactId = source.readString();
        String displayName = source.readString();
        boolean isFriend = source.readInt() == 1 ? true : false;
        GmailContact contact = new GmailContact(accountId, gmail, displayName,
                isFriend);
        contact._id = contactId;
        // The reads must stay in this position, because reading out of order would shift every
        // later value.
        contact.markFavorite(source.readInt() == 1);
        contact.nickName = source.readString();
        contact.isInvitePending = source.readInt() == 1 ? true : false;
        int statusValue = source.readInt();
        contact.status = IGmailContact.XMPPStatus.setType(statusValue);
        contact.statusMessage = source.readString();

        // Photo hash
        String hash = source.readString();
        contact.setPhotoHash(hash);

        int dataLength = source.readInt();
        // A length of zero means no photo bytes follow, so nothing more is read and the photo
        // stays null.
        if (dataLength > 0) {
            byte[] data = new byte[dataLength];
            source.readByteArray(data);
            contact.setPhoto(data);
        }

        return contact;
    }

    @Override
    public GmailContact[] newArray(int size) {
        return new GmailContact[size];
    }

}
