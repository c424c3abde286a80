/*
 * Reads contacts straight from the Android Contacts provider through the ContentResolver of the
 * Context taken from ContactsDbHelper. queryByIds returns a raw Contacts cursor for a list of ids.
 * queryByPhoneNumber turns the provider's phone-filter rows into ContactMatch objects and flags
 * friends using the number set from LocalContentStore. getRawContactsByLocalId builds a map from
 * raw id to LocalRawContact for raw contacts whose parent contact still exists. Projections that
 * add photo URI columns are used only on API level 11 and above, and the caller must close the
 * cursor from queryByIds, while the other methods close their own.
 */
package com.tormerio.contacts.database;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.tormerio.contacts.ContactMatch;
import com.tormerio.contacts.PhoneContact;
import com.tormerio.contacts.api.IPhoneContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The API-11 column names are string constants inlined at compile time; the SDK checks below
 * decide whether they are sent to the provider.
 */
@SuppressLint("InlinedApi")
public class ContactsLoader {
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed loader.
     */
    private static volatile ContactsLoader instance;

    /**
     * Same columns as phoneProjection minus PHOTO_URI, for devices below API level 11.
     */
    private final static String[] phoneProjectionLegacy = new String[] { Phone._ID, Phone.CONTACT_ID, Phone.TYPE, Phone.NUMBER, Phone.LABEL,
            Phone.DISPLAY_NAME, Phone.PHOTO_ID, Phone.NORMALIZED_NUMBER };
    private final static String[] phoneProjection = new String[] { Phone._ID, Phone.CONTACT_ID, Phone.TYPE, Phone.NUMBER, Phone.LABEL,
            Phone.DISPLAY_NAME, Phone.PHOTO_ID, Phone.PHOTO_URI, Phone.NORMALIZED_NUMBER };
    /**
     * Contacts._ID + "" is the same string as Contacts._ID.
     */
    private final String[] contactProjectionLegacy = new String[] { Contacts._ID + "", Contacts.DISPLAY_NAME, Contacts.PHOTO_ID, Contacts.SORT_KEY_ALTERNATIVE,
            Contacts.HAS_PHONE_NUMBER, Contacts.LOOKUP_KEY };
    private final String[] contactProjection = new String[] { Contacts._ID + "", Contacts.DISPLAY_NAME, Contacts.PHOTO_ID, Contacts.SORT_KEY_ALTERNATIVE,
            Contacts.HAS_PHONE_NUMBER, Contacts.LOOKUP_KEY, Contacts.PHOTO_URI };

    private Context context;
    private ContentResolver contentResolver;

    private ContactsLoader(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    /**
     * Builds the loader on first call; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static ContactsLoader getInstance() {
        if (instance == null) {
            synchronized (ContactsLoader.class) {
                if (instance == null) {
                    instance = new ContactsLoader(ContactsDbHelper.getInstance().getContext());
                }
            }
        }
        return instance;
    }

    /**
     * Contact 的cursor
     */
    public Cursor queryByIds(List contactIds) {
        // For ids [5, 7] this yields _id IN ('5','7'): the first id is appended with no comma,
        // then each later id gets a leading comma. Ids are quoted and joined as text, not passed
        // as selection arguments.
        String query = "_id IN (";
        Iterator i = contactIds.iterator();
        if (i.hasNext())
            query = (new StringBuilder(String.valueOf(query))).append("'").append(i.next()).append("'").toString();

        for (; i.hasNext(); query = (new StringBuilder(String.valueOf(query))).append("'").append(i.next()).append("'").toString())
            query = (new StringBuilder(String.valueOf(query))).append(",").toString();

        query = (new StringBuilder(String.valueOf(query))).append(")").toString();

        String[] projection;
        if (Build.VERSION.SDK_INT >= 11)
            projection = contactProjection;
        else
            projection = contactProjectionLegacy;

        // The returned cursor belongs to the caller, who must close it; the provider may also
        // return null.
        return contentResolver.query(Contacts.CONTENT_URI, projection, query, null, null);
    }

    /**
     * 匹配phone的所有的
     */
    public ArrayList queryByPhoneNumber(String phoneNumber) {
        // Numbers flagged is_friend in LocalContent; membership is tested by exact string equality
        // against the provider's NUMBER value.
        HashSet friendsArray = LocalContentStore.getInstance().getFriendContents();

        ArrayList result = new ArrayList();

        // Appending the number as a path segment of Phone.CONTENT_FILTER_URI lets the provider do
        // the matching; each matched phone row is one cursor row.
        Uri uri = Phone.CONTENT_FILTER_URI.buildUpon().appendPath(phoneNumber).appendQueryParameter("type", "short_text").build();
        Cursor cursor = null;
        try {
            String[] projection;
            if (Build.VERSION.SDK_INT >= 11)
                projection = phoneProjection;
            else
                projection = phoneProjectionLegacy;

            // Sorted by the alternative sort key, so the result list follows that order.
            cursor = contentResolver.query(uri, projection, null, null, Contacts.SORT_KEY_ALTERNATIVE + " COLLATE LOCALIZED ASC");
            if (cursor == null)
                return result;

            // Contact id to IPhoneContact, so a contact with several matching numbers gets one
            // shared contact object but one ContactMatch per number.
            HashMap map = new HashMap();

            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
                String contactNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

                IPhoneContact contact = (IPhoneContact) map.get(contactId);
                if (contact == null) {
                    // isFriend is decided from the contact's first matching row only; later
                    // numbers of the same contact don't change it.
                    boolean isFriend = false;
                    if (friendsArray.contains(contactNumber)) {
                        isFriend = true;
                    }

                    long photoId = cursor.getLong(cursor.getColumnIndex(Contacts.PHOTO_ID));
                    String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

                    String photoUri = null;
                    // The photo URI is read only when the newer projection was used and the column
                    // index lookup returned a position above zero.
                    if (Build.VERSION.SDK_INT >= 11 && cursor.getColumnIndex(Phone.PHOTO_URI) > 0) {
                        photoUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_URI));
                    }

                    contact = new PhoneContact(String.valueOf(contactId), name, photoId, photoUri, isFriend);
                    map.put(contactId, contact);
                }

                // Type 0 is Phone.TYPE_CUSTOM, whose text lives in the LABEL column; other types
                // get the platform's localized label, for example type 2 gives the mobile label. A
                // missing custom label falls back to the system unknown-name string.
                int labelType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                String label = Phone.getTypeLabel(context.getResources(), labelType, context.getResources().getString(android.R.string.unknownName))
                        .toString();
                if (labelType == 0) {
                    label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                    if (label == null) {
                        label = context.getResources().getString(android.R.string.unknownName);
                    }
                }

                ContactMatch contactMatch = new ContactMatch(contact, contactNumber, label);
                result.add(contactMatch);

            }
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 获取所有的Ids
     */
    public Map getRawContactsByLocalId() {
        Cursor contactCursor;
        Cursor rawCursor;
        contactCursor = null;
        rawCursor = null;

        Map localRawMap;
        localRawMap = new HashMap();
        // Every contact id currently in the Contacts table, as strings; raw contacts whose parent
        // is not in this set are dropped below.
        Set aliveContacts = new TreeSet();
        try {
            contactCursor = contentResolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, null, null, Contacts._ID);
            // null, not an empty map, means the provider returned no cursor; callers have to tell
            // the two apart.
            if (contactCursor == null)
                return null;

            String item;

            // The loop header adds each id to aliveContacts after the body has read it.
            for (rawCursor = null; contactCursor.moveToNext(); aliveContacts.add(item))
                item = contactCursor.getString(contactCursor.getColumnIndex(Contacts._ID));

            String fieldList[] = new String[] { Contacts._ID, RawContacts.CONTACT_ID, RawContacts.VERSION };
            rawCursor = contentResolver.query(RawContacts.CONTENT_URI, fieldList, null, null, RawContacts._ID);
            if (rawCursor == null)
                return null;

            while (rawCursor.moveToNext()) {
                // Columns are read by position: 0 is _ID, 1 CONTACT_ID, 2 VERSION, matching
                // fieldList.
                String contactId = rawCursor.getString(1);
                if (contactId != null && aliveContacts.contains(contactId)) {
                    LocalRawContact localRawContact = new LocalRawContact();
                    localRawContact.localContactId = Long.parseLong(contactId);
                    localRawContact.rawId = rawCursor.getLong(0);
                    localRawContact.rawVersion = rawCursor.getInt(2);

                    // Keyed by raw id, the same key LocalRawContactStore.queryAll uses, so the two
                    // maps share a key shape.
                    localRawMap.put(localRawContact.rawId, localRawContact);
                }
            }
        } finally {
            if (rawCursor != null) {
                rawCursor.close();
            }
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return localRawMap;
    }

}
