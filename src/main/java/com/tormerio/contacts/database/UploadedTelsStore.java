/*
 * Provides the uploaded-contact table keyed by phone number: UploadedLocalTels, with name and tel
 * columns. It reuses all the change and query logic of UploadedContactsStore, and getTelMap
 * returns a map from number to name.
 */
package com.tormerio.contacts.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class UploadedTelsStore extends UploadedContactsStore{

    protected UploadedTelsStore() {
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "UploadedLocalTels" + " (" + "_id INTEGER PRIMARY KEY "
                + ",name TEXT,tel TEXT,data1 TEXT,data2 TEXT,data3 TEXT);");
    }

    public static UploadedTelsStore getInstance() {
        return UploadedTelsStoreHolder.instance;
    }

    @Override
    protected String getTableName() {
        return "UploadedLocalTels";
    }

    @Override
    protected String getKeyColumn() {
        return "tel";
    }

    public HashMap getTelMap() {
        return queryAllMap();
    }
}
