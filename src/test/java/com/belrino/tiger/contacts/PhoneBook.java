/*
 * Stands in for the device's contacts provider: it serves two static in-memory tables, contact
 * rows and data rows holding phone numbers and e-mails. A test calls install, which empties both
 * tables and registers the provider, and then calls add to fill them. query picks a table from the
 * URI's first path segment, applies only the "_id IN" filter and copies the requested columns into
 * a MatrixCursor. Inserts, updates and deletes change nothing.
 */
package com.belrino.tiger.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The device's phone book in tests: a contacts provider answering with the contacts a test adds. */
public class PhoneBook extends ContentProvider {
    /**
     * Static, so rows added by a test are seen by the provider instance Robolectric creates; rows
     * stay in insertion order.
     */
    static final List<Map<String, Object>> contacts = new ArrayList<>();
    static final List<Map<String, Object>> data = new ArrayList<>();

    public static void install() {
        contacts.clear();
        data.clear();
        // Registered under ContactsContract.AUTHORITY, so resolver queries for contacts URIs reach
        // this class.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** A contact (also its one raw contact) with a mobile number and a home e-mail, each optional. */
    public static void add(long id, String name, String number, String email) {
        // _id and contact_id both equal id, so one row serves as both the contact and its raw
        // contact. has_phone_number is 0 or 1 and the lookup key is "key" followed by the id.
        contacts.add(row("_id", id, "contact_id", id, "version", 1, "display_name", name, "sort_key_alt", name,
                "has_phone_number", number == null ? 0 : 1, "lookup", "key" + id, "photo_id", 0));
        if (number != null) {
            data.add(row("contact_id", id, "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", number, "data2", Phone.TYPE_MOBILE));
        }
        if (email != null) {
            data.add(row("contact_id", id, "mimetype", Email.CONTENT_ITEM_TYPE, "data1", email, "data2", Email.TYPE_HOME));
        }
    }

    /**
     * Takes key-value pairs: row("a", 1, "b", 2) gives {a=1, b=2}. An odd number of arguments
     * throws on the last index.
     */
    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The cursor's columns are exactly the projection the caller asked for.
        MatrixCursor cursor = new MatrixCursor(projection);
        // A URI whose first path segment is "data" reads the data rows; every other URI reads the
        // contact rows.
        for (Map<String, Object> row : "data".equals(uri.getPathSegments().get(0)) ? data : contacts) {
            // the only selections on contacts are "_id IN ('1','2')"
            if (selection == null || !selection.startsWith("_id IN") || selection.contains("'" + row.get("_id") + "'")) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column the row lacks comes back as null in that cell.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
