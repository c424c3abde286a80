/*
 * Version 5 migration that sets messages.xmpp_type. Messages of type 2 accounts get SIP_TO_SIP.
 * Messages of type 1 accounts are split by whether their number contains "@", getting XMPP_TO_XMPP
 * if it does and XMPP_TO_NUMBER if not. Ids are gathered first, then each group is written with
 * one UPDATE built from an IN clause.
 */
package com.belrino.tiger.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IPhoneMgr.RouteType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Version5Upgrader {
    /**
     * Returns the _id of each accounts row whose account_type equals the given value, as boxed
     * Longs.
     */
    private static List getAccountIds(SQLiteDatabase db, int accountType) {
        List accountIds = new ArrayList();
        Cursor c = null;
        try {
            c = db.query("accounts", new String[] { "_id" }, "account_type" + "=?", new String[] { String.valueOf(accountType) },
                    null, null, null);
            while (c.moveToNext()) {
                accountIds.add(c.getLong(c.getColumnIndex("_id")));
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return accountIds;
    }

    /**
     * Builds a quoted IN clause, so ids [3, 7] with key account_id give "account_id IN ('3','7')".
     * An empty list would give "key IN ()", which is why each caller checks for emptiness first.
     */
    private String createWhereArgs(List accountIds, String key) {
        String whereArgs = key +" IN (";
        Iterator it = accountIds.iterator();
        if (it.hasNext()) {
            whereArgs += "'";
            whereArgs += it.next();
            whereArgs += "'";
        }
        while (it.hasNext()) {
            whereArgs += ",";
            whereArgs += "'";
            whereArgs += it.next();
            whereArgs += "'";
        }
        whereArgs += ")";
        return whereArgs;
    }

    private void updateMessageRouteType(SQLiteDatabase db) {
        Logger.log("updateMessageRouteType");
        List sipAccountIds = getAccountIds(db, 2);
        if (!sipAccountIds.isEmpty()) {
            updateRouteType(db, sipAccountIds, RouteType.SIP_TO_SIP, "account_id");
        }
        List gmailAccountIds = getAccountIds(db, 1);
        if (!gmailAccountIds.isEmpty()) {
            String whereArgs = createWhereArgs(gmailAccountIds, "account_id");
            List xmppIds = new ArrayList();
            List numberIds = new ArrayList();
            Cursor c = null;
            try {
                c = db.query("messages", new String[] { "_id", "number" }, whereArgs, null, null, null, null);
                while (c.moveToNext()) {
                    long messageId = c.getLong(c.getColumnIndex("_id"));
                    String number = c.getString(c.getColumnIndex("number"));
                    // The split reads each message's number column; an "@" sends the id to the
                    // XMPP group, otherwise to the number group.
                    if (number.contains("@")) {
                        xmppIds.add(messageId);
                    } else {
                        numberIds.add(messageId);
                    }
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            if (!xmppIds.isEmpty()) {
                updateRouteType(db, xmppIds, RouteType.XMPP_TO_XMPP, "_id");
            }
            if (!numberIds.isEmpty()) {
                updateRouteType(db, numberIds, RouteType.XMPP_TO_NUMBER, "_id");
            }
        }

    }

    /**
     * One UPDATE per call sets xmpp_type to the route type's value on every message whose key
     * column is in the id list.
     */
    private void updateRouteType(SQLiteDatabase db, List ids, RouteType routeType, String key) {
            String whereArgs = createWhereArgs(ids, key);
            ContentValues values = new ContentValues();
            values.put("xmpp_type", routeType.get());
            db.update("messages", values, whereArgs, null);
    }

    public void upgrade(SQLiteDatabase db) {
        updateMessageRouteType(db);
    }
}
