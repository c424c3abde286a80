/*
 * Contract for call history. A record pairs raw call data with a resolved contact and a display
 * label. Observers hear about additions, deletions and clearing of unread calls. Queries cover all
 * records, a time window or unread records, and markRead and deleteAll change the stored set.
 */
package com.belrino.tiger.api;

import com.tormerio.contacts.api.IContactBase;

import java.util.List;

public interface ICallLogMgr {
    public static interface ICallLogObserver {
        public boolean onRecordAdded(HSCallLogRecord record);
        public void onRecordDeleted();
        public void onUnreadCallCleared();
    }

    class HSCallLogRawData {
        public String      localAccountName;
        public String      remotePartyName;
        public long        startTime;
        public long        duration;
        public int         disconnectState;
        public boolean     isOutgoing;
        public IPhoneMgr.RouteType routeType;
    }

    class HSCallLogRecord {
        public HSCallLogRawData rawData;
        public IContactBase     contact;
        public String           label; // label for display
    }

    /**
     * Interface fields are implicitly public static final, so these end-type codes are constants
     * with the values 0, 1 and 2.
     */
    static int CALL_END_TYPE_NORMAL    = 0;
    static int CALL_END_TYPE_CANCELLED = 1;
    static int CALL_END_TYPE_MISSED    = 2;

    void addCallLogObserver(ICallLogObserver observer);
    void removeCallLogObserver(ICallLogObserver observer);

    /**
     * Takes no duration or direction, unlike the full raw data, which has duration,
     * disconnectState and isOutgoing fields.
     */
    void addMissedCallRecord(String localAccountName, String remotePartyName, long startTime, IPhoneMgr.RouteType routeType);

    List<HSCallLogRecord> getCallLogs();
    List<HSCallLogRecord> getCallLogs(long fromTimeMs, long endTimeMs);
    List<HSCallLogRecord> getUnreadCallLogs();
    void deleteAll();
    void deleteMissedCallLogs();
    void markRead();
    int getUnreadCallCount();
}
