/*
 * Shows a searchable list of contacts loaded by number and hands the chosen one to
 * CallingRateActivity. onCreate wires the views, creates the adapter and starts an AsyncTask that
 * fetches the invitation list off the UI thread. Its result is kept in contactInfos and shown in
 * full. Typing in the search box filters contactInfos by display name into a temporary list, and
 * clearing the box restores the full list. Picking a row starts CallingRateActivity with the
 * contact's content under "number" and finishes this screen; the back button starts that activity
 * without the extra.
 */
package com.belrino.moplusapp.setting;

import app.config.ResourceIds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.ContactItem;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IContactMgr.SearchType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallingRateSelectActivity extends BaseActivity {

    InputMethodManager inputMethodManager;
    ImageView iv_search_bg;
    EditText et_search;
    View input_delete;
    NumberListAdapter listAdapter;
    /**
     * Holds the full, unfiltered result of the last load. It stays null until the task finishes,
     * and the text watcher does nothing while it is null.
     */
    List contactInfos;

    private ListView lv_inviteList;
    private ProgressDialog progressDlg;

    /**
     * The array passed here is not read by doInBackground, which always asks for BY_NUMBER.
     */
    private void loadContact() {
        InviteUpdateTask task = new InviteUpdateTask();
        task.execute(new SearchType[] { SearchType.BY_NUMBER });
    }

    /**
     * This overload takes no arguments and is called once from onCreate, before the adapter
     * exists. Clicks on the delete and back buttons are routed to onClick.
     */
    protected void findViewById() {
        iv_search_bg = (ImageView) findViewById(ResourceIds.ids.iv_search_bg);
        input_delete = findViewById(ResourceIds.ids.input_delete_btn);
        // The delete button stays hidden until the search box holds text.
        input_delete.setVisibility(View.INVISIBLE);
        input_delete.setOnClickListener(this);
        findViewById(ResourceIds.ids.btnBack).setOnClickListener(this);

        lv_inviteList = (ListView) findViewById(ResourceIds.ids.invite_list);
        lv_inviteList.setCacheColorHint(Color.rgb(255, 255, 255));
        lv_inviteList.setDividerHeight(0);
        lv_inviteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Intent intent = new Intent(CallingRateSelectActivity.this, CallingRateActivity.class);                
                // Each adapter item is cast to ContactItem, and its content becomes the "number"
                // extra.
                intent.putExtra("number", ((ContactItem)listAdapter.getItem(position)).getContent());
                startActivity(intent);
                // Finishing keeps this picker off the back stack.
                finish();
            }
        });

        lv_inviteList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change drops focus from the search box and hides the keyboard.
                // inputMethodManager is assigned in onCreate after findViewById returns, and
                // listeners only run later.
                if (et_search.hasFocus()) {
                    et_search.clearFocus();
                    et_search.setCursorVisible(false);
                    inputMethodManager.hideSoftInputFromWindow(
                            et_search.getWindowToken(), 0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            }
        });

        et_search = (EditText) findViewById(ResourceIds.ids.et_contact_search);

        et_search.clearFocus();

        et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The search background shows one drawable while focused and another while
                // unfocused.
                iv_search_bg.setBackgroundResource(hasFocus ? ResourceIds.drawables.invite_circle_search_bg_4abb83 : ResourceIds.drawables.invite_circle_search_bg_cbcbcb);
            }
        });


        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence string, int start,
                    int before, int count) {
                if (contactInfos != null) {
                    if (TextUtils.isEmpty(string)) {
                        listAdapter.setData(contactInfos);
                        listAdapter.notifyDataSetChanged();
                        input_delete.setVisibility(View.INVISIBLE);
                    } else {
                        // The filtered list is rebuilt from the full list on every change, so
                        // deleting characters widens the result again.
                        ArrayList<ContactItem> listTemp = new ArrayList<ContactItem>();
                        for (Object object : contactInfos) {
                            ContactItem contact = (ContactItem) object;
                            String name = contact.getContact().getDisplayName();
                            // Matching is a case-insensitive substring test with English-locale
                            // lowercasing, so results do not depend on the device locale. For
                            // example, "an" matches "Daniel" and "ANNA". A contact with a null
                            // display name never matches.
                            if (name != null && name.toLowerCase(Locale.ENGLISH).contains(string.toString().toLowerCase(Locale.ENGLISH))) {
                                listTemp.add(contact);
                            }
                        }

                        listAdapter.setData(listTemp);
                        listAdapter.notifyDataSetChanged();
                        input_delete.setVisibility(View.VISIBLE);
                    }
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
    public void onClick(View view) {
        if (view.getId() == ResourceIds.ids.input_delete_btn) {
            // Setting empty text fires the watcher, which also restores the full list.
            this.et_search.setText("");
            input_delete.setVisibility(View.INVISIBLE);
        }else if(view.getId() == ResourceIds.ids.btnBack) {
            // The back button opens CallingRateActivity afresh with no "number" extra instead of
            // popping the back stack.
            Intent intent = new Intent(this, CallingRateActivity.class);                
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layouts.activity_select_calling_number);
        findViewById();
        inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        listAdapter = new NumberListAdapter(this);
        lv_inviteList.setAdapter(listAdapter);
        loadContact();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The list is reloaded only when the new intent carries extras; setIntent makes getIntent
        // return this latest intent.
        if (intent.getExtras() != null) {
            setIntent(intent);
            loadContact();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any progress dialog still showing is dismissed when the activity leaves the screen.
        if (progressDlg != null && progressDlg.isShowing()) {
            progressDlg.dismiss();
        }
    }

    class InviteUpdateTask extends AsyncTask<SearchType, Void, List> {
        @Override
        protected List doInBackground(SearchType... params) {
            // Runs on a background thread; the params argument is not consulted.
            List result = HSEngineTiger.getInstance().getContactMgr() .getInvitationList(SearchType.BY_NUMBER);
            return result;
        }

        @Override
        protected void onPostExecute(final List result) {
            Logger.info("onPostExecute(), result list = " + result);
            // A query typed before loading finished is not reapplied; the full list shows until
            // the text changes again.
            contactInfos = result;

            // onPostExecute already runs on the UI thread, so runOnUiThread executes this runnable
            // at once.
            CallingRateSelectActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.setData(result);
                    listAdapter.notifyDataSetChanged();
                    inputMethodManager.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
                }
            });
        }
    }
}
