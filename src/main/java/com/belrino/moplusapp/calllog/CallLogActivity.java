/*
 * Shows the call history as a list in which consecutive records for the same contact are merged
 * into one row, and lets the user clear all records or open a detail screen for a row. The
 * activity registers itself as a call-log, contact and Gmail-contact observer in onCreate and
 * unregisters in onDestroy. Each change notification, and every onStart, launches a
 * CallLogListUpdateTask, which reads and groups records off the UI thread, stores the result in
 * the static callLogInfoList, then calls updateCallLogList to rebind the adapter.
 * selectedItemPosition carries the scroll position from onStop to the next rebind.
 */
package com.belrino.moplusapp.calllog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.ContactManager;
import com.tormerio.contacts.api.ContactUpdateListener;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.calllog.CallLogListAdapter.CallLogInfo;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSGmailContactMgr;
import com.belrino.tiger.api.HSGmailContactMgr.IGmailContactChangeObserver;
import com.belrino.tiger.api.ICallLogMgr.HSCallLogRecord;
import com.belrino.tiger.api.ICallLogMgr.ICallLogObserver;
import com.belrino.tiger.phone.CallLogMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallLogActivity extends BaseActivity implements ContactUpdateListener, IGmailContactChangeObserver, ICallLogObserver {

    /**
     * Loading dialog, shown only while no grouped list exists yet; dismissed by the task's
     * onPostExecute or by onStop.
     */
    ProgressDialog progressDlg;
    private ImageView iv_back;
    private View empty;
    private ListView lv_calllog_list;
    /**
     * Row-count threshold: the scroll position is saved in onStop and restored in
     * updateCallLogList only when the list holds more than 8 rows.
     */
    private static final int TOTAL_ITEM = 8;
    /**
     * -1 means no saved position; updateCallLogList treats any value not above 0 as unset and
     * resets it to -1 after each use.
     */
    private int selectedItemPosition = -1;
    /**
     * True only between onResume and onPause; returned from onRecordAdded.
     */
    private boolean isVisible;
    /**
     * Last grouped result, null until a task delivers a non-null list. Being static it outlives
     * the activity instance, so onStart can redraw the previous result before the new query
     * finishes.
     */
    static List callLogInfoList;
    CallLogListAdapter listAdapter;
    
    /**
     * Logs the Notification_Clicked event with Type MissedCall only when the launching intent
     * carries from_notification set to true; called once from onCreate.
     */
    private void recordNotificationFlurry(){
        boolean fromNotification = getIntent().getBooleanExtra("from_notification", false);
        if(fromNotification){
            Map paramMap = new HashMap();
            paramMap.put("Type", "MissedCall");
            AnalyticsTracker.logEvent("Notification_Clicked", paramMap);
        }
    }

    /**
     * iv_back is only looked up here; its click listener is attached later in initUI, so initUI
     * must call this method first.
     */
    private void setTitle() {
        iv_back = (ImageView) findViewById(R.id.iv_back);

        ImageView iv_menu = (ImageView) findViewById(R.id.iv_more);
        iv_menu.setBackgroundResource(R.drawable.main_screen_setting_button_background);
        iv_menu.setOnClickListener(this);

        View more = findViewById(R.id.iv_more_add_new);
        more.setVisibility(View.GONE);

        final TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.calllog);
    }

    /**
     * Builds the clear-all confirmation. The positive button is labelled cancel and does nothing;
     * the negative button is labelled delete, logs the confirm event and deletes every record.
     */
    final void showDelete(final String title, String msg) {

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

        alertDlg.setTitle(title);
        alertDlg.setMessage(msg);
        alertDlg.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDlg.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.logEvent("CallLogs_ClearConfirmButton_Clicked");
                // deleteAll runs on its own thread so the deletion does not block the UI thread.
                new Thread(new Runnable() {

                    public void run() {
                        CallLogMgr.getInstance().deleteAll();
                    }
                }).start();
            }
        });
        AlertDialog dlg = alertDlg.create();
        alerts.add(dlg);
        dlg.show();
    }

    /**
     * A new dialog is built only when none is showing, so repeated calls do not stack dialogs. It
     * can be cancelled with back but not by touching outside, and show() is skipped while the
     * activity is finishing.
     */
    final void showProgressDialog() {
        if (progressDlg == null || !progressDlg.isShowing()) {
            progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.loading));
            progressDlg.setCanceledOnTouchOutside(false);
            progressDlg.setCancelable(true);
            if (!isFinishing()) {
                progressDlg.show();
            }
        }
    }

    /**
     * Returns early when no list has been loaded yet, e.g. on the first onStart before any task
     * has completed.
     */
    final void updateCallLogList() {
        if (callLogInfoList == null) {
            return;
        }
        // The position must be read before setAdapter, because setting an adapter scrolls the list
        // back to the top. Example: stopped at first visible row 12, so selectedItemPosition is 12
        // and the list returns to row 12; with a saved value of 0 or -1 the current first visible
        // row is used instead.
        int position = selectedItemPosition > 0 ? selectedItemPosition : lv_calllog_list.getFirstVisiblePosition();
        selectedItemPosition = -1;

        listAdapter.setListForAdapter(callLogInfoList);
        lv_calllog_list.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        // With 8 or fewer rows setSelection is skipped and the list stays at the top.
        if (lv_calllog_list.getCount() > TOTAL_ITEM) {
            Logger.info("set call log list view position: " + position);
            lv_calllog_list.setSelection(position);
        }
    }

    /**
     * Relies on setContentView having been called, since every view here is looked up in the
     * inflated layout.
     */
    protected void initUI() {

        lv_calllog_list = (ListView) findViewById(R.id.lv_calllog_list);
        setTitle();

        empty = findViewById(R.id.personal_emptyview);

        // ListView shows this view by itself whenever the adapter has no rows.
        lv_calllog_list.setEmptyView(empty);
        lv_calllog_list.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.debug("onScrollStateChanged(), scroll state = " + scrollState);
            }
        });
        // Must follow setTitle, which is where iv_back is assigned.
        iv_back.setOnClickListener(this);
        // Replaces the logging scroll listener set above
        lv_calllog_list.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

    }

    /**
     * Handles the header buttons: back logs the event and navigates via ActivityTreeManager, and
     * menu shows a one-item list whose clear entry leads to showDelete. Clicks from any other view
     * are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            Map paramMap = new HashMap();
            paramMap.put("From", "UI");
            AnalyticsTracker.logEvent("CallLogs_BackButton_Clicked", paramMap);
            ActivityTreeManager.backSuperActivity(this);
            return;
        }

        else if (id == R.id.iv_more) {
            Map paramMap = new HashMap();
            paramMap.put("From", "UI");
            AnalyticsTracker.logEvent("CallLogs_MenuButton_Clicked", paramMap);
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setItems(
                    new String[] {
                            getResources().getString(R.string.clear) }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsTracker.logEvent("CallLogs_MenuClearButton_Clicked");
                            showDelete(getString(R.string.call_log), getString(R.string.delete_all_calllog_hint));

                        }
                    });
            AlertDialog dlg = ad.create();
            alerts.add(dlg);
            dlg.show();
            return;
        }
    }

    /**
     * Rows embed contact data, so any contact change re-runs the whole query; the modified ids are
     * not consulted.
     */
    @Override
    public void onContactUpdated(Set modifiedContactIds) {
        new CallLogListUpdateTask(this).execute(new Void[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("onCreate()");
        // Sets a policy that detects network access on the thread running onCreate, the UI thread,
        // and applies it only on API levels above 9.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
            StrictMode.setThreadPolicy(policy);
        }
        recordNotificationFlurry();
        UIUtils.checkToLaunchCallActivity(this);
        // Each registration here has a matching removal in onDestroy.
        HSEngineTiger.getInstance().getCallLogMgr().addCallLogObserver(this);
        ContactManager.addContactUpdateListener(this);
        HSGmailContactMgr.addObserver(this);
        // The layout must provide the list, the header views and the empty view that initUI and
        // setTitle look up.
        setContentView(R.layout.call_log_list_item);
        initUI();
        processLogic();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.calllog_contextual_menu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Listeners are removed before super.onDestroy. The adapter check is needed because
     * listAdapter is only created in processLogic.
     */
    @Override
    protected void onDestroy() {
        Logger.debug("onDestroy()");
        HSEngineTiger.getInstance().getCallLogMgr().removeCallLogObserver(this);
        ContactManager.removeContactUpdateListener(this);
        HSGmailContactMgr.removeObserver(this);
        super.onDestroy();
        if (listAdapter != null) {
            listAdapter.destroy();
        }
    }

    /**
     * Any Gmail contact change re-runs the full query; emailList is not used.
     */
    @Override
    public void onGmailContactsUpdated(List emailList) {
        new CallLogListUpdateTask(this).execute(new Void[0]);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Mirrors onClick for the hardware back and menu keys, tagging events with From set to
     * Hardware. Every key, including these two, is still passed on to super.onKeyUp.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Map paramMap = new HashMap();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {

                paramMap.put("From", "Hardware");
                AnalyticsTracker.logEvent("CallLogs_BackButton_Clicked", paramMap);
                ActivityTreeManager.backSuperActivity(CallLogActivity.this);
                break;
            }
            case KeyEvent.KEYCODE_MENU: {

                paramMap.put("From", "Hardware");
                AnalyticsTracker.logEvent("CallLogs_MenuButton_Clicked", paramMap);
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setItems(
                        new String[] {
                                getResources().getString(R.string.clear) },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                AnalyticsTracker.logEvent("CallLogs_MenuClearButton_Clicked");

                                showDelete(getString(R.string.call_log), getString(R.string.delete_all_calllog_hint));
                            }
                        });
                AlertDialog dlg = ad.create();
                alerts.add(dlg);
                dlg.show();
                break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    /**
     * Starts a refresh and reports isVisible, which is true only while the activity is resumed.
     */
    @Override
    public boolean onRecordAdded(HSCallLogRecord data) {
        new CallLogListUpdateTask(this).execute(new Void[0]);
        return isVisible;
    }

    /**
     * Deletion of records leads to a full re-query rather than removing rows locally.
     */
    @Override
    public void onRecordDeleted() {
        new CallLogListUpdateTask(this).execute(new Void[0]);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    /**
     * Draws the cached list at once, restoring any saved position, then starts a fresh query.
     * Marking records read runs on a separate thread.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("onStart()");
        updateCallLogList();
        new CallLogListUpdateTask(this).execute(new Void[0]);
        new Thread(new Runnable() {

            @Override
            public void run() {
                CallLogMgr.getInstance().markRead();
            }
        }).start();
    }

    /**
     * Saves the first visible row for the next rebind only when the list is longer than 8 rows,
     * and closes a loading dialog left open.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (lv_calllog_list.getCount() > TOTAL_ITEM) {
            selectedItemPosition = lv_calllog_list.getFirstVisiblePosition();
        }
        if (progressDlg != null && progressDlg.isShowing()) {
            progressDlg.dismiss();
        }
    }

    @Override
    public void onUnreadCallCleared() {
        new CallLogListUpdateTask(this).execute(new Void[0]);
    }

    /**
     * Creates the adapter and wires row clicks: the clicked CallLogInfo is copied into extras and
     * CalllogInfoActivity is started. remotePartyName is passed under the key number.
     */
    protected void processLogic() {

        listAdapter = new CallLogListAdapter(this);

        lv_calllog_list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AnalyticsTracker.logEvent("CallLogs_ContactInfoButton_Clicked");
                CallLogInfo callLogInfo = (CallLogInfo) listAdapter.getItem(position);
                Bundle b = new Bundle();
                b.putLong("end_time", callLogInfo.endTime);
                b.putLong("start_time", callLogInfo.startTime);
                b.putString("contact_id", callLogInfo.contact.getContactId());
                b.putInt("call_count", callLogInfo.callCount);

                b.putString("number", callLogInfo.remotePartyName);
                Intent i = new Intent(CallLogActivity.this, CalllogInfoActivity.class);
                i.putExtra("contact", callLogInfo.contact);
                i.putExtra("father_activity", CallLogActivity.class.getSimpleName());
                i.putExtras(b);
                startActivity(i);
            }
        });
    }
	
	/**
	 * Holds an explicit reference to the activity and writes the shared static list when it
	 * finishes.
	 */
	class CallLogListUpdateTask extends AsyncTask<Void, Void, List> {

        final CallLogActivity activity;

        CallLogListUpdateTask(CallLogActivity activity) {
            this.activity = activity;
        }

        /**
         * Groups records in the order getCallLogs returns them. Example: records for contacts A,
         * A, B, A give three rows: A with count 2, B with count 1, and A with count 1. Returns
         * null, not an empty list, when the manager returns null.
         */
        protected List doInBackground(Void... nothing) {
            List<HSCallLogRecord> dataList = CallLogMgr.getInstance().getCallLogs();
            if (dataList == null) {
                Logger.debug("queryData(), data list is null");
                return null;
            }

            Logger.debug("queryData(), dataList size = " + dataList.size());

            List<CallLogInfo> list = new ArrayList<CallLogListAdapter.CallLogInfo>();

            // Consecutive records of the same contact are merged into one entry
            for (HSCallLogRecord data : dataList) {
                // Consecutive records with the same contact id collapse into one row, so the order
                // of getCallLogs() decides the grouping. The contact ids are compared by value.
                if (list.size() == 0 || !TextUtils.equals(list.get(list.size() - 1).contact.getContactId(), data.contact.getContactId())) {
                    // A new row starts with count 1 and startTime and endTime both set to this
                    // record's start time.
                    CallLogInfo info = new CallLogInfo();
                    info.callCount = 1;
                    info.localAccountName = data.rawData.localAccountName;
                    info.remotePartyName = data.rawData.remotePartyName;
                    info.contact = data.contact;
                    info.label = data.label;
                    info.startTime = data.rawData.startTime;
                    info.endTime = data.rawData.startTime;
                    Logger.debug("queryData(), data.routeType = " + data.rawData.routeType);
                    info.routeType = data.rawData.routeType;
                    // Call type code: 2 when disconnectState equals 2, otherwise 1 for outgoing
                    // and 0 for other calls.
                    int calltype = 2 == data.rawData.disconnectState ? 2
                            : data.rawData.isOutgoing ? 1 : 0;
                    info.callType[0] = calltype;
                    list.add(info);
                } else {
                    CallLogInfo info = list.get(list.size() - 1);
                    // Only the first three records of a row store a type, in indices 0 to 2. A
                    // fourth record finds callCount at 3, stores nothing, and still raises the
                    // count to 4.
                    if (info.callCount < 3) {
                        int calltype = 2 == data.rawData.disconnectState ? 2
                                : data.rawData.isOutgoing ? 1 : 0;
                        info.callType[info.callCount] = calltype;
                    }
                    // startTime and label are overwritten by each merged record, while endTime
                    // keeps the first record's start time.
                    info.startTime = data.rawData.startTime;
                    info.label = data.label;
                    info.callCount++;
                }
            }

            Logger.debug("queryData(), list count = " + list.size());
            return list;
        }

        /**
         * Runs on the UI thread, so runOnUiThread executes the rebind at once. If the query
         * returned null, callLogInfoList becomes null and updateCallLogList returns without
         * changes.
         */
        protected void onPostExecute(List list) {

            if (activity.progressDlg != null && activity.progressDlg.isShowing()) {
                activity.progressDlg.dismiss();
            }
            callLogInfoList = list;
            activity.runOnUiThread(new Runnable() {

                public void run() {
                    activity.updateCallLogList();
                }
            });
        }

        /**
         * The dialog appears only when nothing is cached, so later refreshes update the list
         * without showing it.
         */
        protected void onPreExecute() {
            activity.runOnUiThread(new Runnable() {

                public void run() {
                    if (callLogInfoList == null) {
                        activity.showProgressDialog();
                    }
                }
            });
            super.onPreExecute();
        }
    }
}
