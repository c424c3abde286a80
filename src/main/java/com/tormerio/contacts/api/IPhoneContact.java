/*
 * Declares a phone-book contact that hands out its entries as lists, with a nested Parcelable
 * class that carries one entry. That class writes its five fields to a Parcel in a fixed order,
 * and CREATOR reads them back in the same order.
 */
package com.tormerio.contacts.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A contact of the phone book: its numbers (primary contents) and e-mail addresses (secondary
 * contents).
 */
public interface IPhoneContact extends IContactBase {

    public ArrayList getPrimaryContents();

    public ArrayList getSecondaryContents();

    public ArrayList<HSContactContent> getPhoneNumbers();

    public ArrayList<HSContactContent> getNumbers();

    public ArrayList<HSContactContent> getEmails();

    /**
     * One number or address of a contact. Category 0 is a phone number, 1 an e-mail address, -1
     * any other kind; the friend flag tells whether it belongs to an app user.
     */
    public static class HSContactContent implements Parcelable {
        private String content;
        private String label;
        private String contactId;
        private int category;
        private boolean isFriend;

        public HSContactContent(String content, String label, String contactId, int category, boolean isFriend) {
            this.content = content;
            this.label = label;
            this.contactId = contactId;
            this.category = category;
            this.isFriend = isFriend;
        }

        public String getContent() {
            return content;
        }

        /**
         * Returns the same field as getContent and getNumber.
         */
        public String getValue() {
            return content;
        }

        public String getNumber() {
            return content;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Returns the same field as getLabel.
         */
        public String getType() {
            return label;
        }

        public String getContactId() {
            return contactId;
        }

        public int getCategory() {
            return category;
        }

        /**
         * Returns the friend flag given to the constructor.
         */
        public boolean isSipNumber() {
            return isFriend;
        }

        @Override
        public int describeContents() {
            // Zero because the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order must match the reads in createFromParcel. The boolean travels as 1 or 0.
            dest.writeString(content);
            dest.writeString(label);
            dest.writeString(contactId);
            dest.writeInt(category);
            dest.writeInt(isFriend ? 1 : 0);
        }

        public static final Parcelable.Creator<HSContactContent> CREATOR = new Parcelable.Creator<HSContactContent>() {
            @Override
            public HSContactContent createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the three strings and two ints are
                // read in the order writeToParcel wrote them; only 1 becomes true.
                return new HSContactContent(in.readString(), in.readString(), in.readString(), in.readInt(),
                        in.readInt() == 1);
            }

            @Override
            public HSContactContent[] newArray(int size) {
                return new HSContactContent[size];
            }
        };
    }
}
