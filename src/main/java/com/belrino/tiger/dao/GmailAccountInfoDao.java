/*
 * Keeps per-Gmail profile data in the GmailAccountInfos table: voice number, SMS token, level,
 * name, photo and the last SMS date, in a row found through the gmail column. load copies a row
 * into a GTalkAccount, and save writes one back, inserting when no row exists yet. The
 * last-SMS-date methods also require the address to have a row in the Accounts table through
 * AccountDao. The update method changes only a row that save has already created, and all access
 * goes through DBHelper.getInstance().
 */
package com.belrino.tiger.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.prov.GTalkAccount;

public class GmailAccountInfoDao {
    private static final String _ID = "_id";
    public static final String TABLE_NAME = "GmailAccountInfos";

    public static final String GMAIL = "gmail";
    public static final String LAST_RECEIVED_SMS_DATE = "last_received_sms_date";
    public static final String GVOICE_NUMBER = "phone_number";
    public static final String FREE_LEVEL = "free_level";
    public static final String SMS_TOKEN = "sms_token";
    public static final String FORMATTED_NAME = "formatted_name";
    public static final String PHOTO_HASH = "photo_hash";
    public static final String PHOTO_DATA = "photo_data";

    private static GmailAccountInfoDao daoInstance;

    private GmailAccountInfoDao() {

    }

    public static synchronized GmailAccountInfoDao getInstance() {
        if (daoInstance == null) {
            daoInstance = new GmailAccountInfoDao();
        }
        return daoInstance;
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                GMAIL + " TEXT," +
                LAST_RECEIVED_SMS_DATE + " INTEGER DEFAULT 0," +
                GVOICE_NUMBER + " TEXT," +
                FREE_LEVEL + " INTEGER DEFAULT 0, " +
                SMS_TOKEN + " TEXT," +
                FORMATTED_NAME + " TEXT," +
                PHOTO_HASH + " TEXT," +
                PHOTO_DATA + " BLOB," +

                DBHelper.EXTENDED_DATA1 + " TEXT," +
                DBHelper.EXTENDED_DATA2 + " TEXT," +
                DBHelper.EXTENDED_DATA3 + " TEXT" +
                ");");
    }

    /**
     * Returns 0 when the address has no Accounts row, when no info row matches, or when the stored
     * date is still the column default.
     */
    public long getLastSMSReceivedDate(String localAccount) {
        long receiveDate = 0;

        long accountId = AccountDao.getInstance().getAccountId(localAccount);
        if (accountId == -1) {
            return receiveDate;
        }

        Cursor c = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();

            c = db.query(TABLE_NAME, new String[]{LAST_RECEIVED_SMS_DATE}, GMAIL + "=?", new String[]{String.valueOf(localAccount)}, null, null, null);
            if (c.moveToFirst()) {
                receiveDate = c.getLong(0);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return receiveDate;
    }

    /**
     * Leaves the account unchanged when no row matches its address.
     */
    public void load(GTalkAccount account) {
        Cursor c = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();

            c = db.query(TABLE_NAME, null, GMAIL + "=?", new String[]{account.getGmail()}, null, null, null);
            if (c.moveToFirst()) {
                account.setGvoiceNumber(c.getString(c.getColumnIndex(GVOICE_NUMBER)));
                account.setSmsToken(c.getString(c.getColumnIndex(SMS_TOKEN)));
                
                int freeLevel = c.getInt(c.getColumnIndex(FREE_LEVEL));
                // save stores UserLevel ordinals, and this switch maps 0 to 3 back. A saved level
                // loads as itself only while the enum order stays UNKNOWN_LEVEL, GTALK_CALL_MSG,
                // GTALK_AND_GVOICE_CALL, GTALK_AND_GVOICE_CALL_MSG. Any other number keeps the
                // level the account already had.
                switch (freeLevel) {
                case 3:
                    account.setUserLevel(IGTalkAccount.UserLevel.GTALK_AND_GVOICE_CALL_MSG);
                    break;

                case 2:
                    account.setUserLevel(IGTalkAccount.UserLevel.GTALK_AND_GVOICE_CALL);
                    break;

                case 1:
                    account.setUserLevel(IGTalkAccount.UserLevel.GTALK_CALL_MSG);
                    break;

                case 0:
                    account.setUserLevel(IGTalkAccount.UserLevel.UNKNOWN_LEVEL);
                    break;

                default:
                    break;
                }

                account.setFormattedName(c.getString(c.getColumnIndex(FORMATTED_NAME)));
                account.setPhoto(c.getBlob(c.getColumnIndex(PHOTO_DATA)));
                account.setPhotoHashCode(c.getString(c.getColumnIndex(PHOTO_HASH)));
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Upsert keyed by gmail: the query only decides between update and insert. getUserLevel must
     * not return null, because its ordinal is stored.
     */
    public void save(GTalkAccount account) {
        ContentValues values = new ContentValues();
        values.put(FREE_LEVEL, account.getUserLevel().ordinal());
        values.put(GVOICE_NUMBER, account.getGvoiceNumber());
        values.put(SMS_TOKEN, account.getSmsToken());
        values.put(FORMATTED_NAME, account.getFormattedName());
        values.put(PHOTO_DATA, account.getPhoto());
        values.put(PHOTO_HASH, account.getPhotoHashCode());

        Cursor c = null;
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        try {
            c = db.query(TABLE_NAME, null, GMAIL + "=?", new String[]{account.getGmail()}, null, null, null);
            if (c.moveToFirst()) {
                db.update(TABLE_NAME, values, GMAIL + "=?", new String[]{account.getGmail()});
            } else {
                // The address is added only on insert, so an update never changes it.
                // last_received_sms_date is not written here, so a new row starts at the column
                // default of 0.
                values.put(GMAIL, account.getGmail());
                db.insert(TABLE_NAME, null, values);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Writes the date only when the address has an Accounts row and an info row already exists.
     * Otherwise it returns, or logs, without inserting anything.
     */
    public void updateLastSMSReceivedDate(String localAccount, long lastSMSDate) {
        Logger.info("updateLastSMSReceivedDate(), account = " + localAccount + ", date = " + lastSMSDate);

        long accountId = AccountDao.getInstance().getAccountId(localAccount);
        if (accountId == -1) {
            return;
        }

        ContentValues values = new ContentValues();
        // gmail is put again with the same value the update matches on, so it stays unchanged.
        values.put(GMAIL, localAccount);
        values.put(LAST_RECEIVED_SMS_DATE, lastSMSDate);

        Cursor c = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            c = db.query(TABLE_NAME, null, GMAIL + "=?", new String[]{localAccount}, null, null, null);
            if (c.moveToFirst()) {
                db.update(TABLE_NAME, values, GMAIL + "=?", new String[]{localAccount});
            } else {
                Logger.info("updateLastSMSReceivedDate(" + localAccount + ", " + lastSMSDate + "), no account found!!");
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }
}
