/*
 * Stores, in the SQLite table LocalRawContacts, the raw id, version and parent contact id of raw
 * contacts, keyed by raw id. insert and update write a list of LocalRawContact objects in one
 * transaction each, and the delete methods remove rows by parent contact id. queryAll reads every
 * row back as a map from raw id to LocalRawContact, the same shape
 * ContactsLoader.getRawContactsByLocalId builds from the provider. Each method first stores the
 * writable database from ContactsDbHelper in the database field.
 */
package com.tormerio.contacts.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.tormerio.contacts.util.ContactHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalRawContactStore {
    private SQLiteDatabase database;

    public static LocalRawContactStore getInstance() {
        return LocalRawContactStoreHolder.instance;
    }

    /**
     * _id holds the raw contact id itself, not a generated key.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "LocalRawContacts" + " (" + "_id INTEGER PRIMARY KEY" + ",raw_version INTEGER"
                + ",local_contact_id INTEGER" + ",data1 TEXT" + ",data2 TEXT" + ",data3 TEXT" + ");");
    }

    /**
     * INSERT OR REPLACE on _id means a raw id that is already stored is overwritten rather than
     * duplicated. The whole list commits together or not at all.
     */
    public void insert(List contacts) {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        database.beginTransaction();
        SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO " + "LocalRawContacts"
                + "(_id,raw_version,local_contact_id) VALUES (?, ?, ?)");
        try {
            for (Iterator i = contacts.iterator(); i.hasNext();) {
                LocalRawContact contact = (LocalRawContact) i.next();
                // bindLong unboxes rawId, so an entry with a null rawId throws here and the
                // transaction is not marked successful.
                statement.bindLong(1, contact.rawId);
                statement.bindLong(2, contact.rawVersion);
                statement.bindLong(3, contact.localContactId);
                statement.executeInsert();
                statement.clearBindings();
            }

            database.setTransactionSuccessful();
        } finally {
            if (statement != null) {
                statement.close();
            }
            database.endTransaction();
        }
    }

    /**
     * The Set and List variants build the same IN clause on local_contact_id through
     * ContactHelper.
     */
    public void deleteByContactIds(Set localContactIds) {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        String query = ContactHelper.buildInClause("local_contact_id", localContactIds);
        database.delete("LocalRawContacts", query, null);
    }

    public void deleteByLocalContactIds(List localContactIds) {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        String query = ContactHelper.buildInClause("local_contact_id", localContactIds);
        database.delete("LocalRawContacts", query, null);
    }

    public Map queryAll() {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        Map map = new HashMap();
        Cursor cr = null;
        try {
            String fieldList[] = { "_id", "raw_version", "local_contact_id" };
            // Rows arrive ordered by _id, but the HashMap does not keep that order.
            cr = database.query("LocalRawContacts", fieldList, null, null, null, null, "_id");
            while (cr.moveToNext()) {
                LocalRawContact local = new LocalRawContact();
                local.rawId = cr.getLong(cr.getColumnIndex("_id"));
                local.rawVersion = cr.getInt(cr.getColumnIndex("raw_version"));
                local.localContactId = cr.getLong(cr.getColumnIndex("local_contact_id"));
                map.put(local.rawId, local);
            }

            return map;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
    }

    /**
     * Rewrites local_contact_id and raw_version for each row matched by _id; raw ids not yet
     * stored are not added. The placeholders take contact id, version, then raw id, and the binds
     * below follow that order.
     */
    public void update(List contacts) {
        database = ContactsDbHelper.getInstance().getWritableDatabase();
        database.beginTransaction();
        SQLiteStatement statement = database.compileStatement("UPDATE " + "LocalRawContacts" + " SET " + "local_contact_id" + " =? "
                + "," + "raw_version" + " =? " + "WHERE " + "_id" + " =? ");
        try {
            for (Iterator i = contacts.iterator(); i.hasNext();) {
                LocalRawContact contact = (LocalRawContact) i.next();
                statement.bindLong(1, contact.localContactId);
                statement.bindLong(2, contact.rawVersion);
                statement.bindLong(3, contact.rawId);
                statement.executeInsert();
                statement.clearBindings();
            }

            database.setTransactionSuccessful();
        } finally {
            if (statement != null) {
                statement.close();
            }
            database.endTransaction();
        }
    }
}
