/*
 * Shows a checkable list of contacts to invite for the search type carried in the intent extra
 * "invite_type", and sends the invitations for the ones the user ticks. loadContact logs a view
 * event and starts InviteUpdateTask, whose onPostExecute stores the fetched list in the static
 * contactInfoCache and rebuilds selectionList, a parallel list of Boolean flags where index i
 * describes contact i. The adapter is given both lists; typing in the search box hands it a
 * filtered copy, and taps are written back to selectionList by locating the item in the full
 * cache. The invite button splits the selected contacts into e-mail and number messages, then
 * sends them through the engine on a worker thread or hands them to the device's e-mail or SMS
 * app.
 */
package com.belrino.moplusapp.invite;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.ContactItem;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IContactMgr.HSInviteMessage;
import com.belrino.tiger.api.IContactMgr.SearchType;
import com.belrino.tiger.api.IGTalkAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Activity which displays invite list
 */
public class InviteActivity extends BaseActivity {

    /**
     * Static, so it survives this activity being destroyed and lets a new instance show the last
     * loaded list at once; entries are ContactItem objects and must stay in the same order and
     * size as selectionList.
     */
    static List contactInfoCache;
    TextView bt_select_all;
   TextView tv_selected_num;
    private View bt_notify_now;
    View input_delete;
    EditText et_search;
    ImageView iv_search_bg;
    ListView lv_inviteList;
    InviteListAdapter listAdapter;
    InputMethodManager inputMethodManager;
    /**
     * One Boolean per entry of contactInfoCache at the same index; onCreate creates it and
     * InviteUpdateTask rebuilds it after each load.
     */
    List selectionList;
    /**
     * Shared between the loading dialog and the sending dialog; onStop dismisses whichever is
     * showing.
     */
    ProgressDialog progressDlg;

    // 打点
    private void flurryAnalysis() {
        // Builds analytics tags for the current selection; the count is put in a bucket, e.g. 7
        // selected gives "6-10", 51 gives "50+", and 0 adds no "Number" tag at all.
        Map<String, String> flurryMap = new HashMap<String, String>();
        int count = getSelectionCount();
        if (count == 1) {
            flurryMap.put("Number", "1");
        } else if (count > 1 && count <= 5) {
            flurryMap.put("Number", "2-5");
        } else if (count >= 6 && count <= 10) {
            flurryMap.put("Number", "6-10");
        } else if (count > 10 && count <= 20) {
            flurryMap.put("Number", "11-20");
        } else if (count > 20 && count <= 50) {
            flurryMap.put("Number", "21-50");
        } else if (count > 50) {
            flurryMap.put("Number", "50+");
        }
        // With an empty list isAllSelected is true, so an empty selection is tagged "SelectAll" =
        // "Yes".
        if (isAllSelected()) {
            flurryMap.put("SelectAll", "Yes");
        } else {
            flurryMap.put("SelectAll", "No");
        }
        // The intent must carry an "invite_type" extra; switching on a null enum value throws
        // NullPointerException.
        SearchType inviteType = (SearchType) getIntent().getSerializableExtra("invite_type");
        switch (inviteType) {
            case BY_GTALK:
                AnalyticsTracker.logEvent("Invite_InviteGtalkFriends_Invite_Clicked", flurryMap);
                break;
            case BY_EMAIL_GTALK:
                AnalyticsTracker.logEvent("Invite_InviteEmail_Invite_Clicked", flurryMap);
                break;
            case BY_NUMBER:
                // isSurportFreeSms returns a constant false, so this branch always logs the plain
                // SMS event.
                if (isSurportFreeSms()) {
                    AnalyticsTracker.logEvent("Invite_InviteFreeSMS_Invite_Clicked", flurryMap);
                } else {
                    AnalyticsTracker.logEvent("Invite_InviteSMS_Invite_Clicked", flurryMap);
                }
                break;
        }
    }

    /**
     * Counts flags that are Boolean.TRUE by reference; a null flag counts as unselected.
     */
    final int getSelectionCount() {
        int count = 0;
        if (selectionList != null) {
            for (Object obj : selectionList) {
                if (Boolean.TRUE == (Boolean) obj) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Compares list size with the ticked count, so an empty list counts as all selected (0 == 0);
     * selectionList must not be null, which onCreate guarantees.
     */
    final boolean isAllSelected() {
        return selectionList.size() == getSelectionCount();
    }

    /**
     * Constant false, so every caller takes its non-free-SMS path.
     */
    final boolean isSurportFreeSms() {
        return false;
    }

    /***
     * load contact info, then refresh local cache
     */
    private void loadContact() {
        // Same "invite_type" precondition as flurryAnalysis; onNewIntent replaces the intent
        // before calling this again, so the new type is read.
        SearchType type = (SearchType) getIntent().getSerializableExtra("invite_type");
        Logger.debug("onCreate(), invite type = " + type);
        switch (type) {
            case BY_GTALK:
                //打点
                AnalyticsTracker.logEvent("Invite_InviteGtalkFriends_Viewed");
                break;
            case BY_EMAIL_GTALK:
                AnalyticsTracker.logEvent("Invite_InviteEmail_Viewed");
                break;
            case BY_NUMBER:
                IGTalkAccount account = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
                // The free-SMS view event is chosen from the account's user level here,
                // independently of isSurportFreeSms; a missing account counts as not supported.
                boolean isSupportFreeSms =
                        account != null && account.getUserLevel() == IGTalkAccount.UserLevel.GTALK_AND_GVOICE_CALL_MSG;
                if (isSupportFreeSms) {
                    AnalyticsTracker.logEvent("Invite_InviteFreeSMS_Viewed");
                } else {
                    AnalyticsTracker.logEvent("Invite_InviteSMS_Viewed");
                }
                break;
        }

        // Starts a fresh task on every call; the type is passed as the single parameter that
        // doInBackground reads as params[0].
        new InviteUpdateTask().execute(type);
    }

    private void onInviteButtonClicked() {
        Logger.debug("onInviteButtonClicked()");
        // no selected contacts
        if (getSelectionCount() == 0) {
            Logger.debug("onInviteButtonClicked(), no item is selected, do nothing");
            return;
        }
        // May be null; number messages then get no message text and are still queued.
        IGTalkAccount account = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
        // e-mail and gtalk invitation
        final ArrayList<HSInviteMessage> emailInviteList = new ArrayList<HSInviteMessage>();
        final  ArrayList<HSInviteMessage> numberInviteList = new ArrayList<HSInviteMessage>();

        // Walks the full cache, not the filtered view, and reads selectionList at the same index,
        // so both lists must have equal size.
        for (int i = 0; i < contactInfoCache.size(); i++) {

            Boolean selected = (Boolean) selectionList.get(i);
            // Unboxes the flag; the lists built in this file hold only non-null Booleans.
            if (selected) {
                ContactItem contact = (ContactItem) contactInfoCache.get(i);
                HSInviteMessage message = new HSInviteMessage();
                message.invitee = contact.getContent();
                message.type = IContactMgr.HSInviteMessage.InviteType.INVITE;
                if (contact.getContent().contains("@")){
                    message.inviteeName = contact.getContact().getDisplayName();
                    emailInviteList.add(message);
                } else{
                    if(account != null){
                        // Picks one text from a configured set; the placeholders "$InviteeName"
                        // and "$InviterName" are matched as a regex, which is why the dollar sign
                        // is escaped in the pattern.
                        String voiceMessage = UIUtils.pickConfigStringRandomly("Application", "Invitation", "ViaGoogleVoice",
                                "InvitationContents");
                        // A null invitee name becomes "", and the inviter falls back to the Gmail
                        // address when no formatted name exists.
                        String name = contact.getContact().getDisplayName() ==null? "": contact.getContact().getDisplayName();
                        String account_name = account.getFormattedName() != null ? account.getFormattedName() : account.getGmail();
                        // names are inserted literally, so '$' and '\' in them are escaped
                        message.message = voiceMessage
                                .replaceAll("\\$InviteeName", Matcher.quoteReplacement(name))
                                .replaceAll("\\$InviterName", Matcher.quoteReplacement(account_name));
                    }
                    numberInviteList.add(message);
                }
            }
        }

        if (!emailInviteList.isEmpty()) {
            // Over the configured limit the whole invite stops, number invitations included; e.g.
            // with a limit of 20, selecting 21 e-mail contacts shows a toast and sends nothing.
            if (emailInviteList.size() > ConfigReader.getInt("Application", "Invitation", "ViaServerEmail", "InvitationLimit")) {
                Toast.makeText(this, R.string.invite_over_limit, 0).show();
                return;
            }
            // Same buckets as flurryAnalysis, but counted over e-mail messages only.
            final Map<String, String> flurryMap = new HashMap<String, String>();
            int count = emailInviteList.size();
            if (count == 1){
                flurryMap.put("Number", "1");
            }else if (count > 1 && count <= 5){
                flurryMap.put("Number", "2-5");
            }else if (count >= 6 && count <= 10){
                flurryMap.put("Number", "6-10");
            } else if (count > 10 && count <= 20){
                flurryMap.put("Number", "11-20");
            } else if (count > 20 && count <= 50) {
                flurryMap.put("Number", "21-50");
            } else if (count > 50){
                flurryMap.put("Number", "50+");
            }
            final IContactMgr.SearchType inviteType = (SearchType) getIntent().getSerializableExtra("invite_type");
            HSLionAccount lion = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
            // With a Google sub-account the engine sends the e-mails itself; otherwise the device
            // mail app is opened.
            if (lion != null && lion.hasSubAccount(HSLionAccount.SubAccountType.GOOGLE)) {
                // The dialog may already exist from showProgressDialog with the loading text, so
                // the message is set again below in either case.
                if (progressDlg == null) {
                    progressDlg = new ProgressDialog(this);
                    progressDlg.setMessage(getString(R.string.invite_sending_invitation_info));
                }
                progressDlg.setMessage(getString(R.string.invite_sending_invitation_info));
                // Not cancelable, so the user cannot leave the screen while the send is running.
                progressDlg.setCancelable(false);
                progressDlg.show();
                // Sending happens off the UI thread; the toast, dismissal and finish are posted
                // back with runOnUiThread because views may only be touched from the UI thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        final boolean success = HSEngineTiger.getInstance().getContactMgr().sendEmailInvitation(emailInviteList);
                        // The map is logged before "From" is added, so "Invite_Email_Sent" carries
                        // only the count while "Invite_Sent" also carries the source.
                        AnalyticsTracker.logEvent("Invite_Email_Sent", flurryMap);
                        if (inviteType == SearchType.BY_GTALK){
                            flurryMap.put("From", "Gtalk");
                        } else {
                            flurryMap.put("From", "viaEmail");
                        }
                        AnalyticsTracker.logEvent("Invite_Sent", flurryMap);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(
                                        getApplicationContext(),
                                        success ? R.string.invite_send_invitation_success
                                                : R.string.invite_send_invitation_fail, 0)
                                        .show();
                                if (progressDlg != null && progressDlg.isShowing()) {
                                    progressDlg.dismiss();
                                }
                                // Finishes once the send result is known; control in
                                // onInviteButtonClicked has already moved on to the number
                                // invitations by then.
                                InviteActivity.this.finish();
                            }

                        });
                    }
                }).start();
            } else {
                // Every entry already contains "@" from the split above, so this keeps all of them
                // as recipients.
                List<String> dests = new ArrayList<String>();
                for (HSInviteMessage message : emailInviteList) {
                    if (message.invitee.contains("@")) {
                        dests.add(message.invitee);
                    }
                }
                // Subject and body come from config, so the names filled into each message are not
                // used on this path.
                String body = ConfigReader.getString("Application", "Invitation", "ViaDeviceEmail", "Body");
                String subject = ConfigReader.getString("Application", "Invitation", "ViaDeviceEmail", "Subject");
                UIUtils.sendEmail(this, dests.toArray(new String[0]), subject, body, null, null);
                AnalyticsTracker.logEvent("Invite_SysEmail_Sent", flurryMap);
                flurryMap.put("From", "viaSysEmail");
                AnalyticsTracker.logEvent("Invite_Sent", flurryMap);
                // Returning here means number invitations selected together with e-mails are not
                // sent when the device mail app is used.
                return;
            }
        }

        // Reached when there were no e-mail invitations or after the Google send thread was
        // started.
        if (!numberInviteList.isEmpty()) {
            final Map<String, String> flurryMap = new HashMap<String, String>();
            int count = numberInviteList.size();
            if (count == 1){
                flurryMap.put("Number", "1");
            }else if (count > 1 && count <= 5){
                flurryMap.put("Number", "2-5");
            }else if (count >= 6 && count <= 10){
                flurryMap.put("Number", "6-10");
            } else if (count > 10 && count <= 20){
                flurryMap.put("Number", "11-20");
            } else if (count > 20 && count <= 50) {
                flurryMap.put("Number", "21-50");
            } else if (count > 50){
                flurryMap.put("Number", "50+");
            }
            if (isSurportFreeSms()) {
                // send free sms invitations in background
                Logger.debug("onInviteButtonClicked(), support free sms");
                // Hands all number messages to the engine on a worker thread and closes the screen
                // when the call returns.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        HSEngineTiger.getInstance().getContactMgr().sendGVoiceInvitation(numberInviteList);
                        finish();
                    }
                }).start();
                AnalyticsTracker.logEvent("Invite_FreeSMS_Sent", flurryMap);
                flurryMap.put("From", "viaFreeSMS");
                AnalyticsTracker.logEvent("Invite_Sent", flurryMap);
            } else {
                // start system sms activity
                Logger.debug("onInviteButtonClicked(), not support free sms");
                Logger.debug("start system sms activity");
                // Joins numbers with a trailing separator, e.g. two contacts give "111;222;".
                String toSend = "";
                for (HSInviteMessage contactItem : numberInviteList) {
                    toSend += contactItem.invitee;
                    toSend += ";";
                }
                // The SMS text is a fixed config string; the per-contact message built above is
                // not used here.
                UIUtils.sendSMS(this, toSend,
                        ConfigReader.getString("Application", "Invitation", "ViaSMS", "InvitationContentViaSMS"));
                AnalyticsTracker.logEvent("Invite_SMS_Sent", flurryMap);
                flurryMap.put("From", "viaSMS");
                AnalyticsTracker.logEvent("Invite_Sent", flurryMap);
                // Closes the screen right after launching the SMS app, without waiting for the
                // user to send.
                finish();
            }
        }
    }

    /**
     * display progress bar
     */
    final void showProgressDialog() {
        // display progress bar
        progressDlg = new ProgressDialog(this);
        progressDlg.setMessage(getString(R.string.invite_loading));
        progressDlg.setCanceledOnTouchOutside(false);
        // Back cancels the dialog while a touch outside does not; the key listener below consumes
        // the search key by returning true.
        progressDlg.setCancelable(true);
        progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener()  {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }

        });
        // Showing a dialog for a finishing activity can fail, so it is shown only while the
        // activity is live.
        if (!isFinishing()) {
            progressDlg.show();
        }
    }

    /**
     * Loads the invite list off the UI thread and installs it, with fresh selection flags, on the
     * UI thread in onPostExecute.
     */
    class InviteUpdateTask extends AsyncTask<SearchType, Void, List> {

        private SearchType searchType;

        @Override
        protected List doInBackground(SearchType... params) {
            // Ensures the static cache is non-null; onPostExecute replaces it with the fetched
            // result anyway.
            if (contactInfoCache == null) {
                contactInfoCache = new ArrayList();
            }
            // Kept for onPostExecute, which uses it to choose the default selection.
            this.searchType = params[0];
            // get result by SearchType
            List result = HSEngineTiger.getInstance().getContactMgr().getInvitationList(params[0]);
            // Keeps only numbers whose region code is in either configured list; e.g. a number
            // resolving to "US" stays if "US" is in one list, and a number with no region is
            // dropped. With isSurportFreeSms constant false this filter does not run.
            if (SearchType.BY_NUMBER == searchType && isSurportFreeSms()) {
                List cache = new ArrayList();
                List<String> freeTextSupportCountries = ConfigReader.getList(
                        "Application", "GoogleSupportCountry", "FreeText", "Country");
                List<String> freeCallSupportCountries = ConfigReader.getList(
                        "Application", "GoogleSupportCountry", "FreeCall", "CanReceiveSMSCountry");
                for (Object obj : result) {
                    ContactItem item = (ContactItem) obj;
                    String countryCode = PhoneNumberFormatter.getRegionCode(item.getContent());
                    if (!TextUtils.isEmpty(countryCode) && (freeTextSupportCountries.contains(countryCode)
                            || freeCallSupportCountries.contains(countryCode))){
                        cache.add(item);
                    }
                }
                result = cache;
            }

            return result;
        }

        @Override
        protected void onPostExecute(List result) {
            Logger.debug("onPostExecute(), result list = " + result);

            // Replaces the shared cache and rebuilds the flags to the same length so indexes match
            // again.
            contactInfoCache = result;
            selectionList.clear();
            for (int i = 0; i < result.size(); i++) {
                // GTalk contacts start all selected; every other type starts unselected.
                selectionList.add(Boolean.valueOf(searchType == IContactMgr.SearchType.BY_GTALK));
            }
            listAdapter.setData(contactInfoCache, selectionList);
            listAdapter.notifyDataSetChanged();
            inputMethodManager.hideSoftInputFromWindow(
                    et_search.getWindowToken(), 0);
            // The plural string is used only above one, so zero and one both use the singular
            // form.
            tv_selected_num.setText(getString((getSelectionCount() > 1) ? R.string.invite_selected_contacts
                    : R.string.invite_selected_contact, getSelectionCount()));
            bt_select_all.setText(isAllSelected() ? R.string.invite_deselect_all_friends
                    : R.string.invite_select_all_friends);

            if (progressDlg != null && progressDlg.isShowing()) {
                progressDlg.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With a list already shown from the cache, the reload runs without a dialog.
            if (contactInfoCache == null || contactInfoCache.isEmpty()) {
                showProgressDialog();
            }
        }
    }

    /**
     * Looks up the views, registers this activity's onClick for the buttons and installs list,
     * scroll, focus and text listeners; it runs before listAdapter and inputMethodManager are set,
     * which the listeners only use later on user input.
     */
    protected void findViewById() {
        bt_select_all = (TextView) findViewById(R.id.bt_select_all_friends);
        bt_select_all.setOnClickListener(this);
        bt_select_all.requestFocus();
        iv_search_bg = (ImageView) findViewById(R.id.iv_search_friends_bg);
        tv_selected_num = (TextView) findViewById(R.id.tv_selected_friends);
        input_delete = findViewById(R.id.input_delete);
        input_delete.setVisibility(View.INVISIBLE);
        input_delete.setOnClickListener(this);
        bt_notify_now = findViewById(R.id.bt_notify_now);
        bt_notify_now.setOnClickListener(this);
        findViewById(R.id.bt_back).setOnClickListener(this);
        lv_inviteList = (ListView) findViewById(R.id.lv_friend_list);
        lv_inviteList.setCacheColorHint(Color.rgb(0xff, 0xff, 0xff));
        lv_inviteList.setDividerHeight(0);
        lv_inviteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Positions refer to the adapter's current data, which may be a filtered subset,
                // so the item is found in the full cache with indexOf; for two equal items the
                // first one's flag is updated.
                listAdapter.toggleSelectedContacts(position);
                lv_inviteList.invalidateViews();
                int index = contactInfoCache.indexOf(listAdapter.getItem(position));
                selectionList.set(index, listAdapter.isSelected(position));
                tv_selected_num.setText(getString((getSelectionCount() > 1) ? R.string.invite_selected_contacts
                        : R.string.invite_selected_contact, getSelectionCount()));
                bt_select_all.setText(isAllSelected() ? R.string.invite_deselect_all_friends
                        : R.string.invite_select_all_friends);
                et_search.clearFocus();
                et_search.setCursorVisible(false);
                inputMethodManager.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
            }

        });
        // Any scroll change drops focus from the search box and hides the keyboard.
        lv_inviteList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (et_search.hasFocus()) {
                    et_search.clearFocus();
                    et_search.setCursorVisible(false);
                    inputMethodManager.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }

        });
        et_search = (EditText) findViewById(R.id.et_search_friends);
        et_search.clearFocus();
        et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                iv_search_bg.setBackgroundResource(hasFocus ? R.drawable.selected_search_bg
                        : R.drawable.search_bg);
            }
        });
        // Filters case-insensitively by substring of the display name, e.g. "jo" keeps "John" and
        // "Marjorie"; contacts with no name never match.
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (contactInfoCache == null) {
                    return;
                }
                if (TextUtils.isEmpty(s)) {
                    listAdapter.setData(contactInfoCache, selectionList);
                    listAdapter.notifyDataSetChanged();
                    bt_select_all.setVisibility(View.VISIBLE);
                    input_delete.setVisibility(View.INVISIBLE);
                } else {
                    // The filtered flags are a copy; tapping an item writes its new state back to
                    // selectionList in onItemClick.
                    List targetList = new ArrayList();
                    List selections = new ArrayList();
                    for (Object obj : contactInfoCache) {
                        ContactItem item = (ContactItem) obj;
                        String contactName = item.getContact().getDisplayName();
                        if (contactName != null && contactName.toLowerCase(Locale.ENGLISH)
                                .contains(s.toString().toLowerCase(Locale.ENGLISH))) {
                            targetList.add(item);
                            int index = contactInfoCache.indexOf(item);
                            selections.add(selectionList.get(index));
                        }
                    }
                    // Select-all is hidden while a filter is active, so it only ever acts on the
                    // full list.
                    listAdapter.setData(targetList, selections);
                    listAdapter.notifyDataSetChanged();
                    input_delete.setVisibility(View.VISIBLE);
                    bt_select_all.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.bt_notify_now) {
            // Analytics are logged before the send, including when nothing is selected and the
            // send does nothing.
            flurryAnalysis();
            onInviteButtonClicked();
        } else if (id == R.id.input_delete) {
            // Clearing the text fires onTextChanged with an empty string, which restores the full
            // list.
            et_search.setText("");
            input_delete.setVisibility(View.INVISIBLE);
        }else if (id == R.id.bt_select_all_friends) {
            // Acts as a toggle: with everything ticked it clears all, otherwise it ticks all,
            // updating the adapter and selectionList together.
            if (isAllSelected()) {
                listAdapter.deSelectAll();
                for (int i = 0; i < selectionList.size(); i++) {
                    selectionList.set(i, Boolean.valueOf(false));
                }
                // After clearing, the count is 0, so the singular string is used.
                tv_selected_num.setText(getString(R.string.invite_selected_contact,
                        getSelectionCount()));
                bt_select_all.setText(R.string.invite_select_all_friends);
            } else {
                listAdapter.selectAll();
                for (int i = 0; i < selectionList.size(); i++) {
                    selectionList.set(i, Boolean.valueOf(true));
                }
                tv_selected_num.setText(getString((getSelectionCount() > 1) ? R.string.invite_selected_contacts
                        : R.string.invite_selected_contact, getSelectionCount()));
                bt_select_all.setText(R.string.invite_deselect_all_friends);
            }
            lv_inviteList.invalidateViews();
        } else if (id == R.id.bt_back) {
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any load, because onPostExecute clears and refills it.
        selectionList = new ArrayList();
        setContentView(R.layout.activity_invite);
        findViewById();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        listAdapter = new InviteListAdapter(this);
        lv_inviteList.setAdapter(listAdapter);
        // Shows the list cached by an earlier instance at once, all unselected, while loadContact
        // fetches a fresh copy.
        if (contactInfoCache != null && !contactInfoCache.isEmpty()) {
            for (int i = 0; i< contactInfoCache.size(); i++) {
                selectionList.add(false);
            }
            listAdapter.setData(contactInfoCache, selectionList);
        }
        loadContact();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // this will be called when we receive the new intent
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle intentExtras = intent.getExtras();
        // Only an intent with extras replaces the current one and triggers a reload; setIntent
        // makes getIntent return it.
        if (intentExtras != null) {
            setIntent(intent);
            loadContact();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed on stop so a loading or sending dialog does not stay attached to a window that
        // is no longer visible.
        if (progressDlg != null && progressDlg.isShowing()) {
            progressDlg.dismiss();
        }
    }
}
