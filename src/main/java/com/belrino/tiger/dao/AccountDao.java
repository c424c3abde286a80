/*
 * Stores one row per signed-in account in the Accounts table. Each row is found by its name text
 * and tagged with a numeric type: 1 for GTalk, 2 for Lion. Both save overloads first look the name
 * up with getAccountId. They then either insert a new row or rewrite the type of the existing one,
 * and write the resulting row id back into the account object. The instance methods open the
 * database through DBHelper, so DBHelper.init must already have run; getAccountIds and createTable
 * instead use the database the caller passes in.
 */
package com.belrino.tiger.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormerio.sync.Logger;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.LionAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountDao {
    public static final String TABLE_NAME = "Accounts";

    private static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String TYPE = "type";

    /**
     * Type codes written to the type column; getAccountIds filters on these same integer values.
     */
    private static final int TYPE_GTALK = 1;
    private static final int TYPE_LION = 2;

    /**
     * Created lazily in getInstance; the class holds no other state.
     */
    private static AccountDao daoInstance;

    private AccountDao() {

    }

    public synchronized static AccountDao getInstance() {
        if (daoInstance == null) {
            daoInstance = new AccountDao();
        }
        return daoInstance;
    }

    /**
     * Run from DBHelper when the database is first created; IF NOT EXISTS makes a repeated call do
     * nothing. The data1 to data3 columns are the spare text columns that the call log and Gmail
     * info tables also declare.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                NAME + " TEXT," +
                TYPE + " INTEGER," +

                DBHelper.EXTENDED_DATA1 + " TEXT," +
                DBHelper.EXTENDED_DATA2 + " TEXT," +
                DBHelper.EXTENDED_DATA3 + " TEXT" +
                ");");


        Logger.debug("init accounts table finished");
    }

    /**
     * Returns the row ids, as Long values, of every account with the given type code, in query
     * order; an empty list means there are none. The cursor is closed even if the query or a read
     * throws.
     */
    public static List getAccountIds(SQLiteDatabase db, int type) {
        Cursor c = null;
        List accountIds = new ArrayList();

        try {
            c = db.query(AccountDao.TABLE_NAME, new String[]{AccountDao._ID}, TYPE + "=?", new String[]{String.valueOf(type)}, null, null, null);
            while (c.moveToNext()) {
                accountIds.add(c.getLong(c.getColumnIndex(AccountDao._ID)));
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return accountIds;
    }

    /**
     * Returns the _id of the first row whose name equals account exactly, or -1 when none matches.
     * The match ignores the row's type, so a GTalk and a Lion account with the same name resolve
     * to the same row.
     */
    public long getAccountId(String account) {
        Cursor c = null;
        long id = -1;

        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            c = db.query(TABLE_NAME, new String[]{_ID}, NAME + "=?", new String[]{account}, null, null, null);
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return id;
    }

    /**
     * True when at least one row carries the Lion type code; the id is read only to tell a hit
     * from a miss.
     */
    public boolean hasLionAccount() {
        Cursor cursor = null;
        long id = -1;
        try {
            final SQLiteDatabase database = DBHelper.getInstance().getWritableDatabase();
            cursor = database.query(AccountDao.TABLE_NAME, new String[] {AccountDao._ID}, AccountDao.TYPE + "=?", new String[] {String.valueOf(TYPE_LION)}, null, null, null);
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return (id != -1);
    }

    /**
     * Upserts by Gmail address; on return account holds the row id. SQLiteDatabase.insert returns
     * -1 on failure, and that value is then stored as the id.
     */
    public void save(GTalkAccount account) {
        long gtalkAccountId = getAccountId(account.getGmail());

        // insert if not exist
        // use name to find if the account exists
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        if (gtalkAccountId == -1) {
            ContentValues values = new ContentValues();
            values.put(NAME, account.getGmail());
            values.put(TYPE, TYPE_GTALK);

            long accountId = db.insert(TABLE_NAME, null, values);
            account.setId(accountId);
        } else {
            // update
            ContentValues values = new ContentValues();
            // Only the type is rewritten, so a row already saved under this name as Lion becomes a
            // GTalk row.
            values.put(TYPE, TYPE_GTALK);
            db.update(TABLE_NAME, values, NAME + "=?", new String[]{account.getGmail()});
            account.setId(gtalkAccountId);
        }

    }

    /**
     * Same upsert as the GTalk overload, using the main id as the row name and type code 2.
     */
    public void save(LionAccount lionAccount) {
        String userId = lionAccount.getMainId();
        long id = getAccountId(userId);

        // insert if not exist with using name to find if record exist
        SQLiteDatabase database = DBHelper.getInstance().getWritableDatabase();
        if (id == -1) {
            ContentValues values = new ContentValues();
            values.put(NAME, userId);
            values.put(TYPE, TYPE_LION);

            long recordId = database.insert(TABLE_NAME, null, values);
            lionAccount.setId(recordId);
        } else {
            // update
            ContentValues values = new ContentValues();
            // Rewrites the type only; every row with this name is updated, though getAccountId
            // returned just the first one's id.
            values.put(TYPE, TYPE_LION);
            database.update(TABLE_NAME, values, NAME + "=?", new String[] {userId});
            lionAccount.setId(id);
        }
    }
}
