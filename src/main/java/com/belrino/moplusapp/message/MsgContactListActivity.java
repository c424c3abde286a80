/*
 * Hosts a ContactListFragment in the main content container and routes the back key through that
 * fragment before returning to the parent activity.
 */
package com.belrino.moplusapp.message;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.contact.ContactListFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;

/**
 * Contact picker of SendMessageActivity: hosts a ContactListFragment, which sends a message to the
 * picked contact because the intent names SendMessageActivity as "father_activity".
 */
public class MsgContactListActivity extends BaseFragmentActivity {
	private ContactListFragment contactListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("belrino", "MsgContactList oncreate  time:" + System.currentTimeMillis());
		setContentView(R.layout.activity_contactinfo_page);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a configuration change the fragment manager restores the earlier fragment, so it
		// is looked up first to avoid adding a second copy.
		contactListFragment = (ContactListFragment) fragmentManager.findFragmentById(R.id.main_content_lay);
		if (contactListFragment == null) {
			contactListFragment = new ContactListFragment();
			fragmentManager.beginTransaction().add(R.id.main_content_lay, contactListFragment, null).commit();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Acts only on a completed back press, one whose down event was tracked and not cancelled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
			// The fragment is told first, then ActivityTreeManager navigates back; returning true
			// keeps the default back handling from also running.
			contactListFragment.onBackButtonClick();
			ActivityTreeManager.backSuperActivity(this);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}
