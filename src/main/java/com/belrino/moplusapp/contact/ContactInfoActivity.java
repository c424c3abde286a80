/*
 * Hosts a ContactInfoFragment in the fragment container and gives that fragment the first chance
 * at each key release. If the fragment does not consume the key, the activity handles it. A
 * tracked, uncancelled Back goes to ActivityTreeManager.backSuperActivity, and any other key gets
 * the default handling.
 */
package com.belrino.moplusapp.contact;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.ui.BaseFragmentActivity;
import com.belrino.moplusapp.utils.UIUtils;

public class ContactInfoActivity extends BaseFragmentActivity {

    private ContactInfoFragment contactInfoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.checkToLaunchCallActivity(this);
        setContentView(R.layout.activity_contact_list);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the FragmentManager has already restored the fragment, so it is
        // looked up first. A new one is added only when none exists, which keeps the field set and
        // avoids a second copy.
        contactInfoFragment = (ContactInfoFragment) fragmentManager
                .findFragmentById(R.id.fragment_container);
        if (contactInfoFragment == null) {
            contactInfoFragment = new ContactInfoFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, contactInfoFragment, null).commit();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean eventConsumed = false;
        if (!contactInfoFragment.onKeyUp(keyCode, event)) {
            // isTracking and !isCanceled limit this to a Back press whose down event was tracked
            // and not cancelled.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                    && !event.isCanceled()) {
                ActivityTreeManager.backSuperActivity(this);
                eventConsumed = true;
            } else {
                eventConsumed = super.onKeyUp(keyCode, event);
            }
        } else {
            eventConsumed = true;
        }
        return eventConsumed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
