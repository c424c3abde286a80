/*
 * Keeps invitation messages in a SQLite table used as a first-in, first-out queue ordered by the
 * auto-increment _id. insert adds a message unless one with the same receiver and type ordinal is
 * already queued. getFirstInviteInfo reads the oldest row and deleteFirst removes it, so a
 * consumer calls them in that order to take one item at a time; truncateTable empties the queue.
 */
package com.belrino.tiger.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IContactMgr;

public class InviteContactsDao {

    public static final String TABLE_NAME = "InvitingContacts";
    public static final String FROM = "sender";
    public static final String TO = "receiver";
    public static final String CONTENT = "content";
    public static final String TYPE = "type";
    private static final String _ID = "_id";

    /**
     * Created lazily by the synchronized getInstance; the private constructor makes it the only
     * instance.
     */
    private static InviteContactsDao daoInstance;

    private InviteContactsDao() {
    }

    synchronized public static InviteContactsDao getInstance() {
        if (daoInstance == null) {
            daoInstance = new InviteContactsDao();
        }
        return daoInstance;
    }

    /**
     * insert never sets the sender column, so it stays null in rows added by this class.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                        + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + FROM + " TEXT,"
                        + TO + " TEXT,"
                        + CONTENT + " TEXT,"
                        + TYPE + " INTEGER,"
                        + "data1 TEXT,"
                        + "data2 TEXT,"
                        + "data3 TEXT"
                        + ");"
        );
    }

    /**
     * A null where clause makes delete remove every row.
     */
    public void truncateTable() {
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * Returns the new row id, or -1 when a row with the same receiver and type already exists;
     * SQLiteDatabase.insert also returns -1 on failure. The type is stored as its enum ordinal, so
     * the first constant is saved as 0.
     */
    public long insert(IContactMgr.HSInviteMessage inviteInfo) {
        Logger.debug("insert(), invite info: " + inviteInfo);

        long result = -1L;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            String whereClause = TO + "=? and " + TYPE + "=?";
            String[] whereArgs = {inviteInfo.invitee, String.valueOf(inviteInfo.type.ordinal())};
            cursor = db.query(TABLE_NAME, null, whereClause, whereArgs, null, null, null);
            if (cursor.getCount() == 0) {
                Logger.debug("insert(), can not find same invitee in db, insert it, invite info: " + inviteInfo);
                ContentValues values = new ContentValues();
                values.put(TO, inviteInfo.invitee);
                values.put(TYPE, inviteInfo.type.ordinal());
                values.put(CONTENT, inviteInfo.message);
                result = db.insert(TABLE_NAME, null, values);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads the row with the lowest _id (ordered by _id, limit 1) and returns null when the table
     * is empty. A stored type of 0 maps to INFORM and any other number maps to INVITE.
     */
    public IContactMgr.HSInviteMessage getFirstInviteInfo() {
        Logger.debug("getFirstInviteInfo()");
        IContactMgr.HSInviteMessage inviteMessage = null;
        Cursor cursor = null;
        try {
            cursor = DBHelper.getInstance().getWritableDatabase().query(TABLE_NAME, null, null, null, null, null, _ID, "1");
            if (cursor != null) {
                Logger.debug("getFirstInviteInfo(), cursor size = " + cursor.getCount() + ", cursor column count = " + cursor.getColumnCount());
                if (cursor.moveToFirst()) {
                    inviteMessage = new IContactMgr.HSInviteMessage();
                    inviteMessage.invitee = cursor.getString(cursor.getColumnIndex(TO));
                    inviteMessage.type = cursor.getInt(cursor.getColumnIndex(TYPE)) == 0 ? IContactMgr.HSInviteMessage.InviteType.INFORM : IContactMgr.HSInviteMessage.InviteType.INVITE;
                    inviteMessage.message = cursor.getString(cursor.getColumnIndex(CONTENT));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return inviteMessage;
    }

    /**
     * Deletes the row that getFirstInviteInfo would return: it finds the lowest _id first, closes
     * that cursor, then deletes by the id. Returns the number of rows deleted, or 0 when the table
     * is empty.
     */
    public int deleteFirst() {
        Logger.debug("deleteFirst()");
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        Cursor c = null;

        long inviteInfoId = -1L;
        try {
            c = db.query(TABLE_NAME, null, null, null, null, null, _ID, "1");
            if (c == null || !c.moveToFirst()) {
                return 0;
            } else {
                inviteInfoId = c.getLong(c.getColumnIndex(_ID));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }


        String deleteWhere =  _ID + " = ?";
        String[] deleteWhereArgs = { Long.toString(inviteInfoId) };

        return db.delete(TABLE_NAME, deleteWhere, deleteWhereArgs);
    }
}
