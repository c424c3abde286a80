/*
 * Keeps the device's Gmail contact names in sync with a remote server and gives read access to
 * them. Each sync request becomes a message on one background HandlerThread. Its handler runs a
 * new GmailContactSynchronizer for each message and turns the 13/22 result into success or failure
 * callbacks for registered ImportSyncListeners. The account's mid from the last sync request is
 * kept in default shared preferences and decides whether a request is a full upload or an
 * incremental update. A logout drops queued messages, and the observer and query calls pass
 * straight through to GmailContactDao.
 */
package com.belrino.tiger.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountListener;
import com.tormerio.contacts.api.ContactManager;
import com.tormerio.contacts.api.ImportSyncListener;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSGmailContactMgr.IGmailContactChangeObserver;
import com.belrino.tiger.dao.GmailContactDao;
import com.belrino.tiger.utils.WeakRefLinkedList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Class GmailContactMgr
 * 
 *         Gamil联系人管理类
 */

public class GmailContactMgr implements AccountListener
{

    /**
     * Message codes for the worker handler; each one maps to one synchronizer sync type.
     */
    private static final int MSG_UPLOAD_GMAIL_CONTACT = 4;
    private static final int MSG_UPDATE_GMAIL_CONTACT = 5;
    private static final int MSG_CLEAR_SERVER_CONTACT = 6;

    private Context context;
    /**
     * Set only by init, so getInstance returns null until init has run.
     */
    private static GmailContactMgr instance = null;
    private Handler workingHandler;
    private HandlerThread handlerThread;
    /**
     * Holds the ImportSyncListeners added through addSyncFinishListener; notification skips null
     * entries.
     */
    private WeakRefLinkedList syncListeners;
    private GmailContactDao gmailContactDao;

    /**
     * Preference key holding the mid of the last account that requested a sync.
     */
    private static final String GMAIL_CNT_KEY_LAST_MID = "gmail_cnt_key_last_mid";

    private GmailContactMgr(Context theContext)
    {

        context = theContext;
        gmailContactDao = GmailContactDao.getInstance();
        syncListeners = new WeakRefLinkedList();
        // All sync work runs on this thread's looper, so messages are handled one at a time, in
        // the order sent, and never on the caller's thread.
        handlerThread = new HandlerThread("GmailContactWorkerLooper");
        handlerThread.start();
        Looper threadLooper = handlerThread.getLooper();
        workingHandler = new Handler(threadLooper)
        {

            public void handleMessage(Message msg)
            {

                Logger.debug("msg.what = " + msg.what);
                int result = -1;
                switch (msg.what)
                {
                    case MSG_UPLOAD_GMAIL_CONTACT:
                        result = new GmailContactSynchronizer().execute(GmailContactSynchronizer.SYNC_TYPE_UPLOAD);
                        onSyncFinish(result);
                        break;
                    case MSG_UPDATE_GMAIL_CONTACT:
                        result = new GmailContactSynchronizer().execute(GmailContactSynchronizer.SYNC_TYPE_UPDATE);
                        onSyncFinish(result);
                        break;
                    case MSG_CLEAR_SERVER_CONTACT:
                        result = new GmailContactSynchronizer().execute(GmailContactSynchronizer.SYNC_TYPE_CLEAR);
                        onSyncFinish(result);
                        break;
                }
            }
        };
        // Registers for account events so that a logout can drop pending sync messages.
        AccountApi.getInstance().addListener(this);
    }

    public static GmailContactMgr init(Context theContext)
    {
        if (null == instance)
        {
            // Double-checked so that concurrent first calls create only one manager; later calls
            // ignore the Context they pass.
            synchronized (GmailContactMgr.class)
            {
                if (null == instance)
                {
                    instance = new GmailContactMgr(theContext);
                }
            }
        }
        return instance;
    }

    public static GmailContactMgr getInstance()
    {
        return instance;
    }

    private void reset()
    {
        Logger.debug("reset everything. remove all messages and callbacks, clean the ids");
        // A null token removes every queued message, so pending uploads, updates and clears are
        // dropped; a sync already running on the worker thread still finishes and reports its
        // result.
        workingHandler.removeCallbacksAndMessages(null);
    }

    private void syncToServer()
    {

        // A sync is queued only while ContactManager reports an import in progress; otherwise the
        // call does nothing.
        if (!ContactManager.isImporting())
        {
            return;
        }

        AccountBase account = AccountApi.getInstance().getAccount();

        if (null != account)
        {
            String mid = account.getMid();
            Message msg = workingHandler.obtainMessage();
            // The stored mid defaults to "-1", so the first sync on a device, or the first after
            // the account's mid changes, is an upload. Example: stored "-1" and account mid "42"
            // give an upload and store "42"; the next call with "42" sends an update.
            if (!mid.equals(getLastMid()))
            {
                Logger.debug("Fisrt sync, do upload");
                // The mid is saved when the message is queued, before the upload runs, so later
                // calls send updates whatever the upload's result.
                saveLastMid(mid);
                msg.what = MSG_UPLOAD_GMAIL_CONTACT;
            }
            else
            {
                msg.what = MSG_UPDATE_GMAIL_CONTACT;
            }

            workingHandler.sendMessage(msg);
        }
    }

    public void startSync()
    {
        syncToServer();
    }

    public void addSyncFinishListener(ImportSyncListener theListener)
    {
        syncListeners.add(theListener);
    }

    public void removeSyncFinishListener(ImportSyncListener theListener)
    {
        syncListeners.remove(theListener);
    }

    private void notifyContactSyncFinished(boolean isSuccess)
    {
        // When called from onSyncFinish this runs on the worker thread, so listeners receive the
        // callback off the main thread.
        for (Iterator it = syncListeners.iterator(); it.hasNext();)
        {
            ImportSyncListener listener = (ImportSyncListener) it.next();
            if (null != listener)
            {
                listener.onSyncFinished(isSuccess);
            }
        }
    }

    /**
     * Only 13 and 22 trigger a notification; any other value is logged and ignored.
     */
    final void onSyncFinish(int syncStatus)
    {
        Logger.debug("result = " + syncStatus);

        switch (syncStatus)
        {
            case 13: // sync succeeded
                notifyContactSyncFinished(true);
                break;
            case 22: // sync failed
                notifyContactSyncFinished(false);
                break;
            default:
                break;
        }
    }

    public void addObserver(IGmailContactChangeObserver theObserver)
    {
        gmailContactDao.addObserver(theObserver);
    }

    public void removeObserver(IGmailContactChangeObserver theObserver)
    {
        gmailContactDao.removeObserver(theObserver);
    }

    public void markFriend(ArrayList theGmailNames, boolean isFriend)
    {
        GmailContactDao.getInstance().markFriend(theGmailNames, isFriend);
    }

    public List getFriends()
    {
        return GmailContactDao.getInstance().getFriends();
    }

    public List getFavorites()
    {
        return GmailContactDao.getInstance().getFavorites();
    }

    public List getContacts()
    {
        return gmailContactDao.getGmailContacts();
    }

    @Override
    public void onAccountUpdated(AccountEvent event)
    {
        // Only a successful logout is acted on; other account events are ignored.
        switch (event.getType())
        {
            case LOGOUT_SUCCEEDED:
                Logger.debug("Logout succeedded, login again");
                reset();
                break;
            default:
                break;
        }
    }

    public void clearServerData()
    {
        // Queued like the other syncs, so it runs after any sync messages already waiting.
        Message msg = workingHandler.obtainMessage(MSG_CLEAR_SERVER_CONTACT);
        workingHandler.sendMessage(msg);
    }

    private String getLastMid()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(GMAIL_CNT_KEY_LAST_MID, "-1");
    }

    private void saveLastMid(String mid)
    {
        // commit writes synchronously, so the mid is stored before syncToServer sends its message.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(GMAIL_CNT_KEY_LAST_MID, mid).commit();
    }

}
