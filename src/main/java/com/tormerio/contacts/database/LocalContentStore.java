/*
 * Keeps a local SQLite copy, table LocalContent, of the phone numbers and email addresses in the
 * Android Contacts provider, with an is_friend flag per row. saveLocalContent rebuilds the whole
 * table from the provider's Data rows inside one transaction. The query methods then answer
 * lookups by type, contact id or phone number, and setFriend, clearFriends and collectNonFriendIds
 * read and write the friend flag. Each method first stores the writable database from
 * ContactsDbHelper in the shared database field.
 */
package com.tormerio.contacts.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.util.ContactHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LocalContentStore {

    private ContentResolver contentResolver;
    private Context context;

    private SQLiteDatabase database;

    /**
     * Package-private; the single instance lives in LocalContentStoreHolder and is reached through
     * getInstance.
     */
    LocalContentStore() {
        context = ContactsDbHelper.getInstance().getContext();
        contentResolver = context.getContentResolver();
    }

    public static LocalContentStore getInstance() {
        return LocalContentStoreHolder.instance;
    }

    /**
     * When label_type is positive the stored label is replaced by the platform's localized type
     * label, using phone labels for content_type 0 and email labels for 1. label_type 0 keeps the
     * custom label text from the row, and a label that is still null becomes the system
     * unknown-name string.
     */
    private IPhoneContact.HSContactContent readContent(Cursor cursor) {
        String content = cursor.getString(cursor.getColumnIndex("content"));
        int type = cursor.getInt(cursor.getColumnIndex("content_type"));
        String contactId = String.valueOf(cursor.getLong(cursor.getColumnIndex("contact_id")));
        String label = cursor.getString(cursor.getColumnIndex("label"));
        int labelType = cursor.getInt(cursor.getColumnIndex("label_type"));
        boolean isFriend = cursor.getInt(cursor.getColumnIndex("is_friend")) == 1;
        if (labelType > 0) {
            if (type == 0) {
                label = Phone.getTypeLabel(context.getResources(), labelType,
                        context.getResources().getString(android.R.string.unknownName)).toString();
            } else if (type == 1) {
                label = Email.getTypeLabel(context.getResources(), labelType,
                        context.getResources().getString(android.R.string.unknownName)).toString();
            }
        }
        if (label == null)
            label = context.getResources().getString(android.R.string.unknownName);

        return new IPhoneContact.HSContactContent(content, label, contactId, type, isFriend);
    }

    /**
     * content holds the number or address, label_type and label hold the provider's type code and
     * custom label, and contact_id is stored as TEXT.
     */
    static void createTable(SQLiteDatabase db) {
        Logger.debug("creating db, name isLocalContent");
        db.execSQL("CREATE TABLE IF NOT EXISTS LocalContent (" + "_id INTEGER PRIMARY KEY "
                + ",content TEXT" + ",label TEXT" + ",content_type INTEGER" + ",label_type INTEGER" + ",contact_id TEXT"
                + ",is_friend INTEGER DEFAULT 0" + ",data1 TEXT" + ",data2 TEXT" + ",data3 TEXT" + ");");
    }

    /**
     * Called only from saveLocalContent, inside its transaction.
     */
    private int deleteAll() {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        int deletedRows = database.delete("LocalContent", null, null);
        return deletedRows;
    }

    public ArrayList getContentsByType(int contentType) {
        database = ContactsDbHelper.getInstance().getWritableDatabase();

        ArrayList list = new ArrayList();

        Cursor cr = null;
        try {
            cr = database.query("LocalContent", null, "content_type=? ",
                    new String[]{String.valueOf(contentType)}, null, null, null);
            while (cr.moveToNext()) {
                list.add(readContent(cr));
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        return list;
    }

    /**
     * Returns just the content strings of rows whose contact_id is in the list; ContactHelper
     * builds the IN clause.
     */
    public ArrayList getContentsByContactIds(List contactIds) {
        database = ContactsDbHelper.getInstance().getWritableDatabase();

        ArrayList list = new ArrayList();

        Cursor cr = null;
        try {
            cr = database.query("LocalContent", null, ContactHelper.buildInClause("contact_id", contactIds), null, null, null, null);

            while (cr.moveToNext()) {
                list.add(cr.getString(cr.getColumnIndex("content")));
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        return list;
    }

    /**
     * Matches with Android's PHONE_NUMBERS_EQUAL SQL function rather than plain text equality. The
     * HashSet holds each matching contact id once, as a Long.
     */
    public HashSet getContactIdsByPhone(String phoneNumber) {
        database = ContactsDbHelper.getInstance().getWritableDatabase();

        HashSet list = new HashSet();

        Cursor cr = null;
        try {
            cr = database.query("LocalContent", null, "PHONE_NUMBERS_EQUAL(content , ? , 0)", new String[]{phoneNumber}, null, null, null);
            while (cr.moveToNext()) {
                // contact_id is a TEXT column, so it is parsed back to Long here; a non-numeric
                // value would throw NumberFormatException.
                list.add(Long.valueOf(cr.getString(cr.getColumnIndex("contact_id"))));
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        return list;
    }

    public void setFriend(String content, boolean isFriend) {
        database = ContactsDbHelper.getInstance().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("is_friend", isFriend ? 1 : 0);
        // Updates every row whose content matches the number, so a number stored for several
        // contacts flags all of them.
        database.update("LocalContent", values, "PHONE_NUMBERS_EQUAL(content , ? , 0)", new String[]{content});
    }

    /**
     * 收集其中的哪些是非Friend
     */
    public void collectNonFriendIds(HashSet newIds, HashSet outFriendIds, HashSet outNonFriendIds) {
        // Fills outFriendIds with the ids from newIds that have at least one is_friend row, then
        // adds the rest of newIds to outNonFriendIds. newIds is cloned before removeAll so the
        // caller's set is unchanged. Neither output set is cleared first.
        database = ContactsDbHelper.getInstance().getWritableDatabase();

        Cursor cr = null;
        try {
            String query = "is_friend= 1 AND " + ContactHelper.buildInClause("contact_id", newIds);
            cr = database.query("LocalContent", null, query, null, null, null, null);
            while (cr.moveToNext()) {
                outFriendIds.add(Long.valueOf(cr.getString(cr.getColumnIndex("contact_id"))));
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        HashSet tmpSet = (HashSet) newIds.clone();
        tmpSet.removeAll(outFriendIds);
        outNonFriendIds.addAll(tmpSet);
    }

    public HashSet getFriendContents() {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        HashSet hashSet = new HashSet();

        Cursor cr = null;
        try {
            // Grouped by content so each friend number or address comes back once.
            cr = database.query("LocalContent", null, "is_friend= 1", null, "content", null, null);
            while (cr.moveToNext()) {
                hashSet.add(cr.getString(cr.getColumnIndex("content")));
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        return hashSet;
    }

    public void saveLocalContent() {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        long startTime = System.currentTimeMillis();
        // Compiled once and rebound for each provider row; no _id is bound, so each execution adds
        // a new row.
        SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO "
                + "LocalContent" + " (content,label_type,label,contact_id,content_type) VALUES (?, ?, ?, ?, ?)");

        // Only phone and email Data rows are selected, with the MIME type strings inlined into the
        // selection.
        String cSelectionClause = "(" + Phone.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' OR " + Email.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'"
                + ")";
        String[] sFieldList = {Data.DATA1, Data.DATA2, Data.DATA3, Data.CONTACT_ID, Data.MIMETYPE};
        Cursor cr = null;

        // deleteAll and every insert share this transaction, so the old rows disappear only if the
        // rebuild reaches setTransactionSuccessful. An exception or a null cursor ends the
        // transaction without it, and SQLite rolls the delete back.
        database.beginTransaction();
        try {
            deleteAll();
            cr = contentResolver.query(Data.CONTENT_URI, sFieldList, cSelectionClause, null, null);
            if (cr == null) {
                return;
            }
            while (cr.moveToNext()) {
                // For phone and email rows, DATA1 is the number or address, DATA2 the type code
                // and DATA3 the custom label.
                ContactHelper.bindNullableString(statement, 1, cr.getString(cr.getColumnIndex(Data.DATA1)));
                statement.bindLong(2, cr.getInt(cr.getColumnIndex(Data.DATA2)));

                ContactHelper.bindNullableString(statement, 3, cr.getString(cr.getColumnIndex(Data.DATA3)));

                ContactHelper.bindNullableString(statement, 4, cr.getString(cr.getColumnIndex(Data.CONTACT_ID)));

                // 0 = phone, 1 = email, -1 = other
                int columnTwo = -1;
                if (cr.getString(cr.getColumnIndex(Data.MIMETYPE)).equals(Phone.CONTENT_ITEM_TYPE)) {
                    columnTwo = 0;
                } else if (cr.getString(cr.getColumnIndex(Data.MIMETYPE)).equals(Email.CONTENT_ITEM_TYPE)) {
                    columnTwo = 1;
                }
                statement.bindLong(5, columnTwo);

                statement.executeInsert();
                statement.clearBindings();
            }
            database.setTransactionSuccessful();
        } finally {
            if (cr != null) {
                cr.close();
                statement.close();
            }
            database.endTransaction();
        }
        // Logs how many milliseconds the rebuild took.
        Logger.debug("save local content time=" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Resets the friend flag on every row at once.
     */
    public void clearFriends() {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_friend", 0);
        database.update("LocalContent", values, null, null);
    }
}
