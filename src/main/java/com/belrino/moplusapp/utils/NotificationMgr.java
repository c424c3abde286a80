/*
 * Posts, updates and cancels the app's status-bar notifications for missed calls, unread messages,
 * an active call, account events, purchases and earned credits, all through one lazily created
 * instance. The constructor subscribes that instance to the engine's call-log and message
 * managers. A new missed call or incoming message therefore starts a background thread that
 * re-reads the unread data and rebuilds the matching notification. Each public update method
 * builds a PendingIntent for the screen to open and passes it to createNotification, which picks
 * the legacy or Builder API by platform level. Each kind of notification uses its own fixed ID, so
 * posting again replaces the earlier entry of that kind. The newest announced missed-call start
 * time and message date are persisted, so ticker text appears only for records newer than those.
 */
package com.belrino.moplusapp.utils;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.tormerio.contacts.api.IContactBase;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.call.CallActivity;
import com.belrino.moplusapp.calllog.CallLogActivity;
import com.belrino.moplusapp.contact.ContactInfoActivity;
import com.belrino.moplusapp.contact.ContactListActivity;
import com.belrino.moplusapp.message.MessageThreadActivity;
import com.belrino.moplusapp.message.MultiMediaChatActivity;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.ICallLogMgr;
import com.belrino.tiger.api.ICallLogMgr.HSCallLogRecord;
import com.belrino.tiger.api.ICallLogMgr.ICallLogObserver;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessage.MessageState;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IMessageMgr;
import com.belrino.tiger.api.IMessageMgr.HSMessageSummaryRecord;
import com.belrino.tiger.api.IMessageMgr.IMessageObserver;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.RouteType;

import java.util.HashMap;
import java.util.List;

/**
 * Acts as both call-log and message observer so it can react to engine events without callers
 * having to forward them.
 */
public class NotificationMgr implements ICallLogObserver, IMessageObserver{
    
    /**
     * Created on the first getInstance(Context) call; the no-argument getInstance returns null
     * until then.
     */
    private static NotificationMgr instance;
    
    private NotificationManager notificationMgr;
    /**
     * Whatever context is passed on first creation is kept for the singleton's whole life and used
     * for resources, preferences and intents.
     */
    private Context context;
    
    private IMessageMgr messageMgr;
    private ICallLogMgr callLogMgr;
    
    /**
     * Distinct IDs per notification kind: notify with an ID already shown replaces that entry, and
     * cancel with it removes only that kind.
     */
    private static final int NOTIFICATION_ID_MISSED_CALL = 110;
    private static final int NOTIFICATION_ID_MESSAGE = 111;
    private static final int NOTIFICATION_ID_SIGN_OUT = 112;
    private static final int NOTIFICATION_ID_LION_USER_UPDATE = 113;
    private static final int NOTIFICATION_ID_UNBIND_USER = 114;
    private static final int NOTIFICATION_ID_ENTRANCE = 115;
    private static final int NOTIFICATION_ID_UP_AUTHENTICATE_SUCCESS = 116;
    private static final int NOTIFICATION_ID_IN_CALL = 117;
    private static final int NOTIFICATION_ID_CREDIT_EARNED = 118;
    private static final int NOTIFICATION_ID_PURCHASE_RESULT =119;
    
    /**
     * Preference file holding only the entrance-notification switch, keyed by the entrance ID
     * converted to a string.
     */
    private static final String ENTRANCE_NOTIFICATION_SHARED_PREF_NAME = "s";
    private boolean isEntranceNotificationEnabled;
    
    /**
     * Start time of the newest missed call already announced with a ticker; loaded from and saved
     * to the package-named preference file.
     */
    private long lastCallLogTime = 0;
    /**
     * Client date of the newest message already announced with a ticker, kept in the same
     * preference file as the call-log time.
     */
    private long lastMessageTime = 0;
    private static final String SHARED_PREFERENCE_KEY_LAST_CALL_LOG_TIME = "notification_last_call_log_time";
    private static final String SHARED_PREFERENCE_KEY_LAST_MESSAGE_TIME = "notification_last_message_time";
    
    private NotificationMgr(Context context) {
        this.context = context;
        messageMgr = HSEngineTiger.getInstance().getMessageMgr();
        callLogMgr = HSEngineTiger.getInstance().getCallLogMgr();
        messageMgr.addMessageObserver(this);
        callLogMgr.addCallLogObserver(this);
        // The system service must be assigned before showEntranceNotification below, because that
        // call posts through it.
        notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences sharedPreferences = context.getSharedPreferences(ENTRANCE_NOTIFICATION_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // A missing value counts as enabled, so the entrance notification is on until the user
        // turns it off.
        isEntranceNotificationEnabled = sharedPreferences.getBoolean(String.valueOf(NOTIFICATION_ID_ENTRANCE), true);
        // The entrance notification is shown at start-up only when the provisioning manager
        // returns an account.
        if (isEntranceNotificationEnabled && HSEngineTiger.getInstance().getProvMgr().getLionAccount() != null) {
            showEntranceNotification();
        }
        // The last-announced times live in a different preference file, named after the package,
        // not in the entrance-switch file.
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        lastCallLogTime = sharedPreferences.getLong(SHARED_PREFERENCE_KEY_LAST_CALL_LOG_TIME, 0);
        lastMessageTime = sharedPreferences.getLong(SHARED_PREFERENCE_KEY_LAST_MESSAGE_TIME, 0);;
    }
    
    /**
     * Synchronized so two threads calling at once cannot each build an instance and register the
     * observers twice.
     */
    public static synchronized NotificationMgr getInstance(Context context) {
        if(null == instance) {
            instance = new NotificationMgr(context);
        }
        return instance;
    }
    
    
    public void updateNewFriendsNotification(String nickName, IContactBase contact, int friend) {
        // Skipped while the app is in the foreground, so new-contact alerts reach the status bar
        // only when the user is elsewhere.
        if(!CommonUtils.isAppForeground(context)) {
            Resources res = context.getResources();
            Notification notification = createNewFriendsNotification(res.getString(R.string.app_name), nickName, contact, friend);
            notificationMgr.notify(NOTIFICATION_ID_LION_USER_UPDATE, notification);
        }
    }
    
    public void showEntranceNotification() {
        // Checks the in-memory switch, so calling this after enableEntranceNotification(false)
        // posts nothing.
        if (isEntranceNotificationEnabled) {
            notificationMgr.notify(NOTIFICATION_ID_ENTRANCE, createEntranceNotification());
        }
    }
    
    public void cancelEntranceNotification() {
        notificationMgr.cancel(NOTIFICATION_ID_ENTRANCE);
    }
    
    public void showUpAuthenticateSuccessNotification() {
        notificationMgr.notify(NOTIFICATION_ID_UP_AUTHENTICATE_SUCCESS, createUpAuthenticateNotification());
    }
    
    public void cancelUpAuthenticateSuccessNotification() {
        notificationMgr.cancel(NOTIFICATION_ID_UP_AUTHENTICATE_SUCCESS);
    }
    
    public void updateInCallNotification(IContactBase contact, String remoteNumber) {
        Logger.debug("updateInCallNotification()");
        // Returns without touching the notification if there is no phone manager or no active
        // call, so an entry already shown stays as it is in those cases.
        IPhoneMgr phoneMgr = HSEngineTiger.getInstance().getPhoneMgr();
        if (null == phoneMgr) {
            return;
        }
        
        HSCall activeCall = phoneMgr.getActiveCall();
        if (null == activeCall) {
            return;
        }
        
        // A live call posts or refreshes the entry; any other call state removes it, so the same
        // method serves both start and end of a call.
        if (activeCall.getCallState().isAlive()) {
            Intent intent = new Intent(context, CallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("from_notification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT means an existing PendingIntent for an equal
            // intent is reused with its extras replaced by these.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Falls back to the raw remote number when the caller is not a known contact.
            String title = contact == null ? remoteNumber : contact.getDisplayName();
            Notification notification = createNotification(title, context.getString(R.string.notification_title_in_call), null, -1, null, false, pendingIntent);
            // Plain assignment replaces the auto-cancel and other flags set by createNotification,
            // so tapping does not dismiss the entry and the user cannot clear it.
            notification.flags = Notification.FLAG_NO_CLEAR;

            notificationMgr.notify(NOTIFICATION_ID_IN_CALL, notification);
        } else {
            notificationMgr.cancel(NOTIFICATION_ID_IN_CALL);
        }
    }
    
    public void cancelInCallNotification() {
        notificationMgr.cancel(NOTIFICATION_ID_IN_CALL);
    }
    
    /**
     * Returns true only when the stored switch is explicitly false; an absent value reads as true,
     * so a fresh install returns false.
     */
    public boolean isEntranceNotifPrefSet() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ENTRANCE_NOTIFICATION_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return !sharedPreferences.getBoolean(String.valueOf(NOTIFICATION_ID_ENTRANCE), true);
    }
    
    public boolean isEntranceNotificationEnabled() {
        return isEntranceNotificationEnabled;
    }
    
    /**
     * Updates the in-memory switch and persists it with a synchronous commit; it does not post or
     * cancel the entrance notification itself.
     */
    public void enableEntranceNotification(boolean enabled) {
        isEntranceNotificationEnabled = enabled;
        SharedPreferences sharedPreferences = context.getSharedPreferences(ENTRANCE_NOTIFICATION_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(String.valueOf(NOTIFICATION_ID_ENTRANCE), isEntranceNotificationEnabled);
        editor.commit();
    }
    
    public static NotificationMgr getInstance() {
        return instance;
    }
    
    /**
     * The pushed content serves as both ticker and detail text, so the ticker is non-empty
     * whenever the content is, and a sound is then chosen; tapping opens the chat screen for the
     * contact and number with a SIP-to-SIP route.
     */
    public void updatePushOfflineMessageNotification(String remoteContent, IContactBase contact, String remoteNumber, long messageTime){
        Resources res = context.getResources();
        String title = res.getString(R.string.app_name);
        Notification notification = createUnreadMessageNotification(title, remoteContent, remoteContent, messageTime, contact, null, remoteNumber, false, RouteType.SIP_TO_SIP);
        notificationMgr.notify(NOTIFICATION_ID_MESSAGE, notification);
    }
    
    public void updateSignoutNotification(){
        Logger.debug("updateSignoutNotification()");
        String title = context.getString(R.string.did_lion_account_signout);
        Resources res = context.getResources();
        Notification notification = createSignoutNotification(res.getString(R.string.app_name), title);
        notificationMgr.notify(NOTIFICATION_ID_SIGN_OUT, notification);
    }
    
    public void updateUnbindUserNotification(String username){
        // The string resource is formatted with the username, so the text names the account that
        // was unbound.
        String title = context.getString(R.string.did_unbind_account_content, username);
        Resources res = context.getResources();
        Notification notification = createUnbindUserNotification(res.getString(R.string.app_name), title);
        notificationMgr.notify(NOTIFICATION_ID_UNBIND_USER, notification);
    }
    
    public void updatePurchaseNotification(String title, String content) {
        // Tapping opens the earn-credit screen tagged as launched from a notification.
        Intent intent=new Intent(context,EarnCreditActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // was setFlags, which dropped the CLEAR_TOP above
        intent.putExtra("fromWhere",EarnCreditActivity.FromWhere.kFrom_Notification);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        Logger.debug("updatePurchaseNotification(), message = "+ content);
        Notification notification = createNotification(title, content, content, -1, null, true, pendingIntent);
        // Cancelling first removes any earlier purchase result, so the new one is posted afresh
        // rather than updating the earlier entry in place.
        notificationMgr.cancel(NOTIFICATION_ID_PURCHASE_RESULT);
        notificationMgr.notify(NOTIFICATION_ID_PURCHASE_RESULT, notification);
    }
    
    /**
     * Builds the one-line preview for a summary's representative message. Text is shown as "name:
     * content" through string concatenation of the content object; image and audio use formatted
     * resource strings; any other type uses a configured fallback text.
     */
    private String composeMsgContent(HSMessageSummaryRecord msg, String contactName) {
        String content = "";
        switch (msg.representThread.content.getContentType()) {
        case TEXT:
            content = contactName + ": "  + msg.representThread.content;
            break;
        case IMAGE:
            content = context.getString(R.string.notification_content_unread_image_messages, contactName);
            break;
        case AUDIO:
            content = context.getString(R.string.notification_content_unread_audio_messages, contactName);
            break;
        default:
            content = contactName + ": " + ConfigReader.getString("Application", "UnknownMessageContent");
            break;
        }
        return content;
    }
    
    /**
     * Rebuilds the single message notification from a list of unread thread summaries, and removes
     * it when the list is empty. Example: two summaries with 2 and 3 unread give the title app
     * name, spaces, 5, spaces and the "messages" string, with "Ann, Bob" as the detail.
     */
    public void updateMessageNotification(List messagesList) {
        if(messagesList.size() == 0) {
            notificationMgr.cancel(NOTIFICATION_ID_MESSAGE);
        } else {
            HSMessageSummaryRecord messageSummary = (HSMessageSummaryRecord)messagesList.get(0);
            // If the first summary is null or has no contact, nothing is posted or cancelled and
            // any current entry stays.
            if(messageSummary != null && messageSummary.contact != null) {
                String title = null;
                String tickerTitle = null;
                boolean isGroup = false;
                
                // A single thread with exactly one unread message shows the bare app name; with
                // more, the unread count is appended to the title.
                if(1 == messagesList.size()) {
                    isGroup = false;
                    if(1 == ((HSMessageSummaryRecord)messagesList.get(0)).unreadCount){
                        title = context.getString(R.string.app_name);
                        tickerTitle = composeMsgContent((HSMessageSummaryRecord)messagesList.get(0), messageSummary.contact.getDisplayName());
                    } else {
                        title = context.getString(R.string.app_name) + "        " + ((HSMessageSummaryRecord)messagesList.get(0)).unreadCount + "  " + context.getString(R.string.messages);
                        tickerTitle = composeMsgContent((HSMessageSummaryRecord)messagesList.get(0), messageSummary.contact.getDisplayName());
                    }
                } else {
                    // Several threads mark the notification as a group, which later routes the tap
                    // to the thread list instead of one chat.
                    isGroup = true;
                    String contactName = "";
                    int messageCount = 0;
                    for(int i = 0; i < messagesList.size(); i++){
                        HSMessageSummaryRecord msg = (HSMessageSummaryRecord)messagesList.get(i);
                        // Summaries without a contact are skipped, both in the count and in the
                        // joined name list.
                        if(msg != null && msg.contact != null){
                            messageCount += msg.unreadCount;
                            if(!TextUtils.isEmpty(contactName)){
                                contactName += ", ";
                            }
                            contactName += msg.contact.getDisplayName();
                        }
                    }
                    // If every summary was skipped, the method returns without posting.
                    if(TextUtils.isEmpty(contactName)) return;
                    tickerTitle = contactName;
                    title = context.getString(R.string.app_name) + "        " + messageCount + "  " + context.getString(R.string.messages);
                }
               
                String ticker = null;
                // The ticker, and with it the sound chosen in createUnreadMessageNotification, is
                // set only when the first summary is newer than the last announced date; the new
                // date is then saved. Repeating a call with the same newest message gives no
                // ticker.
                if (((HSMessageSummaryRecord)messagesList.get(0)).representThread.clientDate > lastMessageTime) {
                    ticker = composeMsgContent((HSMessageSummaryRecord)messagesList.get(0), ((HSMessageSummaryRecord)messagesList.get(0)).contact.getDisplayName());
                    lastMessageTime = ((HSMessageSummaryRecord)messagesList.get(0)).representThread.clientDate;
                    context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putLong(SHARED_PREFERENCE_KEY_LAST_MESSAGE_TIME, lastMessageTime).commit();
                }
                // The server date of the first summary becomes the notification time shown in the
                // entry.
                long clientDate = ((HSMessageSummaryRecord)messagesList.get(0)).representThread.serverDate;
                Notification notification = createUnreadMessageNotification(title, ticker, tickerTitle, clientDate, messageSummary.contact, null, null, isGroup, null);
                notificationMgr.notify(NOTIFICATION_ID_MESSAGE, notification);
            }
        }
    }
    
    /**
     * Fetches the current summaries from the message manager and rebuilds the notification; called
     * from a background thread started by onMessageCreated.
     */
    final void notifyUnreadMessage(){
        updateMessageNotification(messageMgr.getMessageSummaries(true));
    }
    
    /**
     * Removes the missed-call entry only once no unread call logs remain; otherwise it leaves the
     * current entry untouched.
     */
    final void clearMissedCallNotification(){
        
        if(0 == callLogMgr.getUnreadCallLogs().size()) {
            notificationMgr.cancel(NOTIFICATION_ID_MISSED_CALL);
        }
    }
    
    final void notifyMissedCall(){
        Logger.debug("notifyMissedCall()");
        // Cancelling before the count check means zero unread logs leaves no missed-call entry
        // behind.
        notificationMgr.cancel(NOTIFICATION_ID_MISSED_CALL);
        List recordsList = callLogMgr.getUnreadCallLogs();
        long newMissedCalls = recordsList.size();
        String message = null;
        if(0 == newMissedCalls) {
            return;
        }
        
        // One unread call names the caller; more use the plural string with the count, for example
        // 3 gives the count-formatted message with 3.
        if(1 == newMissedCalls) {
            IContactBase contact = ((HSCallLogRecord)recordsList.get(0)).contact;
            message = context.getResources().getString(R.string.notification_content_missed_one_call, contact.getDisplayName());
        } else {
            message = context.getResources().getString(R.string.notification_content_missed_calls, newMissedCalls);
        }

        String title = context.getResources().getString(R.string.app_name);
      
        Logger.debug("notifyMissedCall(), start time = " +((HSCallLogRecord)recordsList.get(0)).rawData.startTime + ", last call log time = " + lastCallLogTime);
        String ticker = null;
        // Same newest-only rule as for messages: the ticker is set and the new start time saved
        // only when the first unread record started after the last announced time. The default
        // sound still applies, because defaultSound is passed as true.
        if (((HSCallLogRecord)recordsList.get(0)).rawData.startTime > lastCallLogTime) {
            ticker = context.getString(R.string.notification_content_codenameone_missed_one_call, ((HSCallLogRecord)recordsList.get(0)).contact.getDisplayName());
            lastCallLogTime = ((HSCallLogRecord)recordsList.get(0)).rawData.startTime;
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putLong(SHARED_PREFERENCE_KEY_LAST_CALL_LOG_TIME, lastCallLogTime).commit();
        }
        Intent intent = new Intent(context, CallLogActivity.class);
        intent.putExtra("from_notification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = createNotification(title, message, ticker, -1, null, true, pendingIntent);
    
        notificationMgr.notify(NOTIFICATION_ID_MISSED_CALL, notification);
    }
    
    /**
     * When isProcessKey is true, the tap opens the message thread list with no contact or number
     * extras. Otherwise it opens one chat, carrying the contact, local number and route only when
     * present, and the remote number always.
     */
    private Notification createUnreadMessageNotification(String titleNotify, String tickerMessage, String detailMessage,
            long timeStamp, IContactBase contact, String localNumber, String remoteNumber, boolean isProcessKey, IPhoneMgr.RouteType route){
        Intent intent = new Intent();
            if (isProcessKey) {
                intent.setClass(context, MessageThreadActivity.class);
            }else {
                intent.setClass(context, MultiMediaChatActivity.class);
                if(contact != null) {
                    intent.putExtra("contact", contact);
                }
                if(!TextUtils.isEmpty(localNumber)) {
                    intent.putExtra("local_number", localNumber);
                }
                intent.putExtra("remote_number", remoteNumber);
                if (route != null) {
                    intent.putExtra("route_type", route);
                }
            }
        intent.putExtra("from_notification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Uri sound = null;
        // A sound is chosen only when there is ticker text, with one tone while the app is in the
        // foreground and another in the background. An empty ticker gives a silent update, because
        // defaultSound is passed as false.
        if (!TextUtils.isEmpty(tickerMessage)) {
            if (CommonUtils.isAppForeground(context)) {
                sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.message_heard);
            } else {
                sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.message_beep);
            }
        }
        
        return createNotification(titleNotify, detailMessage, tickerMessage, timeStamp, sound, false, pendingIntent);
    }
    
    private Notification createNewFriendsNotification(String titleNotify, String tickerMessage, IContactBase contact, int friend) {
        PendingIntent pendingIntent;
        // A value of 1 opens the contact's detail screen; any other value opens the contact list.
        // CLEAR_TASK together with NEW_TASK starts a fresh task for either screen.
        if(friend == 1) {
            Intent intent = new Intent(context, ContactInfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            
            intent.putExtra("father_activity", ContactListActivity.class.getSimpleName());
            intent.putExtra("contact", contact);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            Intent intent = new Intent(context, ContactListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            
            intent.putExtra("contact_list_init_tag", "tab_lion_contacts");
            intent.putExtra("father_activity", MainActivity.class.getSimpleName());
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        return createNotification(titleNotify, tickerMessage, tickerMessage, -1, null, true, pendingIntent);
    }
    
    /**
     * Sign-out and unbind build the same intent to the main screen; CLEAR_TOP with SINGLE_TOP
     * brings an existing main screen forward instead of stacking a new one.
     */
    private Notification createSignoutNotification(String titleNotify, String tickerMessage){
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        return createNotification(titleNotify, tickerMessage, tickerMessage, -1, null, true, pendingIntent);
    }
    
    private Notification createUnbindUserNotification(String titleNotify, String tickerMessage){
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        return createNotification(titleNotify, tickerMessage, tickerMessage, -1, null, true, pendingIntent);
    }
    
    private Notification createEntranceNotification(){
        // Uses the launcher action and category, so tapping resumes the app much as its
        // home-screen icon would.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(context, MainActivity.class);
        intent.putExtra("from_notification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // No ticker and no sound, so the entrance entry appears quietly.
        Notification notification = createNotification(context.getString(R.string.app_name), context.getString(R.string.notification_tickler_message), null, -1, null, false, pendingIntent);
        // keep the entrance notification pinned in the status bar
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The ongoing flag also places the entry among ongoing notifications on platforms that
        // group them.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }
    
    private Notification createUpAuthenticateNotification() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        String title = context.getString(R.string.app_name);
        String content = context.getString(R.string.notification_title_up_authenticate_success);
        // No ticker text, but defaultSound is true, so the entry plays the default sound.
        Notification notification = createNotification(title, content, null, -1, null, true, pendingIntent);
        return notification;
    }
    
    @SuppressLint("NewApi")
    private Notification createNotification(String contentTitle, String contentText, String tickerText, long date, Uri soundUri, boolean defaultSound, PendingIntent pendingIntent){
        Logger.debug("createNotification(), title = " + contentTitle + ", content = " + contentText +
                ", ticker = " + tickerText + ", date = " + date + ", sound uri = " + soundUri + ", pending intent = " + pendingIntent);
        Notification notification = null;
        // Below API level 11 the notification is filled field by field, because
        // Notification.Builder is not available there; this path also sets the show-lights flag.
        if(Build.VERSION.SDK_INT < 11) {
            notification  = new Notification();
            if(!TextUtils.isEmpty(tickerText)) {
                notification.tickerText = tickerText;
            }
            notification.icon = R.drawable.ic_notify;
            notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
            if(soundUri != null) {
                notification.sound = soundUri;
            } else if(defaultSound){
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }else {
            Builder builder = new Builder(context);
            builder.setSmallIcon(R.drawable.ic_notify);
            if(!TextUtils.isEmpty(tickerText)) {
                builder.setTicker(tickerText);
            }
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            if(date > 0) {
                builder.setWhen(date);
            }
            if(null != soundUri) {
                builder.setSound(soundUri);
            }
            // The default-sound bit is OR-ed into the built notification afterwards, because the
            // builder path sets only an explicit sound URI.
            notification = builder.getNotification();
            if(soundUri == null && defaultSound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        return notification;
        
    }

    @Override
    public boolean onRecordAdded(ICallLogMgr.HSCallLogRecord data) {
        Logger.debug("onRecordAdded(), data = " + data);
        // disconnect state 2 is a missed call
        if (2 == data.rawData.disconnectState) {
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    notifyMissedCall();
                }
            }).start();
        }
        return false;
    }

    @Override
    public void onRecordDeleted() {
        // Deleting a record may leave no unread calls, so the entry is re-checked off the callback
        // thread.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                clearMissedCallNotification();
            }
        }).start();
    }

    @Override
    public void onUnreadCallCleared() {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                clearMissedCallNotification();
            }
        }).start();
    }

    @Override
    public boolean onMessageCreated(IMessage msg) {
        // Only incoming messages trigger a rebuild; outgoing ones are ignored. It always returns
        // false.
        if(!msg.isOutgoing()) {
            Logger.debug("onIncomingMessage(), message = " + msg);
            (new Thread(new Runnable() {
                
                @Override
                public void run() {
                    notifyUnreadMessage();
                }
            })).start();
        }
        return false;
    }

    @Override
    public void onMessageMediaInfoUpdated(long recordID, IMessageContent content) {
        
    }

    @Override
    public void onMessageDeleted(IMessage message) {
        
    }

    @Override
    public void onMessageReadStateChanged(List messageList, int status) {
    }

    @Override
    public void onMessageStatusChanged(long recordID, boolean directionOut, RouteType routeType, MessageState messageState) {
        
    }
    
    /**
     * Builds, rather than posts, the earned-credit notification, and logs an analytics event each
     * time it is built. Example: 1 credit gives the congratulations title and the single-credit
     * text; 5 gives a title and text formatted with 5. The message doubles as ticker and content.
     */
    private Notification updateCreditEarnedNotification(int creditNum) {
        Logger.debug("updateCreditEarnedNotification(), credit count = " + creditNum);
        Intent intent = new Intent(context, EarnCreditActivity.class);
        // CLEAR_TOP with RESET_TASK_IF_NEEDED brings an existing earn-credit screen forward in its
        // task instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fromWhere", EarnCreditActivity.FromWhere.kFrom_Notification);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        
        String title;
        String message;
        if (1 == creditNum) {
            title = context.getString(R.string.notification_content_congratulations);
        } else {
            title = context.getString(R.string.notification_content_you_have_earned_total_credits, creditNum);
        }

        if (1 == creditNum) {
            message = context.getString(R.string.notification_earn_one_credit_content);
        } else {
            message = context.getString(R.string.notification_earn_credits_content, creditNum);
        }
        
        Notification notification = createNotification(title, message, message, -1, null, true, pendingIntent);
        
        HashMap<String, String> metrics = new HashMap<String, String>();
        metrics.put("CreditAmount", String.valueOf(creditNum));
        AnalyticsTracker.logEvent("GetCredits_EarnPush_Received", metrics);
        
        return notification;
    }
    
    public void showEarnCreditSuccessNotification(int creditNum) {
        // Each call replaces any earlier credit entry, because the same ID is always used.
        notificationMgr.notify(NOTIFICATION_ID_CREDIT_EARNED, updateCreditEarnedNotification(creditNum));
    }
}
