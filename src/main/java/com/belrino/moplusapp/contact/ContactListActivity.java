/*
 * Hosts a ContactListFragment and handles the hardware Back key itself. onCreate adds the fragment
 * only on a fresh start. onKeyUp sends a completed Back release to
 * ActivityTreeManager.backSuperActivity and logs it as an analytics event; any other key gets the
 * default handling.
 */
package com.belrino.moplusapp.contact;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.ui.BaseFragmentActivity;
import com.belrino.moplusapp.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class ContactListActivity extends BaseFragmentActivity {

    public static final String PARAM_INIT_TAG = "contact_list_init_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("onCreate()");
        UIUtils.checkToLaunchCallActivity(this);
        // Logs the creation time in milliseconds under the "belrino" tag.
        Logger.info("belrino", "Favcontactlist oncreate  time:" + System.currentTimeMillis());
        setContentView(R.layout.activity_contact_list);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the FragmentManager restores the earlier fragment itself, so adding one
        // here as well would put two lists in the container.
        if (savedInstanceState == null) {
            ContactListFragment fragment = new ContactListFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, null).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroy()");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean eventConsumed = false;
        // Only a Back release whose down event was tracked and not cancelled counts as a completed
        // press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled()) {
            ActivityTreeManager.backSuperActivity(this);

            //Button Clicked Event Report
            Map paramMap = new HashMap<String, String>();
            paramMap.put("From", "Hardware");
            AnalyticsTracker.logEvent("Contacts_BackButton_Clicked", paramMap);
            eventConsumed = true;
        } else {
            eventConsumed = super.onKeyUp(keyCode, event);
        }
        return eventConsumed;
    }

}
