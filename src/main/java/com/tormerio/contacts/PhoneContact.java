/*
 * A contact backed by phone data, holding two content lists filled by category, and flattened to a
 * Parcel field by field. Identity is the contact id alone. writeToParcel and the CREATOR's
 * readFromParcel must keep the same field order, and both lists travel as typed lists rebuilt with
 * HSContactContent.CREATOR.
 */
package com.tormerio.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.tormerio.contacts.api.IPhoneContact;

import java.util.ArrayList;

public class PhoneContact extends ContactBase implements IPhoneContact {

    private ArrayList primaryContents;
    private ArrayList secondaryContents;
    private boolean hasPhoneNumber;
    private String lookupUri;

    /**
     * Both lists start empty and non-null, which readFromParcel relies on when it fills them in
     * place.
     */
    public PhoneContact(String contactId, String displayName, long timestamp,
                        String lookupKey, boolean friend) {
        super(contactId);
        setDisplayName(displayName);
        setTimestamp(timestamp);
        setLookupKey(lookupKey);
        setFriend(friend);
        primaryContents = new ArrayList();
        secondaryContents = new ArrayList();
    }

    public PhoneContact(String contactId, String displayName, long timestamp,
                        String lookupKey, boolean friend, boolean favorite) {
        this(contactId, displayName, timestamp, lookupKey, friend);
        setFavorite(favorite);
    }

    // Category 0 goes to the primary list, category 1 to the secondary list
    public void addContent(IPhoneContact.HSContactContent hsContactContent) {
        // Content of any other category is dropped without error.
        if (hsContactContent.getCategory() == 0) {
            primaryContents.add(hsContactContent);
        }

        if (hsContactContent.getCategory() == 1) {
            secondaryContents.add(hsContactContent);
        }
    }

    /**
     * Two contacts are equal when their contact ids match, including when both ids are null.
     * Display name and all other fields are ignored, which keeps this consistent with hashCode.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof PhoneContact) {
            PhoneContact that = (PhoneContact) object;
            String contactId = getContactId();
            return contactId == null ? that.getContactId() == null : contactId.equals(that.getContactId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        String contactId = getContactId();
        return contactId == null ? 0 : contactId.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayName() + ": " + getContactId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match readFromParcel exactly. hasPhoneNumber and lookupUri are not
     * written, so a copy read back has false and null for them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getDisplayName());
        dest.writeLong(getTimestamp());
        dest.writeString(getLookupKey());
        // Booleans travel as ints and read back as true only for 1.
        dest.writeInt(isFriend() ? 1 : 0);
        dest.writeString(getContactId());
        dest.writeString(getPhoneticName());
        dest.writeInt(isVisible() ? 1 : 0);
        dest.writeString(getSortKey());
        dest.writeInt(isFavorite() ? 1 : 0);

        dest.writeTypedList(getPrimaryContents());
        dest.writeTypedList(getSecondaryContents());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public PhoneContact[] createArray(int size) {
            return new PhoneContact[size];
        }

        // Reads in write order: the five constructor values first, with the id fifth in the
        // stream, then the setter fields, then both lists.
        public PhoneContact readFromParcel(Parcel in) {
            String dN = in.readString();
            long timestamp = in.readLong();
            String lookupKey = in.readString();
            boolean isHsContact = in.readInt() == 1;
            String identifier = in.readString();
            PhoneContact phoneContact = new PhoneContact(identifier, dN, timestamp, lookupKey, isHsContact);

            phoneContact.setPhoneticName(in.readString());
            phoneContact.setVisible(in.readInt() == 1);
            phoneContact.setSortKey(in.readString());
            phoneContact.setFavorite(in.readInt() == 1);

            // Appends into the lists the constructor just created, reached through getters that
            // return those same lists.
            in.readTypedList(phoneContact.getPrimaryContents(), HSContactContent.CREATOR);
            in.readTypedList(phoneContact.getSecondaryContents(), HSContactContent.CREATOR);

            return phoneContact;
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
    };

    public void setHasPhoneNumber(boolean hasPhoneNumber) {
        this.hasPhoneNumber = hasPhoneNumber;
    }

    public void setLookupUri(String lookupUri) {
        this.lookupUri = lookupUri;
    }

    /**
     * getPhoneNumbers and getNumbers both return the live primary list, so changes a caller makes
     * to it alter this contact.
     */
    @Override
    public ArrayList<HSContactContent> getPhoneNumbers() {
        return primaryContents;
    }

    @Override
    public ArrayList<HSContactContent> getNumbers() {
        return primaryContents;
    }

    /**
     * Returns the secondary list, which addContent fills with category 1 content.
     */
    @Override
    public ArrayList<HSContactContent> getEmails() {
        return secondaryContents;
    }

    @Override
    public ArrayList getPrimaryContents() {
        return primaryContents;
    }

    @Override
    public ArrayList getSecondaryContents() {
        return secondaryContents;
    }
}
