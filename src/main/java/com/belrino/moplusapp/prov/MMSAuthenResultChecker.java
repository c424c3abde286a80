/*
 * Watches the device's MMS/SMS content provider after a verification MMS is sent and reports
 * SUCCESS once the first row of the sent box is addressed to the expected number and carries the
 * expected text, or TIME_OUT if the timer fires first. start() stores the target address, code,
 * context and listener, builds the expected text from a string resource, and registers an observer
 * on the whole mms-sms tree. On each change the observer queries the sent box, takes that row's id
 * and checks its addr and part tables. startTimeOut() must be called separately to arm the
 * timeout. notifyMMSResult() calls the listener and then stop(), which unregisters the observer,
 * cancels the timer and clears listener and context.
 */
package com.belrino.moplusapp.prov;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.BaseColumns;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;

public class MMSAuthenResultChecker {
    
    /**
     * Created eagerly, so the no-argument Handler in the constructor binds to the Looper of
     * whichever thread first initializes this class.
     */
    private static final MMSAuthenResultChecker instance = new MMSAuthenResultChecker();
    /**
     * Milliseconds added to SystemClock.uptimeMillis() when the timeout is posted.
     */
    private static final int DEFAULT_TIME_OUT = 5000;
    /**
     * Row position read from the addr cursor, so the second row (index 1) is the one compared with
     * targetAddr.
     */
    private static final int MMS_ADDR_TO = 1;    
    private Handler handler;
    Context context;
    /**
     * Package-private because the observer reads it through its checker reference.
     */
    final Uri URI_MMS_OUTBOX = Uri.parse("content://mms/sent/");
    private final Uri URI_MMS_SMS = Uri.parse("content://mms-sms/");
    private final String URI_MMS_ATTACHMENT = "content://mms/%s/part/";
	private final String URI_MMS_ADDRESS = "content://mms/%s/addr/";
    private final String MMS_TYPE_TEXT = "text/plain";
    private MmsContentObserver mmsObserver;
    /**
     * Set true only by start(), and cleared by stop() and by both result paths; reads are not
     * synchronized.
     */
    boolean isChecking;
    public interface IMMSAuthenResultLister {
        void onCheckFinished(MMSAuthenResult result);
    }

    private IMMSAuthenResultLister listener;
    private MMSAuthenResultChecker() {
        handler = new Handler();
    }

    public static MMSAuthenResultChecker getInstance() {
        return instance;
    }
    public interface BaseMmsColumns extends BaseColumns
    {
        public final static String ADDRESS = "address";
        public final static String TEXT = "text";
        public final static String ATTACHMENT_TYPE = "ct";

    }


    String targetAddr;
    private String verifyCode;
    String mmsContent;
    /**
     * The listener must be called before stop(), because stop() nulls it; stop() also unregisters
     * the observer and cancels the timer, so a later result normally finds no listener.
     */
    final synchronized void notifyMMSResult(MMSAuthenResult result) {
        if (listener != null) {
            listener.onCheckFinished(result);
        }
        stop();
    }
    
    public String getVerifyCode() {
        return verifyCode;
    }
    
    public boolean isChecking() {
        return isChecking;
    }

    /**
     * Calling stop() first means a second start() replaces the previous observer and drops the
     * previous listener; the timeout is not armed here.
     */
    public void start(String targetAddr, String verifyCode, Context context, IMMSAuthenResultLister listener) {
        Logger.info("start(), context = " + context + ", listener = " + listener);
        stop();
        this.targetAddr = targetAddr;
        this.verifyCode = verifyCode;
        this.context = context;
        this.listener = listener;
        // checkVerifyCode() needs an exact match against this formatted resource string, so any
        // change to the resource changes what counts as success.
        mmsContent = context.getString(R.string.general_description_provision_verification_mms_content, verifyCode);
        mmsObserver = new MmsContentObserver(this, handler);
        isChecking = true;
        context.getContentResolver().registerContentObserver(URI_MMS_SMS, true, mmsObserver);
    }

    /**
     * The Runnable is posted with this instance as its token, so stop()'s
     * removeCallbacksAndMessages(this) cancels it; started at uptime 10000 ms it fires at 15000
     * ms.
     */
    public synchronized void startTimeOut() {
        if (null != handler) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    isChecking = false;
                    notifyMMSResult(MMSAuthenResult.TIME_OUT);
                }
            }, MMSAuthenResultChecker.this, SystemClock.uptimeMillis() + DEFAULT_TIME_OUT);
        }
    }
    /**
     * Also works before any start(): context is still null, so unregistering is skipped, and the
     * handler always exists from the constructor.
     */
    public synchronized void stop() {
        Logger.info("stop()");
        if (null != context) {
            context.getContentResolver().unregisterContentObserver(mmsObserver);            
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(MMSAuthenResultChecker.this);
        }

        listener = null;
        context = null;
        isChecking = false;
    }


    public static enum MMSAuthenResult {

        TIME_OUT,

        SUCCESS
    }

    /**
     * Holds an explicit checker reference and reads its fields; requireCursor() returns null once
     * stop() has cleared the context.
     */
    class MmsContentObserver extends ContentObserver {

        final MMSAuthenResultChecker checker;
        public MmsContentObserver(MMSAuthenResultChecker checker, Handler handler) {
            super(handler);
            this.checker = checker;
        }
        /**
         * Returns false when the query yields null, when there are fewer than two address rows, or
         * when the address differs; the finally block closes the cursor on every path.
         */
        private boolean checkTargetAddr(String mms_id) {
            Cursor cursor = null;
            try {
                cursor = requireCursor(Uri.parse(String.format(URI_MMS_ADDRESS, mms_id)));
                if (null == cursor) {
                    return false;
                }
                if (cursor.moveToPosition(MMS_ADDR_TO)) {
                    String addr = cursor.getString(cursor.getColumnIndex(BaseMmsColumns.ADDRESS));
                    Logger.debug("checkTargetAddr addr:" + addr);
                    if (checker.targetAddr.equals(addr)) {
                        return true;
                    }
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            return false;
        }

        /**
         * Scans every part row and compares only parts typed text/plain, returning true at the
         * first one whose text equals the expected content.
         */
        private boolean checkVerifyCode(String mms_id){
            Cursor cursor = null;
            try {
                cursor = requireCursor(Uri.parse(String.format(URI_MMS_ATTACHMENT, mms_id)));
                if (null == cursor) {
                    return false;
                }
                while (cursor.moveToNext()) {
                    String attachment_type = cursor.getString(cursor.getColumnIndex(BaseMmsColumns.ATTACHMENT_TYPE));
                    Logger.debug("checkVerifyCode attachment_type:" + attachment_type);
                    if (MMS_TYPE_TEXT.equals(attachment_type)) {
                        String mms_text = cursor.getString(cursor.getColumnIndex(BaseMmsColumns.TEXT));
                        // the text carries the verification code, so it is not logged
                        Logger.debug("checkVerifyCode mms_text read");
                        if (checker.mmsContent.equals(mms_text)) {
                            return true;
                        }
                    }
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            return false;
        }
     
        /**
         * A callback arriving after stop() finds context null and gets a null cursor, so every
         * check returns false.
         */
        private synchronized Cursor requireCursor(Uri uri) {
            return checker.context != null ? checker.context.getContentResolver().query(uri, null, null, null, null) : null;
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.info("onChange(), selfChange = " + selfChange);
    		super.onChange(selfChange);
            Cursor cursor = null;
            try {
                // Only the first row returned by the sent-box query is examined; older rows are
                // never checked.
                cursor = requireCursor(checker.URI_MMS_OUTBOX);
                if (null != cursor && cursor.moveToFirst()) {
                    String mms_id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
                    Logger.debug("mms _id:" + mms_id);
                    // Short-circuit evaluation queries the parts table only after the recipient
                    // address has matched.
                    if (null != mms_id && checkTargetAddr(mms_id) && checkVerifyCode(mms_id)) {
                        isChecking = false;
                        notifyMMSResult(MMSAuthenResult.SUCCESS);
                    }
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
    }
}
