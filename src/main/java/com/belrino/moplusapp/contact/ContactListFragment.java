/*
 * Shows the user's contacts in one list with three tabs (all, lion and gtalk), each backed by its
 * own adapter, and lets the user search, add a contact or open one. AllContactUpdateTask loads the
 * contacts on a background thread. On the UI thread it then rebuilds the static caches
 * allContactsCache and gtalkContactsCache and pushes copies of them into the adapters. A contact
 * update, a gmail contact change or a return from the system insert screen runs the task again.
 * The static tab index and caches outlive a single fragment, so a new instance shows the last tab
 * and list at once. The launching activity's name, held in from, decides whether the add controls
 * and header row appear and what a row click does.
 */
package com.belrino.moplusapp.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.contacts.api.ContactManager;
import com.tormerio.contacts.api.ContactUpdateListener;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.favorite.FavoritesActivity;
import com.belrino.moplusapp.call.CallActivity;
import com.belrino.moplusapp.call.CallContactInfoActivity;
import com.belrino.moplusapp.call.CallContactListActivity;
import com.belrino.moplusapp.invite.AddFriendActivity;
import com.belrino.moplusapp.message.SendMessageActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.MediaOptionHandler;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSGmailContactMgr;
import com.belrino.tiger.api.HSGmailContactMgr.IGmailContactChangeObserver;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IContactMgr.SearchType;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IProvMgr;
import com.belrino.tiger.api.IProvMgr.IGtalkAccountListener;
import com.belrino.tiger.contacts.GmailContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens for contact manager updates, gmail contact changes and gtalk account changes. Each of
 * the first two triggers a full reload of the list.
 */
public class ContactListFragment extends Fragment implements View.OnClickListener, ContactUpdateListener, IGmailContactChangeObserver,
                                                             IGtalkAccountListener {
    /**
     * Values accepted in the contact_list_init_tag intent extra; onCreateView maps each one to the
     * matching tab index.
     */
    public static final String TAB_ALL = "tab_all_contacts";
    public static final String TAB_LION = "tab_lion_contacts";
    public static final String TAB_GTALK = "tab_gtalk_contacts";
    /**
     * Request code for the system contact insert screen. onActivityResult reloads the contacts
     * whenever this code comes back, whatever the result code is.
     */
    private static final int LOCAL_CONTACT_EDIT = 11;
    /**
     * Tab indices stored in selectedContactType and switched on by setTabStyle, onClick, the
     * search watcher and the row click listener.
     */
    private static final int ALL_CONTACTS = 0;
    private static final int GTALK_CONTACTS = 1;
    private static final int LION_CONTACTS = 2;
    /**
     * Static, so the chosen tab carries over to the next fragment instance. onCreateView resets it
     * from gtalk to all when no account exists.
     */
    static int selectedContactType = ALL_CONTACTS;
    /**
     * Shared lists filled by AllContactUpdateTask. The adapters are always given clones of these
     * lists, never the lists themselves.
     */
    static ArrayList allContactsCache = null;
    static ArrayList gtalkContactsCache = null;
    /**
     * Single dialog slot shared by addContact, addGTalkContact and showDrawAlert. A showing dialog
     * is dismissed before the slot is overwritten, and onDestroy dismisses whatever is left.
     */
    private Dialog dialog = null;
    TextView tv_empty;
    InputMethodManager inputMethodManager;
    /**
     * Simple class name of the launching activity, read from the father_activity extra in
     * onCreate; null when that extra is absent.
     */
    String from = null;
    AllContactAdapter allContactAdapter;
    AllContactAdapter lionContactAdapter;
    GtalkContactAdapter gtalkContactAdapter;
    ProgressDialog progressDlg;
    IContactMgr contactMgr;
    IProvMgr provMgr;
    MediaOptionHandler optionHandler;
    View input_delete;
    EditText et_search;
    ListView lv_contact_list;
    TextView tab_mo_contact;
    TextView tab_gtalk_contact;
    /**
     * Orders gtalk contacts by status value, highest first. With o1 at 3 and o2 at 1, compare
     * returns 1 - 3 = -2, so o1 comes first. Both arguments are cast to GmailContact, and the
     * comparator is only applied to gtalkContactsCache.
     */
    Comparator statusComparator = new Comparator<IContactBase>() {
        @Override
        public int compare(IContactBase o1, IContactBase o2) {
            GmailContact lc = (GmailContact) o1;
            GmailContact rc = (GmailContact) o2;
            return rc.getStatus().value() - lc.getStatus().value();
        }
    };
    private TextView tab_all_contact;
    private View iv_back;
    private View contact_tab_bar;
    private ImageView iv_show_search;
    private View contact_search_bar;
    private ImageView iv_add_contact;

    /**
     * With a gtalk account, the user picks between a gtalk friend and a phone contact in a list
     * dialog. Without one, the system insert screen opens directly. Returning from that screen
     * reaches onActivityResult with LOCAL_CONTACT_EDIT, which reloads the list.
     */
    private void addContact() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        if (provMgr.getGTalkAccount() != null) {  // If GTalk account not null, show "Gmail friend", "Phone contact" Dialog
            String[] addMode = new String[]{getString(R.string.add_contact_addgtalkcontact), getString(R.string.add_contact_addphonecontact)};
            b.setItems(addMode, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The index follows the order of addMode: 0 is the gtalk entry and 1 is the
                    // phone contact entry.
                    switch (which) {
                        case 0:
                            AnalyticsTracker.logEvent("Contacts_AddGtalkContactButton_Clicked");
                            addGTalkContact();
                            dialog.dismiss();
                            break;
                        case 1:
                            AnalyticsTracker.logEvent("Contacts_AddPhoneContactButton_Clicked");
                            Intent intentadd = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(intentadd, LOCAL_CONTACT_EDIT);
                            dialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = b.create();
            dialog.show();
        } else {    // If GTalk account is null, only add a phone contact
            AnalyticsTracker.logEvent("Contacts_AddPhoneContactButton_Clicked");
            Intent intentadd = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intentadd, LOCAL_CONTACT_EDIT);
        }
    }

    /**
     * Validates the address, refuses the user's own account address, then checks on a worker
     * thread whether the invitee already exists. The add request itself is made on the UI thread.
     * eventParams is only used when logging the failure cases.
     */
    final void addFriend(final Map eventParams, final String invitee) {
        Logger.debug("invitee = " + invitee);
        if (!checkEmail(invitee)) {
            Map params = new HashMap();
            params.put("Reason", "InvaildAddress");
            AnalyticsTracker.logEvent("Alerts_AddGtalkFriend_Failed", params);
            Logger.debug("ihsflurry", "Alerts_AddGtalkFriend_Failed = " + eventParams.toString());
            CommonUtils.showToastMsg(R.string.contact_invalid);
        } else {
            // When no gtalk account is present at this point, the request ends without any
            // message.
            IGTalkAccount account = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
            if (account != null) {
                // The comparison ignores case, so an invitee that differs from the account address
                // only in letter case is still refused.
                if (account.getGmail().equalsIgnoreCase(invitee)) {
                    Map params = new HashMap();
                    params.put("Reason", "AddSelf");
                    AnalyticsTracker.logEvent("Alerts_AddGtalkFriend_Failed", params);
                    Logger.debug("ihsflurry", "Alerts_AddGtalkFriend_Failed = " + eventParams.toString());
                    Toast.makeText(getActivity().getApplicationContext(), R.string.accountsetting_accountusername_error,
                                   Toast.LENGTH_SHORT).show();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The lookup runs off the UI thread. A contact whose invite is still
                            // pending counts as not yet added, so the add request is sent again.
                            IContactBase contactBase = contactMgr.searchContact(invitee, SearchType.BY_GTALK);
                            if (contactBase != null && contactBase instanceof IGmailContact &&
                                !contactMgr.retrieveGmailContact((IGmailContact) contactBase).isInvitePending()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String existed = getActivity().getResources().getString(R.string.contact_existed, invitee);
                                        Toast.makeText(getActivity().getApplicationContext(), existed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The add call returns a success flag; a toast is shown
                                        // only on failure.
                                        boolean success = HSEngineTiger.getInstance().getContactMgr().addFriend(invitee);
                                        if (!success) {
                                            Toast.makeText(getActivity().getApplicationContext(), R.string.contact_failed, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Needs an online xmpp connection and shows the offline dialog when there is none. Otherwise
     * it asks for an address and passes the normalised result to addFriend.
     */
    final void addGTalkContact() {
        Logger.debug("contacts", "click now.......");
        // The connection state is checked at click time, not cached.
        if (!HSEngineTiger.getInstance().getPhoneMgr().getOnlineStatus(PhoneType.XMPP_PHONE).isConnected()) {
            dialog = UIUtils.createSelfOfflineDialog(getActivity(), R.string.logout_xmppcontacts_operation);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog.show();
        } else {
            final EditText inputServer = new EditText(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.add_contact_addgtalkcontact).setIcon(
                    android.R.drawable.arrow_down_float);
            // The input field is given a fixed height of 300 pixels.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
            inputServer.setHint(R.string.image_editor_input_view_hint_text);
            inputServer.setSingleLine(true);
            inputServer.setLayoutParams(params);
            builder.setView(inputServer);
            // Asks for the keyboard for the new input field while the dialog is still being built.
            inputMethodManager.showSoftInput(inputServer, InputMethodManager.SHOW_IMPLICIT);
            builder.setPositiveButton(R.string.contact_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The confirming action sits on the negative button, while the positive button only
            // dismisses the dialog.
            builder.setNegativeButton(R.string.main_buy_credits_alert_confirmation_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogPositive, int which) {
                    Map eventParams = new HashMap();
                    // Input is lowercased with an English locale and trimmed. A bare name gets the
                    // fixed mail domain appended, so 'Bob ' becomes 'bob' plus that domain and is
                    // logged with EmailType Gmail. An address that already has its own domain
                    // stays as typed and is logged as Other.
                    String s = inputServer.getText().toString().toLowerCase(Locale.ENGLISH).trim();
                    if (!TextUtils.isEmpty(s) && !s.contains("@")) {
                        s += "@gmail.com";
                    }
                    if (s.contains("@gmail.com")) {
                        eventParams.put("EmailType", "Gmail");
                    } else {
                        eventParams.put("EmailType", "Other");
                    }
                    // Empty input closes the dialog without logging an event or sending a request.
                    if (TextUtils.isEmpty(s)) {
                        return;
                    }
                    String invitee;
                    if (!s.contains("@")) {
                        invitee = s + "@gmail.com";
                    } else {
                        invitee = s;
                    }
                    addFriend(eventParams, invitee);

                }
            });
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Resets the previously selected tab to the plain style before storing the new index; if the
     * index were stored first, the old tab would keep its highlight. Calling this with the current
     * type still leaves that tab highlighted, because the highlight is applied second.
     */
    private void changeContactType(int newType) {
        setTabStyle(selectedContactType, Color.BLACK, R.drawable.tab_contact_frameslide);
        setTabStyle(newType, Color.rgb(122, 175, 65), R.drawable.tab_right_contact_frameslide3);
        selectedContactType = newType;
    }

    private boolean checkEmail(String str) {
        if (str == null) {
            return false;
        }
        String emailPattern =
                "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
        Pattern p = Pattern.compile(emailPattern);
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * Logs the on-screen back button. The hardware back key is logged separately by
     * onBackButtonClick, with From set to Hardware.
     */
    private void recordBackButtonClickedFlurry() {
        Map params = new HashMap();
        params.put("From", "UI");
        AnalyticsTracker.logEvent("Contacts_BackButton_Clicked", params);
    }

    /**
     * Maps the stored index and the given index to labels. Any value other than the all and gtalk
     * indices is labelled LionContacts. The current label is read from selectedContactType at call
     * time.
     */
    private void recordContactTypeChangeFlurry(int newContactType) {
        String curntType, chngdType;
        Map params = new HashMap();
        if (selectedContactType == ALL_CONTACTS) {
            curntType = "AllContacts";
        } else if (selectedContactType == GTALK_CONTACTS) {
            curntType = "GtalkContacts";
        } else {
            curntType = "LionContacts";
        }
        if (newContactType == ALL_CONTACTS) {
            chngdType = "AllContacts";
        } else if (newContactType == GTALK_CONTACTS) {
            chngdType = "GtalkContacts";
        } else {
            chngdType = "LionContacts";
        }
        params.put("CurrentContactType", curntType);
        params.put("ChosedContactType", chngdType);
        AnalyticsTracker.logEvent("Contacts_ContactType_Changed", params);
    }

    /**
     * A type value that matches none of the three tabs changes nothing.
     */
    private void setTabStyle(int type, int color, int tabResId) {
        if (type == ALL_CONTACTS) {
            tab_all_contact.setTextColor(color);
            tab_all_contact.setBackgroundResource(tabResId);
        } else if (type == LION_CONTACTS) {
            tab_mo_contact.setTextColor(color);
            tab_mo_contact.setBackgroundResource(tabResId);
        } else if (type == GTALK_CONTACTS) {
            tab_gtalk_contact.setTextColor(color);
            tab_gtalk_contact.setBackgroundResource(tabResId);
        }
    }

    /**
     * Asks whether to revoke a pending invite. Confirming deletes the contact through contactMgr
     * and shows a toast if the deletion fails.
     */
    final void showDrawAlert(final IGmailContact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.alertsgrow_revoke_invite).setPositiveButton(R.string.contact_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.main_buy_credits_alert_confirmation_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogPositive, int which) {
                boolean sucess = contactMgr.deleteContact(contact);
                if (!sucess) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.alertsgrow_drop_failed, Toast.LENGTH_SHORT).show();
                }
                dialogPositive.dismiss();
            }
        });
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Creates a fresh dialog only when none is showing, so repeated calls during one load give a
     * single spinner. The back key can cancel it but a touch outside cannot. It is not shown while
     * the activity is finishing, and AllContactUpdateTask dismisses it.
     */
    final void showProgressDialog() {
        if (progressDlg == null || !progressDlg.isShowing()) {
            progressDlg = new ProgressDialog(getActivity());
            progressDlg.setMessage(getString(R.string.progress_msg));
            progressDlg.setCanceledOnTouchOutside(false);
            progressDlg.setCancelable(true);
            if (!getActivity().isFinishing()) {
                progressDlg.show();
            }
        }

    }

    /**
     * Toggles between the tab bar and the search bar, hiding the keyboard when the search bar
     * closes. While searching, the tab bar is INVISIBLE rather than GONE, so it keeps its space in
     * the layout. Opening the search bar logs the current tab, with the lion tab reported as
     * PhoneContact.
     */
    private void showSearchBar() {
        if (contact_search_bar.getVisibility() == View.VISIBLE) {
            contact_tab_bar.setVisibility(View.VISIBLE);
            contact_search_bar.setVisibility(View.GONE);
            inputMethodManager.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
        } else {
            contact_search_bar.setVisibility(View.VISIBLE);
            contact_tab_bar.setVisibility(View.INVISIBLE);

            Map params = new HashMap();
            if (selectedContactType == ALL_CONTACTS) {
                params.put("ContactType", "AllContact");
            } else if (selectedContactType == GTALK_CONTACTS) {
                params.put("ContactType", "GtalkContact");
            } else {
                params.put("ContactType", "PhoneContact");
            }
            AnalyticsTracker.logEvent("Contacts_Search_Clicked", params);

            // The field is made focusable in touch mode before requestFocus; otherwise the focus
            // request can be refused while the device is in touch mode.
            et_search.setFocusableInTouchMode(true);
            et_search.requestFocus();
            et_search.setCursorVisible(true);
            inputMethodManager.showSoftInput(et_search, 0);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

    }

    /**
     * Inflates the layout, binds every view field and routes clicks to this fragment. It uses
     * inputMethodManager, so onCreate must have run first. When opened from the main activity it
     * shows the add button and adds a header row, which shifts every list position by one;
     * ContactInfoListener undoes that shift.
     */
    protected View initUI(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.contact_list_activity, container, false);
        iv_back = view.findViewById(R.id.back_button);
        iv_back.setOnClickListener(this);
        TextView tv_title = (TextView) view.findViewById(R.id.title);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.id_contacts);
        view.findViewById(R.id.fl_tv_see_id).setVisibility(View.GONE);

        iv_add_contact = (ImageView) view.findViewById(R.id.id_add_contact);
        iv_add_contact.setBackgroundResource(R.drawable.addcontact);
        iv_add_contact.setOnClickListener(this);

        iv_show_search = (ImageView) view.findViewById(R.id.id_contact_search);
        iv_show_search.setBackgroundResource(R.drawable.searchcontact);
        iv_show_search.setVisibility(View.VISIBLE);
        iv_show_search.setOnClickListener(this);

        if (from != null && from.equals(MainActivity.class.getSimpleName())) {
            iv_add_contact.setVisibility(View.VISIBLE);
        } else {
            iv_add_contact.setVisibility(View.GONE);
            // Without the add button, the search icon is pinned to the right edge, vertically
            // centred, with a 10 pixel right margin.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                       RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.setMargins(0, 0, 10, 0);
            iv_show_search.setLayoutParams(layoutParams);
        }

        contact_tab_bar = view.findViewById(R.id.contact_tab_bar);
        tab_all_contact = (TextView) view.findViewById(R.id.id_tab_all_contacts);
        tab_all_contact.setOnClickListener(this);
        tab_gtalk_contact = (TextView) view.findViewById(R.id.id_tab_gtalk_contacts);
        tab_gtalk_contact.setOnClickListener(this);
        tab_mo_contact = (TextView) view.findViewById(R.id.id_tab_mo_contacts);
        tab_mo_contact.setOnClickListener(this);

        contact_search_bar = view.findViewById(R.id.contact_search_bar);
        et_search = (EditText) view.findViewById(R.id.contact_search_input);
        inputMethodManager.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
        input_delete = view.findViewById(R.id.input_delete);
        input_delete.setVisibility(View.INVISIBLE);
        input_delete.setOnClickListener(this);

        lv_contact_list = (ListView) view.findViewById(R.id.Contactlist);
        tv_empty = (TextView) view.findViewById(R.id.contact_list_empty);
        // The header row is added before any adapter is set on the list; onCreateView sets the
        // adapter only after this method returns.
        if (from != null && MainActivity.class.getSimpleName().equals(from)) {
            View v = inflater.inflate(R.layout.add_contact_item, null);
            lv_contact_list.addHeaderView(v);
            v.findViewById(R.id.contact_add_friends_entry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent add_intent = new Intent(getActivity(), AddFriendActivity.class);
                    add_intent.putExtra("iHSAccountLevel", IGTalkAccount.UserLevel.UNKNOWN_LEVEL);
                    add_intent.putExtra("father_activity", ContactListFragment.class.getSimpleName());
                    startActivity(add_intent);
                    AnalyticsTracker.logEvent("Invite_ContactAddFriends_Clicked");
                }
            });
        }
        return view;
    }

    /**
     * Applies the view changes on the UI thread and does nothing once the fragment has no
     * activity. A null account hides the gtalk tab. If that tab was selected, the list first
     * switches back to all contacts so it does not stay on a hidden tab.
     */
    @Override
    public void onAccountUpdated(final IGTalkAccount account) {
        Logger.info("onAccountUpdated(), is detached = " + isDetached());
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (account == null) {
                        if (ContactListFragment.selectedContactType == GTALK_CONTACTS) {
                            changeContactType(ALL_CONTACTS);
                            lv_contact_list.setAdapter(allContactAdapter);
                        }
                        tab_gtalk_contact.setVisibility(View.GONE);
                    } else {
                        tab_gtalk_contact.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info("onActivityCreated()");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info("requestCode=" + requestCode + "--resultCode=" + resultCode + "--Data=" + data);
        if (requestCode == LOCAL_CONTACT_EDIT) {
            new AllContactUpdateTask(this).execute();
        }
    }

    /**
     * Registration here is paired with removal in onDetach, so contact and gmail updates arrive
     * only while the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContactManager.addContactUpdateListener(this);
        HSGmailContactMgr.addObserver(this);
        Logger.info("onAttach()");
    }

    /**
     * Only logs the hardware back press; it performs no navigation.
     */
    public void onBackButtonClick() {
        Map params = new HashMap();
        params.put("From", "Hardware");
        AnalyticsTracker.logEvent("Contacts_BackButton_Clicked", params);
    }

    /**
     * Dispatches clicks by view id. Each tab branch restyles the tabs, swaps the list adapter and
     * then logs the change.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_button) {   // Click Back button
            // Navigation happens before the back event is logged.
            ActivityTreeManager.backSuperActivity(getActivity());
            recordBackButtonClickedFlurry();
        } else if (id == R.id.input_delete) {   // Click clear search input button
            // Clearing the text also fires the search watcher, which clears the filter of the
            // current tab's adapter.
            et_search.setText("");
            input_delete.setVisibility(View.INVISIBLE);
        } else if (id == R.id.id_add_contact) { // Click add contact button
            addContact();
        } else if (id == R.id.id_contact_search) { // Click search button
            showSearchBar();
        } else if (id == R.id.contact_add_friends_entry) {
            Intent add_intent = new Intent(getActivity(), AddFriendActivity.class);
            add_intent.putExtra("iHSAccountLevel", 0);
            add_intent.putExtra("father_activity", ContactListFragment.class.getSimpleName());
            startActivity(add_intent);
        } else if (id == R.id.id_tab_all_contacts) { // Click all contacts tab
            changeContactType(ALL_CONTACTS);
            lv_contact_list.setAdapter(allContactAdapter);
            recordContactTypeChangeFlurry(ALL_CONTACTS);
        } else if (id == R.id.id_tab_gtalk_contacts) {// Click gmail contacts tab
            changeContactType(GTALK_CONTACTS);
            lv_contact_list.setAdapter(gtalkContactAdapter);
            recordContactTypeChangeFlurry(GTALK_CONTACTS);
        } else if (id == R.id.id_tab_mo_contacts) { // Click Mo+ contacts tab
            changeContactType(LION_CONTACTS);
            lv_contact_list.setAdapter(lionContactAdapter);
            recordContactTypeChangeFlurry(LION_CONTACTS);
        }
    }

    /**
     * Every update reloads the whole contact list; the set of changed contacts is not used.
     */
    @Override
    public void onContactUpdated(Set updatedContacts) {
        new AllContactUpdateTask(this).execute();
    }

    /**
     * Runs before onCreateView, so the managers, the input manager and all three adapters exist
     * when the views are built. The adapters start without data; cached or loaded contacts are set
     * later. The account listener added here is removed in onDestroy.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is read from the activity's intent, so every fragment hosted by the same
        // activity sees the same value.
        from = getActivity().getIntent().getStringExtra("father_activity");
        contactMgr = HSEngineTiger.getInstance().getContactMgr();
        provMgr = HSEngineTiger.getInstance().getProvMgr();
        provMgr.addGtalkAccountListener(this);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        optionHandler = new MediaOptionHandler(getActivity(), "Contacts");
        // The lion adapter is built with the boolean argument true and the all adapter with false;
        // both are later fed the same contact list.
        allContactAdapter = new AllContactAdapter(getActivity(), null, false);
        lionContactAdapter = new AllContactAdapter(getActivity(), null, true);
        gtalkContactAdapter = new GtalkContactAdapter(getActivity(), null);
    }

    /**
     * Builds the views, decides which tabs are visible, picks the selected tab and its adapter,
     * shows cached contacts at once and then starts a reload.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = initUI(inflater, container);
        setListener();
        // If does not have GTalk account, have to hide gmail tab
        if (provMgr.getGTalkAccount() == null) {
            tab_gtalk_contact.setVisibility(View.GONE);
            // 1 is GTALK_CONTACTS, so a remembered gtalk selection falls back to all contacts when
            // no account exists.
            if (1 ==  selectedContactType) {
                selectedContactType = ALL_CONTACTS;
            }
        } else {
            tab_gtalk_contact.setVisibility(View.VISIBLE);
        }
        // Under one specific application package the lion tab is hidden, and the lion adapter then
        // receives no data below.
        if (getActivity().getPackageName().equals("com.belrino.gvphone")) {
            tab_mo_contact.setVisibility(View.GONE);
        }

        // An explicit contact_list_init_tag extra overrides the remembered tab; an unrecognised
        // value keeps it.
        if (getActivity().getIntent().hasExtra("contact_list_init_tag")) {
            String tab = getActivity().getIntent().getStringExtra("contact_list_init_tag");
            if (tab.equals(TAB_ALL)) {
                selectedContactType = ALL_CONTACTS;
            } else if (tab.equals(TAB_LION)) {
                selectedContactType = LION_CONTACTS;
            } else if (tab.equals(TAB_GTALK)) {
                selectedContactType = GTALK_CONTACTS;
            }
        }
        // Resets and then highlights the same index, so only the chosen tab ends up highlighted.
        changeContactType(selectedContactType);

        switch (selectedContactType) {
            case ALL_CONTACTS:
                lv_contact_list.setAdapter(allContactAdapter);
                break;
            case GTALK_CONTACTS:
                lv_contact_list.setAdapter(gtalkContactAdapter);
                break;
            case LION_CONTACTS:
                lv_contact_list.setAdapter(lionContactAdapter);
                break;
        }
        // Cached lists from an earlier instance are shown straight away; the all and lion adapters
        // share one clone.
        if (allContactsCache != null) {
            ArrayList allContacts = (ArrayList) allContactsCache.clone();
            allContactAdapter.setData(allContacts);
            if (tab_mo_contact.getVisibility() == View.VISIBLE) {
                lionContactAdapter.setData(allContacts);
            }
        }
        if (gtalkContactsCache != null) {
            gtalkContactAdapter.setData((ArrayList) gtalkContactsCache.clone());
        }

        // A reload runs even when cached data is shown. onPreExecute shows the progress dialog
        // only when the cache is null or empty.
        new AllContactUpdateTask(this).execute();

        return rootView;
    }

    /**
     * Closes any open dialogs so none stays attached to a destroyed window, then removes the
     * account listener added in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("onDestroy()");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (progressDlg != null && progressDlg.isShowing()) {
            progressDlg.dismiss();
        }
        provMgr.removeGtalkAccountListener(this);
    }

    @Override
    public void onDetach() {
        // Unregisters before the superclass call, mirroring the registration in onAttach.
        ContactManager.removeContactUpdateListener(this);
        HSGmailContactMgr.removeObserver(this);
        super.onDetach();
    }

    @Override
    public void onGmailContactsUpdated(List gmailContacts) {
        new AllContactUpdateTask(this).execute();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Every resume resets the screen to the tab bar with an empty search field. Setting empty text
     * triggers the watcher, which clears the current tab's filter.
     */
    @Override
    public void onResume() {
        if (from != null && MainActivity.class.getSimpleName().equals(from)) {
            iv_add_contact.setVisibility(View.VISIBLE);
        } else {
            iv_add_contact.setVisibility(View.INVISIBLE);
        }
        lv_contact_list.setVisibility(View.VISIBLE);
        contact_tab_bar.setVisibility(View.VISIBLE);
        contact_search_bar.setVisibility(View.GONE);
        et_search.setText("");
        super.onResume();
    }

    /**
     * Forwards the stop to optionHandler after the fragment's own stop has run.
     */
    @Override
    public void onStop() {
        super.onStop();
        optionHandler.onStop();
    }

    /**
     * Wires row clicks, live search, keyboard hiding and image-loading control to the list. It
     * must run after initUI, because it uses the bound views.
     */
    protected void setListener() {
        lv_contact_list.setOnItemClickListener(new ContactInfoListener(this));
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty query hides the clear button. A non-empty query sets the empty-list
                // text, so a search with no match shows it.
                if (TextUtils.isEmpty(s)) {
                    input_delete.setVisibility(View.INVISIBLE);
                } else {
                    tv_empty.setText("No Results.");
                    input_delete.setVisibility(View.VISIBLE);
                }
                // Only the adapter of the selected tab receives the query.
                switch (selectedContactType) {
                    case ALL_CONTACTS:
                        allContactAdapter.setSearchText(s.toString());
                        break;
                    case LION_CONTACTS:
                        lionContactAdapter.setSearchText(s.toString());
                        break;
                    case GTALK_CONTACTS:
                        gtalkContactAdapter.setSearchText(s.toString());
                        break;
                }
            }
        });
        lv_contact_list.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the list, so scrolling and row clicks still
                // work after the keyboard is hidden.
                inputMethodManager.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
                return false;
            }
        });
        lv_contact_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                inputMethodManager.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
                // Image loading pauses during a fling and resumes when scrolling stops; a touch
                // scroll leaves it unchanged.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        contactMgr.resumeLoadImage();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        contactMgr.pauseLoadImage();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * Loads every contact on a background thread. On the UI thread it rebuilds the shared caches
     * and feeds copies of them to the adapters.
     */
    class AllContactUpdateTask extends AsyncTask<Void, Void, ArrayList> {
        final ContactListFragment fragment;

        AllContactUpdateTask(ContactListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected ArrayList doInBackground(Void... params) {
            Logger.info("doInBackground()");
            ArrayList allContacts = (ArrayList) fragment.contactMgr.getAllContacts();
            Logger.info("doInBackground() end");
            return allContacts;
        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            // The static caches are created lazily and cleared rather than replaced, so the same
            // list objects stay in use across fragment instances.
            if (allContactsCache == null) {
                allContactsCache = new ArrayList();
            }
            allContactsCache.clear();
            // When the list is opened to pick a favorite, contacts already marked favorite are
            // left out. The gtalk cache below is built from this filtered list as well.
            if (fragment.from != null && FavoritesActivity.class.getSimpleName().equals(fragment.from)) {
                for (IContactBase contactBase : (ArrayList<IContactBase>) arrayList) {
                    if (!contactBase.isFavorite()) {
                        allContactsCache.add(contactBase);
                    }
                }
            } else {
                allContactsCache.addAll(arrayList);
            }

            if (gtalkContactsCache == null) {
                gtalkContactsCache = new ArrayList();
            }
            gtalkContactsCache.clear();
            // Without an account the gtalk cache stays empty. With one, every gmail contact is
            // copied and sorted by status, highest value first.
            if (fragment.provMgr.getGTalkAccount() != null) {
                for (IContactBase c : (ArrayList<IContactBase>) allContactsCache) {
                    if (c instanceof IGmailContact) {
                        gtalkContactsCache.add(c);
                    }
                }
                Collections.sort(gtalkContactsCache, statusComparator);
            }
            // The spinner is closed even when the views below are not updated.
            if (fragment.progressDlg != null && fragment.progressDlg.isShowing()) {
                fragment.progressDlg.dismiss();
            }
            Logger.info("onPostExecute()");

            // The adapters are only updated while the activity is alive and the list already has
            // an adapter, which onCreateView sets. Otherwise the fresh data waits in the caches
            // until the next onCreateView.
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing() && fragment.lv_contact_list != null &&
                fragment.lv_contact_list.getAdapter() != null) {
                // The all and lion adapters share one clone, and the gtalk adapter gets its own.
                ArrayList allContacts = (ArrayList) allContactsCache.clone();
                fragment.allContactAdapter.setData(allContacts);
                if (fragment.tab_mo_contact.getVisibility() == View.VISIBLE) {
                    fragment.lionContactAdapter.setData(allContacts);
                }
                fragment.gtalkContactAdapter.setData((ArrayList) gtalkContactsCache.clone());
            }
        }

        @Override
        protected void onPreExecute() {
            // The spinner appears only when nothing is cached to show, as on the first load in a
            // process.
            if (allContactsCache == null || allContactsCache.isEmpty()) {
                fragment.showProgressDialog();
            }
            super.onPreExecute();
        }
    }

    /**
     * Resolves a clicked row to a contact of the selected tab and acts according to the launching
     * activity: mark it as favorite, compose a message, open call contact info or open contact
     * info.
     */
    class ContactInfoListener implements AdapterView.OnItemClickListener {
        final ContactListFragment fragment;

        ContactInfoListener(ContactListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int i, long l) {
            IContactBase contactBase;

            // The list has a header row when opened from the main screen
            if (fragment.from != null && MainActivity.class.getSimpleName().equals(fragment.from)) {
                // With the header row, list position 1 is adapter item 0. A click on the header
                // itself, position 0, becomes -1 and is ignored.
                i--;
                if (i < 0) {
                    return;
                }
            }
            Map params = new HashMap();
            if (selectedContactType == ALL_CONTACTS) {
                params.put("ContactType", "AllContact");
                contactBase = (IContactBase) allContactAdapter.getItem(i);
            } else if (selectedContactType == GTALK_CONTACTS) {
                params.put("ContactType", "GtalkContact");
                contactBase = (IContactBase) gtalkContactAdapter.getItem(i);
                if (contactBase instanceof GmailContact) {
                    GmailContact contact = (GmailContact) contactBase;
                    // A row with a pending invite offers to revoke it instead of opening; this
                    // path returns before the click is logged.
                    if (contact.isInvitePending()) {
                        fragment.showDrawAlert(contact);
                        return;
                    }
                }
            } else {
                params.put("ContactType", "Mo+Contact");
                contactBase = (IContactBase) lionContactAdapter.getItem(i);
            }
            Logger.debug("contact name = " + contactBase.getDisplayName() + "id = " + contactBase.getContactId());

            // Hides the keyboard when the search field has focus, so the next screen does not open
            // with it.
            if (fragment.et_search.hasFocus()) {
                fragment.et_search.setCursorVisible(false);
                fragment.inputMethodManager.hideSoftInputFromWindow(fragment.et_search.getWindowToken(), 0);
            }

            if (fragment.from != null && fragment.from.equals(FavoritesActivity.class.getSimpleName())) {
                params.put("from", "AddFavorite");
                // The activity is finished before the contact is marked favorite; both happen in
                // this same call.
                fragment.getActivity().finish();
                contactBase.markFavorite(true);
            } else if (fragment.from != null && fragment.from.equals(SendMessageActivity.class.getSimpleName())) {
                params.put("from", "NewMessage");
                fragment.optionHandler.startActivityToSendMessage(contactBase);
            } else if (fragment.from != null && fragment.from.equals(CallActivity.class.getSimpleName())) {
                params.put("from", "Other");
                Intent intent = new Intent(fragment.getActivity(), CallContactInfoActivity.class);
                intent.putExtra("contact", contactBase);
                // The call flow passes CallContactListActivity as the parent name, while the
                // default flow passes ContactListActivity.
                intent.putExtra("father_activity", CallContactListActivity.class.getSimpleName());
                fragment.startActivity(intent);
            } else {
                if (fragment.from != null && fragment.from.equals(MainActivity.class.getSimpleName())) {
                    params.put("from", "Contacts");
                } else {
                    params.put("from", "Other");
                }
                Intent intent = new Intent(fragment.getActivity(), ContactInfoActivity.class);
                intent.putExtra("contact", contactBase);
                intent.putExtra("father_activity", ContactListActivity.class.getSimpleName());
                fragment.startActivity(intent);
            }
            // Logged for every click that gets this far; header clicks and pending-invite rows
            // return earlier and are not logged.
            AnalyticsTracker.logEvent("Contacts_Cell_Clicked", params);
        }
    }
}
