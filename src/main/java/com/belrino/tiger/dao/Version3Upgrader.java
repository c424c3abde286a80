/*
 * Version 3 schema migration, run by upgrade in a fixed order. It fills missing message receive
 * dates from timestamps and rewrites data1 of messages and calllogs with the account string from
 * accounts. It stores each number's latest message id in messages_threads, and copies favorites
 * onto all_contacts.data2 before dropping the favorites table. It also sets calllog route types
 * from the shape of the number, then drops inform_contacts. All steps run on the database handed
 * in and open no transaction of their own.
 */
package com.belrino.tiger.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.belrino.tiger.api.IPhoneMgr.RouteType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Version3Upgrader {
    /**
     * Copies timestamp into received_date for each message. The IS NULL guard in the statement
     * leaves dates that are already set untouched, and one compiled statement is rebound per row.
     */
    private void updateMessageReceiveDate(SQLiteDatabase db) {
        SQLiteStatement bindStatement = db.compileStatement("UPDATE " + "messages" + " SET " + "received_date"
        + "= ? where " + "_id" + " = ? AND " + "received_date" + " IS NULL ;");
        Cursor cursor = null;
        try {
            cursor = db.query("messages", new String[] {
                    "number_id", "_id", "timestamp"
            }, null, null, null, null, null);
            while (cursor.moveToNext()) {
                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                bindStatement.bindLong(1, timestamp);
                bindStatement.bindLong(2, cursor.getLong(cursor.getColumnIndex("_id")));
                bindStatement.execute();
                bindStatement.clearBindings();
            }
        } finally {
            if (bindStatement != null) {
                bindStatement.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Writes into data1 the account string that accounts holds for the message's account_id. The
     * update is keyed by account_id, so all messages of that account are rewritten together.
     */
    private void updateMessageLocalNumber(SQLiteDatabase db) {
        SQLiteStatement updataStatement = db.compileStatement("UPDATE " + "messages" + " SET " + "data1"
        + "= ? where " + "account_id" + " = ?;");
        Cursor cursor = null;
        try {
            cursor = db.query("messages", new String[] {
                    "data1", "account_id", "_id"
            }, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // the account map is queried again for every row
                long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
                HashMap accounts = getAccountIdAndGmail(db);
                String account = (String) accounts.get(accountId);
                updataStatement.bindString(1, account);
                updataStatement.bindLong(2, accountId);
                updataStatement.execute();
                updataStatement.clearBindings();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (updataStatement != null) {
                updataStatement.close();
            }
        }
    }

    /**
     * The keys are boxed Long ids, so a lookup with a long account id autoboxes to a matching
     * Long, whereas an Integer key would never match.
     */
    private HashMap getAccountIdAndGmail(SQLiteDatabase db) {
        HashMap accountMap = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = db.query("accounts", new String[] {
                    "_id", "account"
            }, null, null, null, null, null);
            while (cursor.moveToNext()) {
                Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String gmail = cursor.getString(cursor.getColumnIndex("account"));
                accountMap.put(id, gmail);
            }
        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return accountMap;
    }

    /**
     * Runs updateMessageReceiveDate() and updateMessageLocalNumber() first, then stores the id of
     * each number's latest message in messages_threads.
     */
    private void updateMessageId(SQLiteDatabase db) {
        updateMessageReceiveDate(db);
        updateMessageLocalNumber(db);
        Cursor cursor = null;
        SQLiteStatement rawQuery = null;
        Map<Long, Long> ids = new HashMap<Long, Long>();
        try {
            // SQLite takes a bare column used next to max() from the row holding the maximum. For
            // number 5 with messages (_id 10, ts 100) and (_id 11, ts 200), the row gives _id 11,
            // so ids holds 5 to 11.
            cursor = db.query("messages", new String[] {
                    "number_id", "_id", "max ( " + "timestamp" + " ) "
            }, null, null, "number_id", null, null);
            while (cursor.moveToNext()) {
                long numberId = cursor.getLong(cursor.getColumnIndex("number_id"));
                long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
                ids.put(numberId, messageId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        try {

            // When there are no messages, no statement is compiled and messages_threads is left
            // alone.
            if (!ids.isEmpty()) {
            	String selectMax = "UPDATE "+"messages_threads" + " SET "+"data1" + " =? WHERE "
            			+ "number_id"+ " =? ";
                rawQuery = db.compileStatement(selectMax);
                Iterator<Long> it = ids.keySet().iterator();
                while (it.hasNext()) {
                    Long key = it.next();
                    Long value = ids.get(key);
                    rawQuery.bindLong(1, value);
                    rawQuery.bindLong(2, key);
                    rawQuery.execute();
                }
                rawQuery.clearBindings();
            }
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }

    }


    private void moveFavorites(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // The LEFT JOIN keeps favorites that have no contacted_numbers row, and grouping by
            // number yields one row per favorite number.
            cursor = db.query("favorites LEFT JOIN contacted_numbers ON favorites.number_id = contacted_numbers.number_id ",
                    new String[] {
                        "contact_id"
                    }, null, null, "favorites.number_id", null, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("contact_id"));
                // Only positive contact ids are flagged, so favorites without a linked contact are
                // skipped.
                if (id > 0) {
                    ContentValues values = new ContentValues();
                    values.put("data2", 1);
                    db.update("all_contacts", values, "_id =" + id, null);
                }
            }

        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // The drop comes last because the query above reads from favorites.
        db.execSQL(" DROP TABLE IF EXISTS favorites; ");
    }

    /**
     * The calllogs counterpart of updateMessageLocalNumber, with the same per-account rewrite of
     * data1.
     */
    private void updateCalllogLocalNumber(SQLiteDatabase db) {
        SQLiteStatement statement = db.compileStatement("UPDATE " + "calllogs" + " SET " + "data1"
        + "= ? where " + "account_id" + " = ?;");
        Cursor cursor = null;
        try {
            cursor = db.query("calllogs", new String[] {
                    "data1", "account_id", "_id"
            }, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // the account map is queried again for every row
                long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
                HashMap accounts = getAccountIdAndGmail(db);
                String gmail = (String) accounts.get(accountId);
                statement.bindString(1, gmail);
                statement.bindLong(2, accountId);
                statement.execute();
                statement.clearBindings();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Sets route_type for every call log from its number: a non-empty number without "@" becomes
     * XMPP_TO_NUMBER, anything else becomes XMPP_TO_XMPP.
     */
    private void changeCalllogRouteTypeAndLocalNumber(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("calllogs", new String[] {
                    "number", "_id", "account_id"
            }, null, null, null, null, null);
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                if (!TextUtils.isEmpty(number) && !number.contains("@")) {
                    values.put("route_type", RouteType.XMPP_TO_NUMBER.get());
                } else {
                    values.put("route_type", RouteType.XMPP_TO_XMPP.get());
                }
                // The update matches by number, so all logs sharing a number get the same type. A
                // null number needs IS NULL because "= ?" never matches NULL.
                db.update("calllogs", values, number == null ? "number" + " IS NULL" : "number" + " = ?",
                        number == null ? null : new String[] {
                    number
                });
            }
            values.clear();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * updateMessageId runs the two message fixes before filling thread ids; the calllog route
     * types are set before the calllog data1 rewrite.
     */
    public void upgrade(SQLiteDatabase db) {
        updateMessageId(db);
        moveFavorites(db);
        changeCalllogRouteTypeAndLocalNumber(db);
        updateCalllogLocalNumber(db);
        db.execSQL(" DROP TABLE IF EXISTS inform_contacts; ");
    }
}
