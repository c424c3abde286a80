/*
 * Shows the list of message threads and keeps it current. getMessageThread starts a background
 * loader that stores the summaries in the static messageSummaryList and sends the refresh code to
 * handler, which fills or creates the adapter on the UI thread. onResume starts a load, and so
 * does each message, contact and Gmail-contact callback except the media-info one. Because the
 * list is static, a new instance can show the last loaded rows at once while a fresh load runs.
 * Long-press delete and row clicks both read records from the adapter by position.
 */
package com.belrino.moplusapp.message;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.contacts.api.ContactManager;
import com.tormerio.contacts.api.ContactUpdateListener;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSGmailContactMgr;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IMessageMgr;
import com.belrino.tiger.api.IPhoneMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.belrino.moplusapp.utils.NotificationMgr;

public class MessageThreadActivity extends BaseActivity implements ContactUpdateListener, HSGmailContactMgr.IGmailContactChangeObserver, IMessageMgr.IMessageObserver {
    /**
     * Row count above which onPause saves the scroll position and a refresh restores it.
     */
    private static final int TOTAL_ITEM = 8;
    /**
     * Message code that handler treats as a refresh; onResume and the summary loader both send it.
     */
    private static final int REFRESH_UI = 10;
    IMessageMgr messageMgr;
    ListView lv_sms_session;
    ProgressDialog progressDlg;
    MessageThreadListAdapter adapter;
    /**
     * First visible row saved in onPause; it stays 0 until the list has shown more than TOTAL_ITEM
     * rows at a pause.
     */
    int start_select = 0;
    private ImageView iv_back;
    /**
     * Written by the loader thread under the class lock and read by handler on the UI thread; null
     * means no load has finished yet.
     */
    static List messageSummaryList;

    /**
     * Every call starts its own loader thread, including calls from observer callbacks. The
     * progress dialog appears only while no list has been loaded yet, and only from the main
     * thread: the callbacks run on the engine's threads.
     */
    final void getMessageThread() {
        if (messageSummaryList == null && Looper.myLooper() == Looper.getMainLooper()) {
            showProgressDialog();
        }
        new Thread(new MessageThreadActivity$4(this)).start();
    }

    /**
     * The field initializer runs while the activity is built on the main thread, so the handler
     * uses the main looper and messages posted from loader threads run where views can be touched.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new MessageThreadActivity$1(this);

    /**
     * A missing from_notification extra reads as false, so only launches from a notification log
     * the click event.
     */
    private void recordNotificationFlurry() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("from_notification", false)) {
            Map<String, String> knockEvent = new HashMap<String, String>();
            knockEvent.put("Type", "NewMessage");
            AnalyticsTracker.logEvent("Notification_Clicked", knockEvent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordNotificationFlurry();
        UIUtils.checkToLaunchCallActivity(this);

        messageMgr = HSEngineTiger.getInstance().getMessageMgr();
        // Each observer added here is removed in onDestroy.
        messageMgr.addMessageObserver(this);
        ContactManager.addContactUpdateListener((ContactUpdateListener) this);
        HSGmailContactMgr.addObserver(this);

        setContentView(R.layout.message_thread_list);

        lv_sms_session = (ListView) findViewById(R.id.lv_sms_session);
        View emptyView = findViewById(R.id.no_messages);
        // The no_messages view shows while the adapter is unset or empty, which covers the time
        // before the first load.
        lv_sms_session.setEmptyView(emptyView);
        // This gives each row the long-press menu built in onCreateContextMenu.
        registerForContextMenu(lv_sms_session);
        setTitle();

        lv_sms_session.setOnItemClickListener(new MessageThreadActivity.ItemClickListener(this));
    }

    /**
     * Wires up the header: the back and new-message buttons send their clicks to onClick, the
     * progress bar is hidden and the title shows the messages label.
     */
    private void setTitle() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        ImageView iv_new_message_btn = (ImageView) findViewById(R.id.iv_new_message_btn);
        iv_new_message_btn.setBackgroundResource(R.drawable.new_message_btn);
        iv_new_message_btn.setOnClickListener(this);

        View progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        TextView title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setVisibility(View.VISIBLE);
        title_tv.setText(R.string.sms_tab);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(MessageThreadActivity.this);
        inflater.inflate(R.menu.context_menu_sms_session_item, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
        AnalyticsTracker.logEvent("Messages_Cell_LongPressed");
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu info holds the adapter position of the long-pressed row, which the delete task
        // uses to fetch the record.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.menu_item_delete_sms_session:
                AnalyticsTracker.logEvent("Messages_CellMenuDeleteButton_Clicked");
                Logger.log("ihsflurry", "Messages_CellMenuDeleteButton_Clicked = ");
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
                // The yes button deletes the thread; the no button only closes the dialog.
                AlertDialog alert = mBuilder.setTitle(R.string.delete_session_title).setMessage(R.string.delete_session_text)
                        .setPositiveButton(R.string.yes, new MessageThreadActivity$2(this, menuInfo))
                        .setNegativeButton(R.string.no, new MessageThreadActivity$3(this))
                        .create();
                alerts.add(alert);
                alert.show();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Keeps one loading dialog, created on first use. It returns early when the dialog is already
     * showing and does not show it once the activity is finishing.
     */
    private void showProgressDialog() {
        if ((progressDlg != null) && (progressDlg.isShowing())) {
            return;
        } else if (progressDlg == null) {
            progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.loading_msg));
            progressDlg.setCanceledOnTouchOutside(false);
            // Back cancels the dialog, but touches outside it do not.
            progressDlg.setCancelable(true);
        }
        if (!this.isFinishing()) {
            progressDlg.show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A list from an earlier load is shown at once, and then a fresh load starts; without one,
        // getMessageThread shows the progress dialog for the wait.
        if (messageSummaryList != null) {
            handler.sendEmptyMessage(REFRESH_UI);
        }
        getMessageThread();
    }

    @Override
    protected void onPause() {
        // With TOTAL_ITEM rows or fewer, start_select keeps its earlier value.
        if(lv_sms_session.getCount() > TOTAL_ITEM){
            start_select = lv_sms_session.getFirstVisiblePosition();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed when the activity stops; a later onResume shows it again only if
        // no list has loaded.
        if ((progressDlg != null) && (progressDlg.isShowing())) {
            progressDlg.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes each registration made in onCreate, so the engine and the contact managers stop
        // calling this instance.
        unregisterForContextMenu(lv_sms_session);
        messageMgr.removeMessageObserver(this);
        ContactManager.removeContactUpdateListener(this);
        HSGmailContactMgr.removeObserver(this);
    }

    /**
     * This callback and the ones that follow ignore their arguments and reload the whole list
     * instead of updating single rows.
     */
    @Override
    public void onMessageReadStateChanged(List<Long> summaryRecords, int unreadCount) {
        this.getMessageThread();
    }

    @Override
    public boolean onMessageCreated(IMessage message) {
        // Starts a reload and returns false.
        this.getMessageThread();
        return false;
    }

    @Override
    public void onMessageDeleted(IMessage message) {
        this.getMessageThread();
    }

    @Override
    public void onMessageStatusChanged(long messageId, boolean inboundMessage, IPhoneMgr.RouteType routeType, IMessage.MessageState messageState) {
        this.getMessageThread();
    }

    /**
     * The only message callback that does not reload the list.
     */
    @Override
    public void onMessageMediaInfoUpdated(long messageId, IMessageContent content) {
    }

    @Override
    public void onContactUpdated(Set contactIdSet) {
        this.getMessageThread();
    }

    @Override
    public void onGmailContactsUpdated(List emailList) {
        this.getMessageThread();
    }

    /**
     * Collects the records with unread messages, in list order, skipping the one at startInx.
     * Example: unread counts [2, 0, 5] with startInx 2 give only the first record.
     * ItemClickListener passes the tapped position, so the thread being opened is left out.
     */
    public ArrayList<IMessageMgr.HSMessageSummaryRecord> getUnreadSummaryRecordList(int startInx) {
        ArrayList<IMessageMgr.HSMessageSummaryRecord> list = new ArrayList<IMessageMgr.HSMessageSummaryRecord>();
        IMessageMgr.HSMessageSummaryRecord smsSummaryRecord;
        for (int i = 0; i < adapter.getSummaryRecordList().size(); i++) {
            smsSummaryRecord = (IMessageMgr.HSMessageSummaryRecord) adapter.getSummaryRecordList().get(i);
            // A negative startInx, or one past the end, skips nothing.
            if (startInx != i) {
                if (smsSummaryRecord.unreadCount > 0) {
                    list.add(smsSummaryRecord);
                }
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        // The on-screen back button logs From=UI; onKeyUp logs the same event with From=Hardware.
        if (v.getId() == R.id.iv_back) {
            Map<String, String> knockEvent = new HashMap<String, String>();
            knockEvent.put("From", "UI");
            AnalyticsTracker.logEvent("Messages_BackButton_Clicked", knockEvent);
            Logger.log("ihsflurry", "Messages_BackButton_Clicked = " + knockEvent.toString());
            ActivityTreeManager.backSuperActivity(this);
        } else if (v.getId() == R.id.iv_new_message_btn) {
            AnalyticsTracker.logEvent("Messages_NewMessageButton_Clicked");
            Logger.log("ihsflurry", "Messages_NewMessageButton_Clicked = ");
            Intent intent = new Intent(this, SendMessageActivity.class);
            // Passes this class's simple name to SendMessageActivity as activityName.
            intent.putExtra("activityName", MessageThreadActivity.class.getSimpleName());
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only a tracked, uncanceled back key-up counts as a press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            Map<String, String> knockEvent = new HashMap<String, String>();
            knockEvent.put("From", "Hardware");
            AnalyticsTracker.logEvent("Messages_BackButton_Clicked", knockEvent);
            Logger.log("ihsflurry", "Messages_BackButton_Clicked = " + knockEvent.toString());
            ActivityTreeManager.backSuperActivity(this);
        }
        // super.onKeyUp runs in every case, including after backSuperActivity.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Opens the tapped thread in MultiMediaChatActivity after updating the message notification
     * with the other unread threads.
     */
    static final class ItemClickListener
      implements AdapterView.OnItemClickListener
    {
      final MessageThreadActivity activity;

      ItemClickListener(MessageThreadActivity activity)
      {
        this.activity = activity;
      }

      public void onItemClick(AdapterView parent, View view, int position, long id)
      {
        IMessageMgr.HSMessageSummaryRecord smsSummaryRecord = (IMessageMgr.HSMessageSummaryRecord)this.activity.adapter.getItem(position);

        NotificationMgr.getInstance().updateMessageNotification(this.activity.getUnreadSummaryRecordList(position));

        Intent intent = new Intent(this.activity, MultiMediaChatActivity.class);
        intent.putExtra("father_activity", MessageThreadActivity.class.getSimpleName());
        // The contact extra is added only when the thread is linked to a contact; message_numbers
        // is added in both cases.
        if (smsSummaryRecord.contact != null)
        {
          Logger.log(new StringBuilder()
            .append("onItemClick()，")
            .append(" start ReplySmsActivity, extra contact id = ")
            .append(smsSummaryRecord.contact.getContactId())
            .toString());
          intent.putExtra("contact", smsSummaryRecord.contact);
        }
        intent.putStringArrayListExtra("message_numbers", smsSummaryRecord.getThreadNumbers());
        this.activity.startActivity(intent);
      }
    }
}
