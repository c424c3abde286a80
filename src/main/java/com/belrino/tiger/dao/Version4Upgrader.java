/*
 * Version 4 migration: upgrade resets last_received_sms_date to 0 on every row of
 * gmail_accountInfos and logs how many rows changed.
 */
package com.belrino.tiger.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.tormerio.sync.Logger;

public class Version4Upgrader {
    private void updateGmailAccountLastReceivedSMSDate(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("last_received_sms_date", 0);
        int count = db.update("gmail_accountInfos", values, null, null);
        Logger.log("updateGmailAccountLastReceivedSMSDate(), updated count = " + count);
    }
    
    public void upgrade(SQLiteDatabase db) {
        updateGmailAccountLastReceivedSMSDate(db);
    }
}
