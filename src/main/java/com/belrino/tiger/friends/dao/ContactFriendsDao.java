/*
 * Keeps the friends found by the friends sync in the ContactFriends table of the friends database.
 * save writes one row per sid, replacing any earlier row for that sid. getSids lists the sids of
 * one account type, and isFriend checks whether a sid is stored.
 */
package com.belrino.tiger.friends.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrino.tiger.friends.FriendInfo;

import java.util.ArrayList;

/**
 * Stores the friends found by the friends sync, one row per sub-account (sid).
 */
public class ContactFriendsDao {

    /**
     * Created lazily under the class lock.
     */
    private static ContactFriendsDao daoInstance;

    private static final String TABLE_NAME = "ContactFriends";

    //columns
    private static final String COLUMN_ID = "_id";
    /**
     * UNIQUE, so a second row with the same sid conflicts, which replace in save relies on.
     */
    private static final String COLUMN_SID = "sid";
    private static final String COLUMN_ACCOUNT_TYPE = "account_type";
    private static final String COLUMN_VERIFY_TYPE = "verify_type";
    private static final String COLUMN_MID = "mid";

    private ContactFriendsDao() {
    }

    public static synchronized ContactFriendsDao getInstance() {
        if (daoInstance == null) {
            daoInstance = new ContactFriendsDao();
        }
        return daoInstance;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY ,"
                + COLUMN_SID + " TEXT UNIQUE," + COLUMN_ACCOUNT_TYPE + " TEXT," + COLUMN_VERIFY_TYPE + " TEXT,"
                + COLUMN_MID + " TEXT);");
    }

    /**
     * A sid already stored is replaced.
     */
    public void save(FriendInfo friendInfo) {
        SQLiteDatabase db = FriendsDBHelper.getInstance().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SID, friendInfo.sid);
        cv.put(COLUMN_ACCOUNT_TYPE, friendInfo.accountType);
        cv.put(COLUMN_VERIFY_TYPE, friendInfo.verifyType);
        cv.put(COLUMN_MID, friendInfo.mid);
        // On a sid conflict, replace deletes the old row and inserts this one, so the row gets a
        // new _id.
        db.replace(TABLE_NAME, null, cv);
    }

    /**
     * The sids of the friends' sub-accounts of one account type ("google", ...).
     */
    public ArrayList<String> getSids(String accountType) {
        ArrayList<String> sids = new ArrayList<String>();
        // Matches account_type exactly, so the caller must pass it lower-case, as
        // ContactFriendsMgr does.
        Cursor cursor = FriendsDBHelper.getInstance().getReadableDatabase().query(TABLE_NAME, new String[] { COLUMN_SID },
                COLUMN_ACCOUNT_TYPE + "=?", new String[] { accountType }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                sids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return sids;
    }

    public boolean isFriend(String sid) {
        Cursor cursor = FriendsDBHelper.getInstance().getReadableDatabase().query(TABLE_NAME, new String[] { COLUMN_SID },
                COLUMN_SID + "=?", new String[] { sid }, null, null, null);
        try {
            // Any matching row counts, whatever its account type.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
