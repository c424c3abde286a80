/*
 * Shows a ContactListFragment inside the same content layout the contact info page uses. On a
 * completed back press it lets the fragment react before ActivityTreeManager navigates away.
 */
package com.belrino.moplusapp.favorite;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.contact.ContactListFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;

public class FavContactListActivity extends BaseFragmentActivity {
	private ContactListFragment contactListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("belrino", "Favcontactlist oncreate  time:" + System.currentTimeMillis());
		setContentView(R.layout.activity_contactinfo_page);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The lookup runs on every create, not just on restore. When the manager already holds a
		// fragment in the container, that fragment is reused instead of adding another.
		contactListFragment = (ContactListFragment) fragmentManager.findFragmentById(R.id.main_content_lay);
		if (contactListFragment == null) {
			contactListFragment = new ContactListFragment();
			fragmentManager.beginTransaction().add(R.id.main_content_lay, contactListFragment, null).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// isTracking and !isCanceled together mean the back key went down in this window and was
		// released normally, not aborted.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
			contactListFragment.onBackButtonClick();
			ActivityTreeManager.backSuperActivity(this);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}
