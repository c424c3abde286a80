/*
 * Hosts a ContactInfoFragment in a fragment container and gives it the first chance at each key-up
 * event. onCreate adds the fragment only when the container does not already hold one. onKeyUp
 * falls back to back navigation through the activity tree, or to the default handling, only when
 * the fragment does not consume the key.
 */
package com.belrino.moplusapp.message;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.contact.ContactInfoFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;

public class ChatContactInfoActivity extends BaseFragmentActivity{

    private ContactInfoFragment contactInfoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        
        FragmentManager fm = getSupportFragmentManager();
        // The fragment manager restores the earlier fragment after a configuration change, so
        // looking it up first avoids stacking a second copy in the container.
        contactInfoFragment = (ContactInfoFragment) fm.findFragmentById(R.id.contact_info_fragment_container);
        if (contactInfoFragment == null) {
            contactInfoFragment = new ContactInfoFragment();
            
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.contact_info_fragment_container, contactInfoFragment, null).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consume = contactInfoFragment.onKeyUp(keyCode, event);
        if (!consume) {
            // A back press counts only when the key was tracked from its down event and not
            // canceled; ActivityTreeManager then handles it and super.onKeyUp is skipped.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
                ActivityTreeManager.backSuperActivity(this);
            } else {
                consume = super.onKeyUp(keyCode, event);
            }
        }
        return consume;
    }

}
