/*
 * Hosts a ContactInfoFragment inside the contact info layout to show details for a call-log entry.
 * onCreate may hand off to the call screen first, and it reuses a fragment the FragmentManager has
 * restored instead of adding a second one. Back presses are offered to the fragment before the
 * activity returns to its parent screen.
 */
package com.belrino.moplusapp.calllog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.contact.ContactInfoFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;
import com.belrino.moplusapp.utils.UIUtils;

public class CalllogInfoActivity extends BaseFragmentActivity {
    /**
     * Assigned in onCreate and used by onKeyUp, so key handling depends on onCreate having run.
     */
    private ContactInfoFragment contactInfoFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.checkToLaunchCallActivity(this);
        setContentView(R.layout.contactinfo_layout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        this.contactInfoFragment = (ContactInfoFragment) fragmentManager.findFragmentById(R.id.contactinfo_fragment);
        // After recreation the FragmentManager already holds the fragment; adding only when it is
        // missing avoids a duplicate.
        if (this.contactInfoFragment == null) {
            this.contactInfoFragment = new ContactInfoFragment();
            fragmentManager.beginTransaction().add(R.id.contactinfo_fragment, this.contactInfoFragment, null).commit();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is handled only on a tracked, uncancelled key-up. If the
        // fragment returns true, default handling runs. Otherwise the activity returns to its
        // parent and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            if (this.contactInfoFragment.onKeyUp(keyCode, event)) {
                return super.onKeyUp(keyCode, event);
            }
            ActivityTreeManager.backSuperActivity(this);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    protected void onResume() {
        super.onResume();
    }
}
