/*
 * Provides the uploaded-contact table keyed by email address: UploadedLocalEmails, with name and
 * email columns. It reuses all the change and query logic of UploadedContactsStore, and
 * getEmailMap returns a map from email to name.
 */
package com.tormerio.contacts.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class UploadedEmailsStore extends UploadedContactsStore{

    UploadedEmailsStore() {
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "UploadedLocalEmails" + " (" + "_id INTEGER PRIMARY KEY "
                + ",name TEXT,email TEXT,data1 TEXT,data2 TEXT,data3 TEXT);");
    }

    public static UploadedEmailsStore getInstance() {
        return UploadedEmailsStoreHolder.instance;
    }

    @Override
    protected String getTableName() {
        return "UploadedLocalEmails";
    }

    @Override
    protected String getKeyColumn() {
        return "email";
    }

    public HashMap getEmailMap() {
        return queryAllMap();
    }
}
