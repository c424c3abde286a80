/*
 * Opens the contacts SQLite database through one shared helper and creates its tables.
 * getOrCreateInstance builds the helper from a Context once, and getInstance then returns it, so
 * getOrCreateInstance has to run first or getInstance yields null. onCreate and onUpgrade both run
 * createAllTables inside a transaction, and each store's own createTable decides what gets
 * created.
 */
package com.tormerio.contacts.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormerio.sync.Logger;

public class ContactsDbHelper extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "contacts.db";
    static final int DATABASE_VERSION = 1;

    protected Context context;

    /**
     * Marked volatile so that the unlocked first check in getOrCreateInstance sees a fully built
     * helper that another thread published.
     */
    private static volatile ContactsDbHelper instance;

    protected ContactsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized ContactsDbHelper getInstance(){
		return instance;
    }

    /**
     * Double-checked locking takes the lock only while the helper is still null. Later calls
     * ignore their Context and return the first helper.
     */
    public static ContactsDbHelper getOrCreateInstance(Context context) {
        if (instance == null) {
            synchronized (ContactsDbHelper.class) {
                if (instance == null) {
                    instance = new ContactsDbHelper(context);
                }
            }
        }
        return instance;
    }

    protected void createAllTables(SQLiteDatabase db) {
        Logger.debug("start creating all tables....");
        LocalContactDao.createTable(db);
        LocalRawContactStore.createTable(db);
        UploadedTelsStore.createTable(db);
        UploadedEmailsStore.createTable(db);
        FriendsContentDao.createTable(db);
        LocalContentStore.createTable(db);
        Logger.debug("init db finished, created all tables");
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug("DBHelper creating database with version " + db.getVersion());
        // If table creation throws, the exception is printed and the transaction ends without
        // being marked successful, so every table made so far in this call is rolled back.
        try {
            db.beginTransaction();
            createAllTables(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("DBHelper upgrading database from " + oldVersion + " to " + newVersion);
        // Unlike onCreate, this method does not catch a failure. The transaction rolls back and
        // the exception reaches whoever asked for the database. For the tables shown here, IF NOT
        // EXISTS leaves existing tables and their rows in place.
        db.beginTransaction();
        try {
            createAllTables(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
