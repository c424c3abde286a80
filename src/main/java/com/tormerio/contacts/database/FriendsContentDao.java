/*
 * Records which sid and contact id pairs are present for the signed-in account in the
 * FriendsContent table. Each public method takes the writable database from the shared
 * ContactsDbHelper and the mid from the current account. When no account is set, the method does
 * nothing or returns an empty list. Every row it writes, deletes or reads is scoped by that mid.
 * setFriendContents adds or removes pairs in one transaction, deleteByContactIds and clearAll
 * remove rows, and getSids reads back the distinct sids.
 */
package com.tormerio.contacts.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.AccountApi;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.util.ContactHelper;

import java.util.ArrayList;
import java.util.List;

public class FriendsContentDao {

    /**
     * Each method reassigns this field from ContactsDbHelper at its start.
     */
    private SQLiteDatabase database;

    public static FriendsContentDao getInstance() {
        return FriendsContentHolder.instance;
    }

    static void createTable(SQLiteDatabase db) {
        Logger.debug("creating db, name isFriendsContent");
        try {
            db.beginTransaction();
            db.execSQL("CREATE TABLE IF NOT EXISTS FriendsContent (_id INTEGER PRIMARY KEY ,"
                    + "mid TEXT,sid TEXT,contact_id TEXT,data1 TEXT,data2 TEXT,data3 TEXT);");

            // The unique index on (mid, sid, contact_id) lets INSERT OR REPLACE in
            // setFriendContents overwrite an existing triple instead of adding a second row.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_friend_content ON FriendsContent (mid, sid, contact_id);");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    public void deleteByContactIds(List contactIds) {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();
        AccountBase account = AccountApi.getInstance()
                .getAccount();
        if (account != null) {
            String mid = account.getMid();
            // The mid is bound as a parameter. The contact ids go into an IN clause built by
            // ContactHelper.buildInClause.
            String where = "mid = ? AND " + ContactHelper.buildInClause("contact_id", contactIds);
            database.delete("FriendsContent", where, new String[] { mid });
        }

    }

    /**
     * isFriend chooses between inserting each key and deleting it. Each element is cast to
     * FriendContentKey, so any other element type throws ClassCastException. In that case
     * setTransactionSuccessful is never reached and the whole batch rolls back.
     */
    public void setFriendContents(List contentList, boolean isFriend) {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();
        AccountBase account = AccountApi.getInstance()
                .getAccount();
        if (account != null) {
            String mid = account.getMid();
            SQLiteStatement statement = null;
            if (isFriend) {
                database.beginTransaction();
                statement = database.compileStatement("INSERT OR REPLACE INTO FriendsContent ( sid , contact_id , mid ) VALUES (?, ?, ?)");
                try {
                    for (Object obj : contentList) {
                        FriendContentKey key = (FriendContentKey) obj;
                        // The key fields are bound directly. Android's bindString rejects null
                        // with IllegalArgumentException, which also rolls back the batch.
                        statement.bindString(1, key.sid);
                        statement.bindString(2, key.contactId);
                        statement.bindString(3, mid);
                        statement.executeInsert();
                        // Clearing the bindings lets the one compiled statement be reused for the
                        // next key.
                        statement.clearBindings();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    if (statement != null) {
                        statement.close();
                    }
                    database.endTransaction();
                }
            } else {
                database.beginTransaction();
                statement = database.compileStatement(
                        "DELETE FROM FriendsContent WHERE sid =? AND contact_id =? AND mid =? ");
                try {
                    for (Object obj : contentList) {
                        FriendContentKey key = (FriendContentKey) obj;
                        statement.bindString(1, key.sid);
                        statement.bindString(2, key.contactId);
                        statement.bindString(3, mid);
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
    }

    public void clearAll() {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();
        AccountBase account = AccountApi.getInstance()
                .getAccount();
        if (account != null) {
            String mid = account.getMid();
            // Removes every row of the current account, whatever its sid or contact id.
            String selection = "mid =? ";
            database.delete("FriendsContent", selection, new String[] { mid });
        }
    }

    public ArrayList getSids() {
        database = ContactsDbHelper.getInstance()
                .getWritableDatabase();
        ArrayList sids = new ArrayList();
        Cursor cursor = null;
        AccountBase account = AccountApi.getInstance()
                .getAccount();
        if (account != null) {
            String mid = account.getMid();
            try {
                // Passing "sid" as the groupBy argument returns one row per distinct sid for this
                // mid, so the list holds no duplicates. The query gives no ORDER BY.
                cursor = database.query("FriendsContent", null, "mid=? ", new String[] { mid }, "sid",
                        null, null);
                // With no account or no rows, the caller gets an empty list, not null.
                if (cursor != null && cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        sids.add(cursor.getString(cursor.getColumnIndex("sid")));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return sids;
    }

}
