/*
 * Serves as the base for small SQLite tables that map a key value to a name; the subclasses use a
 * tel or an email column as the key. Subclasses supply the table and key column, and the name
 * column defaults to name. applyChanges walks a list of ContactChange records inside one
 * transaction and sends each ADD, DELETE or UPDATE to the matching private helper. queryAllMap
 * reads the table back as a map from key to name.
 */
package com.tormerio.contacts.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormerio.contacts.ChangeType;
import com.tormerio.contacts.ContactChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class UploadedContactsStore {

    /**
     * Shared field that each method reassigns from ContactsDbHelper before use.
     */
    protected SQLiteDatabase database;

    protected abstract String getTableName();

    protected abstract String getKeyColumn();

    protected String getNameColumn() {
        return "name";
    }

    /**
     * Counts the matching rows first and deletes only when at least one exists; every row with
     * that key is removed.
     */
    private void deleteByKey(String keyVal) {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        String tableName = getTableName();
        String keyColumn = getKeyColumn();
        Cursor cursor = null;
        try {
            cursor = database.query(tableName, null, keyColumn + "=?", new String[] { keyVal }, null, null, null);
            int size = cursor.getCount();
            if (size <= 0) {
                return;
            }

            database.delete(tableName, keyColumn + "=?", new String[] { keyVal });
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the name on every row with the key; when no row has it, nothing is inserted.
     */
    private void updateName(String keyVal, String name) {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        String nameColumn = getNameColumn();
        String tableName = getTableName();
        String keyColumn = getKeyColumn();
        Cursor cursor = null;
        try {
            cursor = database.query(tableName, null, keyColumn + "=?", new String[] { keyVal }, null, null, null);
            if (cursor.getCount() <= 0) {
                return;
            }

            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(nameColumn, name);
                database.update(tableName, values, keyColumn + "=?", new String[] { keyVal });
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Skips the insert only when the first row with this key already has the same name. When no
     * row exists, or the first row's name differs, one more row is inserted, so a key can end up
     * with several rows.
     */
    private void insertIfAbsent(String keyVal, String name) {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        String tableName = getTableName();
        String tel = getKeyColumn();
        String nameColumn = getNameColumn();
        Cursor cursor = null;
        try {
            cursor = database.query(tableName, null, tel + "=?", new String[] { keyVal }, null, null, null);
            if (cursor.moveToFirst() && cursor.getCount() > 0 && name.equals(cursor.getString(cursor.getColumnIndex("name")))) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put(nameColumn, name);
            values.put(tel, keyVal);
            database.insert(tableName, null, values);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void applyChanges(ArrayList changes) {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        // A null or empty list returns before any transaction is opened.
        if (changes == null || changes.size() == 0) {
            return;
        }

        // Every helper call runs inside this one transaction, so a failure partway through leaves
        // the table as it was before the call.
        database.beginTransaction();
        try {

        Iterator i$ = changes.iterator();
        do {
            if (!i$.hasNext()) {
                break;
            }
            ContactChange change = (ContactChange) i$.next();
            // The change's displayName is used as the key value and its contactId as the stored
            // name.
            String key = change.displayName;
            String name = change.contactId;
            ChangeType type = change.changeType;
            // Change types other than ADD, DELETE and UPDATE are skipped.
            if (type == ChangeType.ADD) {
                insertIfAbsent(key, name);
            } else if (type == ChangeType.DELETE) {
                deleteByKey(key);
            } else if (type == ChangeType.UPDATE) {
                updateName(key, name);
            }
        } while (true);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the number of rows removed.
     */
    public int deleteAll() {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        int row = database.delete(getTableName(), null, null);
        return row;

    }

    /**
     * Maps each key to its name. With duplicate keys, the row read last wins, and an empty table
     * gives an empty map rather than null.
     */
    protected HashMap queryAllMap() {

        database = ContactsDbHelper.getInstance().getWritableDatabase();
        HashMap hashmap = new HashMap();
        Cursor cursor = null;
        String tableName = getTableName();
        String key = getKeyColumn();
        String nameColumn = getNameColumn();

        try {
            cursor = database.query(tableName, null, null, null, null, null, null);
            if (cursor.getCount() <= 0) {
                return hashmap;
            }
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(nameColumn));
                String tel = cursor.getString(cursor.getColumnIndex(key));
                hashmap.put(tel, name);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hashmap;
    }
}
