/*
 * Handles incoming cloud-messaging intents. It drops any intent that is not a C2DM receive, or
 * that arrives with no account or with neither a Google nor a phone sub-account. It then routes
 * friend pushes, account pushes, and pushes tagged by their "Action" extra. Friend pushes are
 * parsed on a new thread and shown only when the first listed friend matches a local contact.
 * Action-tagged pushes go to handlers for offline messages, missed calls, earned credit, incoming
 * calls and auth success, then to the base procedure. Offline messages wait on a dedicated worker
 * thread, and every notifier call is posted back through mainHandler.
 */
package com.tormerio.apps.framework.sub;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.tormerio.contacts.api.IContactBase;
import com.tormerio.h.a.BasePushProcedure;
import com.tormerio.m.DebugLog;
import com.belrino.moplusapp.b.AppStateUtil;
import com.belrino.moplusapp.b.MessageNotifier;
import com.belrino.moplusapp.setting.CreditType;
import com.belrino.moplusapp.setting.SettingsManager;
import com.belrino.tiger.api.AccountManager;
import com.belrino.tiger.api.AccountType;
import com.belrino.tiger.api.CallType;
import com.belrino.tiger.api.ContactLookupType;
import com.belrino.tiger.api.LionAccount;
import com.belrino.tiger.api.OnlineStatus;
import com.belrino.tiger.api.ServiceType;
import com.belrino.tiger.api.TigerService;
import com.belrino.tiger.b.a.FriendPushChecker;
import com.belrino.tiger.contacts.ContactManager;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APPPushMsgProcedure extends BasePushProcedure
{
    private static final String logTag = APPPushMsgProcedure.class.getSimpleName();
    
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructed
     * this procedure.
     */
    Handler mainHandler = new Handler();
    /**
     * Started in the constructor and quit five seconds after onDestroy; it only runs delayed
     * offline-message checks.
     */
    private HandlerThread workerThread = new HandlerThread("NotificationWorkerThread");
    private Handler workerHandler;

    public APPPushMsgProcedure()
    {
        super("");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private void handleOfflineMessage(final Bundle bundle)
    {
        // Sets the SIP status to ONLINE first, then checks again after five seconds. A
        // notification appears only if the status has left ONLINE by then.
        TigerService.getInstance().getConnector().setStatus(ServiceType.SIP_PHONE, OnlineStatus.ONLINE);
        workerHandler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                // if now online, do nothing.

                if (OnlineStatus.ONLINE == TigerService.getInstance().getConnector().getStatus(ServiceType.SIP_PHONE))
                {
                    logMessage("handleOfflineMsgPushMsg(), run(), register status is online, do nothing");
                    return;
                }

                final String sender = bundle.getString("fr");
                // A sender containing "@", such as "a@b", is looked up by email; anything else,
                // such as "555", is looked up by number.
                ContactLookupType type = sender.contains("@") ? ContactLookupType.BY_EMAIL_GTALK : ContactLookupType.BY_NUMBER;
                final IContactBase contact = TigerService.getInstance().getContactService().findContact(sender, type);

                String messageString = null;
                try
                {
                    // The message text is the second entry, index 1, of aps.alert.loc-args. Fewer
                    // than two entries or any JSON error ends the task without a notification.
                    JSONObject msgObject = new JSONObject(bundle.getString("aps"));
                    JSONArray array = msgObject.getJSONObject("alert").getJSONArray("loc-args");
                    if (array.length() < 2)
                    {
                        logMessage("handleOfflineMsgPushMsg(), loc args length is smaller than 2");
                        return;
                    }
                    messageString = array.getString(1);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return;
                }

                // Shows the contact's display name when one is found, otherwise the raw sender:
                // sender "555" with no contact and text "hi" gives "555: hi".
                final String message = String.format("%s: %s", (contact == null ? sender : contact.getDisplayName()), messageString);
                mainHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        MessageNotifier.getInstance().notifyOfflineMessage(message, contact, sender, System.currentTimeMillis());
                    }
                });

            }
        }, 5000);
    }

    private void logMessage(String message)
    {
        DebugLog.info(logTag, message);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The quit uses the same five-second delay, so an offline-message task posted before
        // destroy has an earlier due time and still runs before the looper stops.
        workerHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                workerThread.quit();
            }
        }, 5000);
    }

    private void handleAuthSuccess(Bundle bundle)
    {
        // Notifies only when the app is not in the foreground.
        if (!AppStateUtil.isAppInForeground(this))
            MessageNotifier.getInstance().notifyAuthSuccess();
    }

    private void handleMissedCall(final Bundle bundle)
    {
        // Runs on a new thread, not on the worker thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String sender = bundle.getString("fr");
                String receiver = bundle.getString("to");
                // "ts" holds seconds as text and is scaled to milliseconds, so "1700" becomes
                // 1700000.
                long ts = Long.valueOf(bundle.getString("ts")) * 1000;
                TigerService.getInstance().getLogic().recordMissedCall(sender, receiver, ts, CallType.SIP_TO_SIP);
            }
        }).start();
    }

    private void handleCreditEarned(Bundle bundle)
    {
        try
        {
            // The first loc-arg is the amount: loc-args [25] sends notifyCreditEarned(25). An
            // empty array only logs, and JSON errors are printed, so no notification is sent in
            // either case.
            JSONObject msgObject = new JSONObject(bundle.getString("aps"));
            JSONArray array = msgObject.getJSONObject("alert").getJSONArray("loc-args");
            int amount = 0;
            if (array.length() == 0)
            {
                DebugLog.info("handleCreditEarnedPushMsg(), loc args length is 0");
                return;
            }
            else
                amount = array.getInt(0);

            // The earned amount is recorded as free credit.
            SettingsManager.getInstance().setEarnCreditType(CreditType.EarnCreditTypeFree);
            MessageNotifier.getInstance().notifyCreditEarned(amount);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(final Intent i)
    {
        DebugLog.debug("onHandleIntent(), push message received");
        logMessage("onHandleIntent(), action = " + i.getAction() + ", Extra = " + i.getExtras());
        logMessage("onHandleIntent(), action = " + i.getAction() + ", Action = " + i.getStringExtra("Action"));
        // Intents with any other action return here, before the account checks.
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(i.getAction()))
            return;

        AccountManager am = TigerService.getInstance().getAccountManager();
        if (am.getLionAccount() == null)
        {
            logMessage("onHandleIntent(), push message received, but lion account is null");
            return;
        }
        LionAccount account = am.getLionAccount();
        // At least one GOOGLE or TEL sub-account is required.
        if (!account.hasSubAccount(AccountType.GOOGLE) && !account.hasSubAccount(AccountType.TEL))
        {
            logMessage("onHandleIntent(), push message received, but there is no any subaccount");
            return;
        }

        // new friend push
        if (FriendPushChecker.isFriendPush(i))
        {
            DebugLog.info("onHandleIntent(), new friend push received");
            final Bundle extras = i.getExtras();
            // On a new thread, the alert text is read as a plain string from aps.alert.
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        JSONObject object = new JSONObject(extras.getString("aps"));
                        String msg = object.getString("alert");
                        IContactBase friendContact = null;
                        int friendCount = 0;
                        // With a "friends" extra, an empty array ends the task. Otherwise the
                        // first friend's "sid" number is looked up, and a contact whose display
                        // name exactly equals that friend's "name" must exist, or nothing is
                        // shown. Without the extra, the notifier gets a null contact and a count
                        // of 0.
                        if (extras.containsKey("friends"))
                        {
                            JSONArray friendsJSONArray = new JSONArray(extras.getString("friends"));
                            friendCount = friendsJSONArray.length();
                            if (friendCount == 0)
                                return;
                            String phoneNumber = friendsJSONArray.getJSONObject(0).getString("sid");
                            String contactName = friendsJSONArray.getJSONObject(0).getString("name");
                            Iterator<IContactBase> iterator = ContactManager.getInstance().findContacts(phoneNumber, ContactLookupType.BY_NUMBER).iterator();
                            while (iterator.hasNext())
                            {
                                IContactBase c = iterator.next();
                                if (c.getDisplayName().equals(contactName))
                                {
                                    friendContact = c;
                                    break;
                                }
                            }
                            if (friendContact == null) // if it is not my contact, then just do nothing.
                                return;
                        }

                        // Copied into final locals so the main-thread runnable can capture them.
                        final String text = msg;
                        final IContactBase fc = friendContact;
                        final int fCount = friendCount;
                        mainHandler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                MessageNotifier.getInstance().notifyNewFriend(text, fc, fCount);
                            }
                        });
                    }
                    catch (JSONException e)
                    {
                        // Any parse failure only logs, so no friend notification is sent.
                        DebugLog.info("error occured while parsing friends content");
                    }
                }
            }).start();
        }
        else if (am.handleAccountPush(i))
        {
            // don't show any notification
            logMessage("onHandleIntent(), account push received");
        }
        else
        {
            // Reached only when the push is neither a friend push nor consumed by
            // handleAccountPush. A missing or unknown "Action" value matches no handler.
            String message = i.getStringExtra("Action");
            logMessage("onHandleIntent(), push message received, push message action = " + message + ", total message = "
                    + i.getExtras().toString());

            // "IncomingCall" has no handler of its own; it only sets the SIP status to ONLINE.
            if ("IncomingMessage".equals(message))
                handleOfflineMessage(i.getExtras());
            else if ("MissedCall".equals(message))
                handleMissedCall(i.getExtras());
            else if ("CreditEarned".equals(message))
                handleCreditEarned(i.getExtras());
            else if ("IncomingCall".equals(message))
                TigerService.getInstance().getConnector().setStatus(ServiceType.SIP_PHONE, OnlineStatus.ONLINE);
            else if ("UpAuthSuccess".equals(message))
                handleAuthSuccess(i.getExtras());

            // Base handling runs for every intent in this branch, recognised or not, after the
            // dispatch above.
            super.onHandleIntent(i);
        }
    }
}
