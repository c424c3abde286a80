/*
 * Keeps a local SQLite table of contact addresses, each with a name and a lion_tag flag where 1
 * means set and the default is 0. save applies a list of ContactDiffInfo changes inside one
 * database transaction, sending ADD to insert, DELETE to delete and UPDATE to update. The readers
 * return the rows as SimpleContact objects or as an address-to-name map. markLionUser, isLionUser
 * and getAllLionUser write and read the flag. Every method gets the writable database from
 * DBHelper and closes its cursor in a finally block, and createTable must have run before any of
 * them.
 */
package com.belrino.tiger.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormerio.sync.Logger;
import com.belrino.tiger.contacts.ContactDiffInfo;
import com.belrino.tiger.contacts.ContactDiffInfo.DiffType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UploadedGmailDao {
    private UploadedGmailDao() {

    }

    private static UploadedGmailDao daoInstance = null;

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls cannot build
     * two.
     */
    public static synchronized UploadedGmailDao getInstance() {
        if (daoInstance == null) {
            daoInstance = new UploadedGmailDao();
        }
        return daoInstance;
    }

    private static final String TABLE_NAME = "UploadedGtalkContacts";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_GTALK = "gtalk";
    private static final String COLUMN_LION_TAG = "lion_tag";

    /**
     * Row holder filled by getUploadedContacts: value carries the gtalk column and LionTag carries
     * lion_tag. It is an inner class, so each instance needs an enclosing DAO.
     */
    public class SimpleContact {
        public String name;
        public String value;
        public int LionTag;
    }

    static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeated call harmless. Because lion_tag defaults to 0, rows added
        // by insert, which never sets it, start unflagged.
        String CREATE_UPLOADED_GTALK_CONTACT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_ID
        + " INTEGER PRIMARY KEY ," + COLUMN_NAME+ " TEXT,"
        + COLUMN_GTALK + " TEXT," + COLUMN_LION_TAG +" INTEGER DEFAULT 0," + "data1" + " TEXT,"
        + "data2" + " TEXT," + "data3" + " TEXT" + ");";
        db.execSQL(CREATE_UPLOADED_GTALK_CONTACT);
    }
    
    /**
     * Works as an upsert keyed by the address. With no matching row it inserts name and address.
     * With a match it rewrites only the name and leaves lion_tag as it was.
     */
    private void insert(String gtalk,String name ) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();

            cursor = db.query(TABLE_NAME, null, COLUMN_GTALK + "=?", new String[] {
                gtalk
            }, null, null, null);
            if (cursor.getCount() <= 0) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME, name);
                values.put(COLUMN_GTALK, gtalk);
                db.insert(TABLE_NAME, null, values);
            }
            // The cursor still holds the pre-insert result, so after a fresh insert moveToFirst is
            // false and no extra update follows.
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME, name);
                db.update(TABLE_NAME, values, COLUMN_GTALK + "=?", new String[] {
                        gtalk
                });
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Only renames rows that already exist; an unknown address is ignored rather than inserted.
     */
    private void update(String gtalk,String name ) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            cursor = db.query(TABLE_NAME, null, COLUMN_GTALK + "=?", new String[] {
                gtalk
            }, null, null, null);
            if (cursor.getCount() <= 0) {
                return;
            }
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME, name);
                db.update(TABLE_NAME, values, COLUMN_GTALK + "=?", new String[] {
                        gtalk
                });
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Removes every row with this address; when none exists it returns before issuing the delete.
     */
    private void delete(String gtalk) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            cursor = db.query(TABLE_NAME, null, COLUMN_GTALK + "=?", new String[] {
                gtalk
            }, null, null, null);
            if (cursor.getCount() <= 0) {
                return;
            }
            db.delete(TABLE_NAME, COLUMN_GTALK + "=?", new String[] {
                    gtalk
            });
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns a raw list of SimpleContact, one per row in query order, or an empty list when the
     * table has no rows.
     */
    public ArrayList getUploadedContacts() {
        ArrayList contactlist = new ArrayList();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

            if (cursor.getCount() <= 0) {
                return contactlist;
            } else {
                while (cursor.moveToNext()) {
                    SimpleContact simplecontact = new SimpleContact();
                    simplecontact.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                    simplecontact.value = cursor.getString(cursor.getColumnIndex(COLUMN_GTALK));
                    simplecontact.LionTag = cursor.getInt(cursor.getColumnIndex(COLUMN_LION_TAG));
                    contactlist.add(simplecontact);
                }
            }
            return contactlist;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Maps each address to its name; if two rows share an address, the one read last wins.
     */
    protected HashMap getUploadedData() {
        HashMap result = new HashMap();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

            if (cursor.getCount() <= 0) {
                return result;
            } else {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                    String gtalk = cursor.getString(cursor.getColumnIndex(COLUMN_GTALK));
                    result.put(gtalk, name);
                }
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Public entry point for the protected map builder.
     */
    public HashMap getUploadedGmailNames() {
        return getUploadedData();
    }
    

    public boolean isLionUser(String gmail) {

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();

            cursor = db.query(TABLE_NAME, null, COLUMN_GTALK + "=?", new String[] {
                gmail
            }, null, null, null);

            // Only the first matching row is checked: exactly 1 gives true, while any other value
            // or no matching row gives false.
            if (cursor.moveToFirst()) {
                int tag = cursor.getInt(cursor.getColumnIndex(COLUMN_LION_TAG));
                if (tag == 1) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    public ArrayList getAllLionUser() {
        ArrayList result = new ArrayList();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            // The flag is matched literally against 1, the same value markLionUser writes for
            // true.
            cursor = db.query(TABLE_NAME, null, COLUMN_LION_TAG + "=1", null, null, null, null);

            if (cursor == null) {
                return result;
            }

            if (cursor.getCount() == 0) {
                return result;
            }

            while (cursor.moveToNext()) {

                result.add(cursor.getString(cursor.getColumnIndex(COLUMN_GTALK)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Writes 1 or 0 into lion_tag on every row with this address; a missing address creates no
     * row.
     */
    public void markLionUser(String gmail, boolean lionuser) {
        Logger.log("markLionUser(" + gmail + ", " + lionuser + ") + \r" + "in table : " + TABLE_NAME + ", column : "
        + COLUMN_GTALK);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();

            cursor = db.query(TABLE_NAME, null, COLUMN_GTALK + "=?", new String[] {
                gmail
            }, null, null, null);

            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_LION_TAG, lionuser ? 1 : 0);
                db.update(TABLE_NAME, values, COLUMN_GTALK + "=?", new String[] {
                        gmail
                });
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * A null or empty list returns before a transaction is opened. Each item's value is used as
     * the address column, and diff types other than the three handled are skipped.
     */
    public void save(ArrayList arrDiffItems) {
        if (arrDiffItems == null || arrDiffItems.size() == 0) {
            return;
        }
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        Iterator iter = arrDiffItems.iterator();
        while (iter.hasNext()) {
            ContactDiffInfo contactsItem = (ContactDiffInfo) iter.next();
            String value = contactsItem.value;
            String name = contactsItem.name;
            DiffType diffType = contactsItem.diffType;
            if (diffType == DiffType.ADD) {
                insert(value, name);
            } else if (diffType == DiffType.DELETE) {
                delete(value);
            } else if (diffType == DiffType.UPDATE) {
                update(value, name);
            }
        }
        // Marking success before endTransaction commits the batch; without it endTransaction rolls
        // the changes back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public int truncateTable() {
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        // A null where clause removes every row but keeps the table.
        int res = db.delete(TABLE_NAME, null, null);
        return res;
    }
    
}
