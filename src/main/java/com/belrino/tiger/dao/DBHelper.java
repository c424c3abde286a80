/*
 * Owns the app's single SQLite database file and creates or migrates the tables that the DAO
 * classes in this package define. init must be called with a Context before anything uses
 * getInstance, which returns null until then; every DAO here opens its database through
 * getInstance. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored
 * version is below DB_TABLE_VERSION, and each runs inside one transaction. The two delete methods
 * clear stored account data, and the GTalk one also empties two tables.
 */
package com.belrino.tiger.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.LionAccount;

public class DBHelper extends SQLiteOpenHelper {
    public static final String MONKEY_DB_NAME = "android_belrino.db";

    // 我们自己的表版本号
    // NOTE
    // ***********************
    // ***PLEASE UPDATE THIS*** WHEN UPGRADING TABLES!!
    // ***********************
    public static final int DB_TABLE_VERSION_3 = 3;
    public static final int DB_TABLE_VERSION_4 = 4;
    public static final int DB_TABLE_VERSION_5 = 5;
    public static final int DB_TABLE_VERSION_6 = 6;
    /**
     * Passed to SQLiteOpenHelper. Raising it makes existing installs run onUpgrade, which then
     * needs a matching step.
     */
    public static final int DB_TABLE_VERSION = DB_TABLE_VERSION_6;

    public static final String EXTENDED_DATA1 = "data1";
    public static final String EXTENDED_DATA2 = "data2";
    public static final String EXTENDED_DATA3 = "data3";

    /**
     * Set once by init and never replaced.
     */
    private static DBHelper dbHelper;

    protected Context context;

    protected DBHelper(Context context) {
        super(context, MONKEY_DB_NAME, null, DB_TABLE_VERSION);

        this.context = context;
    }

    public static synchronized DBHelper getInstance() {
        return dbHelper;
    }

    /**
     * Double-checked creation: the first check, outside the lock, skips locking once the helper
     * exists. Later calls ignore their context and return the first helper.
     */
    public static DBHelper init(Context context) {
        if (dbHelper == null) {
            synchronized (DBHelper.class) {
                if (dbHelper == null) {
                    dbHelper = new DBHelper(context);
                }
            }
        }
        return dbHelper;
    }

    /**
     * Creates each DAO table on the database passed in, inside the transaction opened by onCreate.
     */
    protected void creataTables(SQLiteDatabase database) {
        Logger.debug("start creating all tables....");

        AccountDao.createTable(database);
        GmailContactDao.createTable(database);
        MessageDao.createTable(database);
        MessageThreadDao.createTable(database);
        CallLogDao.createTable(database);
        GmailAccountInfoDao.createTable(database);
        InviteContactsDao.createTable(database);
        UploadedGmailDao.createTable(database);

        Logger.debug("init db finished, created all tables");
    }

    /**
     * Empties the uploaded-Gmail and invite-contact tables in one transaction, commits it, and
     * only then calls GTalkAccount.clear. An exception in either truncate means the clear never
     * runs.
     */
    public void deleteGtalkAccount() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            UploadedGmailDao.getInstance().truncateTable();
            InviteContactsDao.getInstance().truncateTable();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        GTalkAccount.clear(context);
    }

    public void deleteLionAccount() {
        LionAccount.clear(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * An exception is printed and swallowed. The transaction then ends without being marked
     * successful, so all table creation is rolled back and onCreate still returns normally.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Logger.debug("Belrino DBHelper creating database with version " + database.getVersion());
        try {
            database.beginTransaction();

            creataTables(database);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Logger.debug("DBHelper upgrading database from " + oldVersion + " to " + newVersion);
        // Steps run cumulatively, in version order, inside one transaction. For example, starting
        // from version 3, steps 4 and 5 run only when the app id is not HITALK, and step 6 always
        // runs. Any exception rolls back the whole upgrade and propagates.
        database.beginTransaction();
        try {
            if (oldVersion < DB_TABLE_VERSION_3) {
                new Version3Upgrader().upgrade(database);
            }

            if (oldVersion < DB_TABLE_VERSION_4 && HSConfigContainer.AppId.HITALK != EngineTigerImpl.getInstance().getConfig().getAppId()) {
                new Version4Upgrader().upgrade(database);
            }

            if (oldVersion < DB_TABLE_VERSION_5 && HSConfigContainer.AppId.HITALK != EngineTigerImpl.getInstance().getConfig().getAppId()) {
                new Version5Upgrader().upgrade(database);
            }

            if (oldVersion < DB_TABLE_VERSION_6) {
                new Version6Upgrader().upgrade(database);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
