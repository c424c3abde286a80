/*
 * Opens friends.db and creates both friend tables the first time the file is created.
 */
package com.belrino.tiger.friends.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormerio.app.activity.AppContext;

/**
 * The friends database: the contact friends found by the friends sync (ContactFriendsDao) and the
 * mid-based friend links (FriendsDao).
 */
public class FriendsDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "friends.db";
    /**
     * onUpgrade is empty, so raising this version would leave existing tables as they are.
     */
    private static final int DB_VERSION = 1;

    private static FriendsDBHelper instance;

    private FriendsDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized FriendsDBHelper getInstance() {
        if (instance == null) {
            // The context comes from AppContext, which must be set before the first call.
            instance = new FriendsDBHelper(AppContext.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only for a new database file, so tables added here later would not reach
        // existing installs.
        ContactFriendsDao.createTable(db);
        FriendsDao.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
