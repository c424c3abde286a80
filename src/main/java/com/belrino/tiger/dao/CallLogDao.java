/*
 * Persists call history in the CallLogs table and reads it back as ICallLogMgr.HSCallLogRawData
 * objects. Every query, update and delete is limited to a set of account ids through
 * DaoUtils.getWhereInClause, which turns a long[] into an account_id IN (...) clause. The public
 * read methods only build a selection and a sort order and hand them to the private
 * getCallLogData, which does the cursor work. Writes go through the private insert, which derives
 * the read flag: new rows for missed incoming calls start unread and all others start read.
 * markRead and getUnreadCallCount work on that flag, and all database access goes through
 * DBHelper.getInstance(), which must already be initialised.
 */
package com.belrino.tiger.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.ICallLogMgr;
import com.belrino.tiger.api.IPhoneMgr;

import java.util.ArrayList;
import java.util.List;

public class CallLogDao {
    public static final String TABLE_NAME = "CallLogs";

    public static final String CALL_LOG_ID = "_id";
    public static final String CALL_LOG_ACCOUNT_ID = "account_id";
    public static final String CALL_LOG_LOCAL_NUMBER = "local_number";
    public static final String CALL_LOG_REMOTE_NUMBER = "remote_number";
    public static final String CALL_LOG_ROUTE_TYPE = "route_type";
    public static final String CALL_LOG_IS_OUTGOING = "is_outgoing";
    public static final String CALL_LOG_START_TIME = "start_time";
    public static final String CALL_LOG_DURATION = "duration";
    public static final String CALL_LOG_END_TYPE = "end_type";
    public static final String CALL_LOG_IS_READ = "is_read";
    /**
     * Created lazily by getInstance; holds no state of its own.
     */
    private static CallLogDao instance;

    private CallLogDao() {

    }

    public synchronized static CallLogDao getInstance() {
        if (instance == null) {
            instance = new CallLogDao();
        }
        return instance;
    }

    /**
     * duration defaults to -1 and is_read to 0 for rows inserted without them; rows written
     * through insert always set both.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                CALL_LOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                CALL_LOG_ACCOUNT_ID + " INTEGER ," +
                CALL_LOG_LOCAL_NUMBER + " TEXT," +
                CALL_LOG_REMOTE_NUMBER + " TEXT," +
                CALL_LOG_ROUTE_TYPE + " INTEGER," +
                CALL_LOG_IS_OUTGOING + " INTEGER," +
                CALL_LOG_START_TIME + " INTEGER," +
                CALL_LOG_DURATION + " INTEGER DEFAULT -1," +
                CALL_LOG_END_TYPE + " INTEGER," +
                CALL_LOG_IS_READ + " INTEGER DEFAULT 0," +

                DBHelper.EXTENDED_DATA1 + " TEXT," +
                DBHelper.EXTENDED_DATA2 + " TEXT," +
                DBHelper.EXTENDED_DATA3 + " TEXT" +
                ");");

    }

    /**
     * Deletes every call log row of the given accounts and returns the number removed. The ids are
     * written into the SQL text, so no bind arguments are passed; an empty array gives the clause
     * account_id IN ().
     */
    public int deleteAll(long[] accountIDs) {
        Logger.debug("deleteAll()");

        int rowNum = 0;
        SQLiteDatabase database = DBHelper.getInstance().getWritableDatabase();
        rowNum = database.delete(CallLogDao.TABLE_NAME, DaoUtils.getWhereInClause(CallLogDao.CALL_LOG_ACCOUNT_ID, accountIDs), null);

        return rowNum;
    }

    public int deleteMissedCallLogs(long[] accountIds) {
        Logger.debug("deleteAll()");

        String clause = DaoUtils.getWhereInClause(CallLogDao.CALL_LOG_ACCOUNT_ID, accountIds);
        // End type 2 is the missed-incoming code that insert and insertMissedCall assign, so only
        // missed calls of these accounts are removed.
        clause += " AND end_type=2";

        int rowCount = 0;
        SQLiteDatabase database = DBHelper.getInstance().getWritableDatabase();
        rowCount = database.delete(CallLogDao.TABLE_NAME, clause, null);

        return rowCount;
    }

    /**
     * Returns every call of the given accounts, newest first.
     */
    public List getCallLogData(long[] accountIDs) {
        String tables = TABLE_NAME;
        String selection = DaoUtils.getWhereInClause(CallLogDao.CALL_LOG_ACCOUNT_ID, accountIDs);
        String sortOrder = CallLogDao.CALL_LOG_START_TIME + " DESC";

        return getCallLogData(tables, selection, sortOrder);
    }

    public List getCallLogData(long[] accountIDs, long fromDate , long toDate) {

        String tables = TABLE_NAME;
        // Both bounds are inclusive, in whatever units start_time was stored with. For example,
        // fromDate 100 and toDate 200 keep rows that started at 100 and at 200.
        String selection = CallLogDao.CALL_LOG_START_TIME + ">=" 
                         + String.valueOf(fromDate) 
                         + " AND " + CallLogDao.CALL_LOG_START_TIME + "<=" 
                         + String.valueOf(toDate) 
                         + " AND " + DaoUtils.getWhereInClause(CallLogDao.CALL_LOG_ACCOUNT_ID, accountIDs);
        String sortOrder = CallLogDao.CALL_LOG_START_TIME + " DESC";

        return getCallLogData(tables, selection, sortOrder);
    }

    /**
     * Shared reader for the public query methods. It runs the query, maps each row to a raw-data
     * object and closes the cursor in finally. It returns an empty list when the query gives no
     * cursor or no rows.
     */
    private List getCallLogData(String tables, String selection, String sortOrder) {
        Logger.debug("getCallLogData(), tables = " + tables + ", selection = " + selection + ", sort order = " + sortOrder);

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tables);

        List hsCallLogRawData = new ArrayList();

        // Only these columns are read; the row id and the account id are not copied into the
        // result objects.
        String[] projection = {
             CallLogDao.CALL_LOG_START_TIME,
             CallLogDao.CALL_LOG_DURATION,
             CallLogDao.CALL_LOG_IS_OUTGOING,
             CallLogDao.CALL_LOG_IS_READ,
             CallLogDao.CALL_LOG_ROUTE_TYPE,
             CallLogDao.CALL_LOG_END_TYPE,
             CallLogDao.CALL_LOG_REMOTE_NUMBER,
             CallLogDao.CALL_LOG_LOCAL_NUMBER,
        };

        Cursor c = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            c = builder.query(db, projection, selection, null, null, null, sortOrder);

            if (c == null) {
                return hsCallLogRawData;
            }

            while (c.moveToNext()) {
                ICallLogMgr.HSCallLogRawData rawData = new ICallLogMgr.HSCallLogRawData();
                rawData.startTime = c.getLong(c.getColumnIndex(CallLogDao.CALL_LOG_START_TIME));
                rawData.localAccountName = c.getString(c.getColumnIndex(CallLogDao.CALL_LOG_LOCAL_NUMBER));
                rawData.remotePartyName = c.getString(c.getColumnIndex(CallLogDao.CALL_LOG_REMOTE_NUMBER));
                // insert stores 1 or 0; any value other than 1 reads back as incoming.
                rawData.isOutgoing = c.getInt(c.getColumnIndex(CallLogDao.CALL_LOG_IS_OUTGOING)) == 1;
                rawData.disconnectState = c.getInt(c.getColumnIndex(CallLogDao.CALL_LOG_END_TYPE));
                rawData.duration = c.getLong(c.getColumnIndex(CallLogDao.CALL_LOG_DURATION));
                // The stored integer comes from RouteType.get() in insert, and getType turns it
                // back into the enum.
                rawData.routeType = IPhoneMgr.RouteType.getType((c.getInt(c.getColumnIndex(CallLogDao.CALL_LOG_ROUTE_TYPE))));

                hsCallLogRawData.add(rawData);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return hsCallLogRawData;
    }

    /**
     * Counts the unread rows of the given accounts rather than reading them. The cursor is closed
     * in finally even though the count is returned from inside the try.
     */
    public int getUnreadCallCount(long[] accountIds) {
        Logger.debug("getUnreadCallCount()");

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE_NAME);

        String selection = DaoUtils.getWhereInClause(CallLogDao.CALL_LOG_ACCOUNT_ID, accountIds);
        selection += " AND " + CallLogDao.CALL_LOG_IS_READ + "=0";

        Cursor c = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            c = builder.query(db, null, selection, null, null, null, null);
            if (c == null) {
                return 0;
            } else {
                return c.getCount();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same as getCallLogData(long[]) but limited to rows still flagged unread.
     */
    public List getUnreadCallLogData(long[] accountIDs) {
        String tables = TABLE_NAME;
        String selection = DaoUtils.getWhereInClause(CallLogDao.CALL_LOG_ACCOUNT_ID, accountIDs);
        selection += " AND " + CallLogDao.CALL_LOG_IS_READ + "=0";
        String sortOrder = CallLogDao.CALL_LOG_START_TIME + " DESC";

        return getCallLogData(tables, selection, sortOrder);
    }

    /**
     * Builds the raw record from a finished call, stores it and returns it. When call is null it
     * writes nothing and returns null.
     */
    public ICallLogMgr.HSCallLogRawData insert(long accountId, HSCall call) {
        Logger.debug("insert(), call = " + call);

        ICallLogMgr.HSCallLogRawData callLogRawData = null;

        if (call == null) {
            Logger.debug("insert(), call object is null");
        } else {
            callLogRawData = new ICallLogMgr.HSCallLogRawData();

            callLogRawData.startTime = call.getStartTime();
            callLogRawData.remotePartyName = call.getRemoteName();
            callLogRawData.localAccountName = call.getLocalName();
            callLogRawData.isOutgoing = call.isOutgoing();
            callLogRawData.duration = call.getDuration();
            // end type: 0 = connected call, 1 = unconnected outgoing call, 2 = missed incoming call
            callLogRawData.disconnectState = callLogRawData.duration <= 0 ? ( callLogRawData.isOutgoing ? 1 : 2) : 0;
            callLogRawData.routeType = call.getRouteType();

            insert(accountId, callLogRawData);
        }

        return callLogRawData;
    }

    /**
     * Records a missed incoming call that has no HSCall object; fromUser becomes the remote party
     * and toUser the local account. With duration 0 and isOutgoing false, insert stores the row
     * unread, so getUnreadCallCount counts it. route must not be null, since insert calls get() on
     * it.
     */
    public ICallLogMgr.HSCallLogRawData insertMissedCall(long accountId, String fromUser, String toUser, long date, IPhoneMgr.RouteType route) {
        Logger.debug("insertMissedCall(), from = " + fromUser + ", to = " + toUser + ", date = " + date + ", route type = " + route);

        ICallLogMgr.HSCallLogRawData callLogRawData = new ICallLogMgr.HSCallLogRawData();

        callLogRawData.startTime = date;
        callLogRawData.remotePartyName = fromUser;
        callLogRawData.localAccountName = toUser;
        callLogRawData.isOutgoing = false;
        callLogRawData.disconnectState = 2;
        callLogRawData.duration = 0;
        callLogRawData.routeType = route;

        insert(accountId, callLogRawData);

        return callLogRawData;
    }

    /**
     * Sets is_read to 1 on the unread rows of the given accounts; rows already read are not part
     * of the update.
     */
    public void markRead(long[] accountIDs) {
        Logger.debug("updateIsReadValue()");

        ContentValues values = new ContentValues();
        values.put(CallLogDao.CALL_LOG_IS_READ, 1);

        String selection = DaoUtils.getWhereInClause(CallLogDao.CALL_LOG_ACCOUNT_ID, accountIDs);
        selection += " AND " + CallLogDao.CALL_LOG_IS_READ + "=0";

        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        db.update(TABLE_NAME, values, selection, null);
    }

    /**
     * Writes one row from the raw record. routeType must be non-null because its numeric code is
     * read here.
     */
    private void insert(long accountId, ICallLogMgr.HSCallLogRawData callLogRawData) {
        ContentValues values = new ContentValues();

        values.put(CallLogDao.CALL_LOG_START_TIME, callLogRawData.startTime);
        values.put(CallLogDao.CALL_LOG_DURATION, callLogRawData.duration);
        values.put(CallLogDao.CALL_LOG_IS_OUTGOING, callLogRawData.isOutgoing ? 1 : 0);
        // Only incoming calls with a duration of zero or less start unread. For example, an
        // incoming call of 30 stores 1 and an incoming call of 0 stores 0.
        values.put(CallLogDao.CALL_LOG_IS_READ, callLogRawData.isOutgoing || callLogRawData.duration > 0 ? 1 : 0);
        values.put(CallLogDao.CALL_LOG_ACCOUNT_ID, accountId);
        values.put(CallLogDao.CALL_LOG_ROUTE_TYPE, callLogRawData.routeType.get());
        values.put(CallLogDao.CALL_LOG_END_TYPE, callLogRawData.disconnectState);
        values.put(CallLogDao.CALL_LOG_REMOTE_NUMBER, callLogRawData.remotePartyName);
        values.put(CallLogDao.CALL_LOG_LOCAL_NUMBER, callLogRawData.localAccountName);

        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        db.insert(TABLE_NAME, null, values);
    }
}
