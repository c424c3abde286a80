/*
 * Hosts a ContactInfoFragment in the main content area and sends key-up events to it first. Only
 * when the fragment declines a completed back press does the activity hand navigation to
 * ActivityTreeManager.
 */
package com.belrino.moplusapp.favorite;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.contact.ContactInfoFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;

public class FavContactInfoActivity extends BaseFragmentActivity{
	private ContactInfoFragment contactInfoFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactinfo_page);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a restore the fragment manager has already re-attached the old fragment. It is
		// looked up here so a second copy is not added.
		if (savedInstanceState != null) {
			contactInfoFragment = (ContactInfoFragment) fragmentManager.findFragmentById(R.id.main_content_lay);
		}
		if (contactInfoFragment == null) {
			contactInfoFragment = new ContactInfoFragment();
			fragmentManager.beginTransaction().add(R.id.main_content_lay, contactInfoFragment, null).commit();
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
		// The fragment gets the key first. A true return means it consumed the key, and the
		// activity then just reports the event as handled.
		if(!contactInfoFragment.onKeyUp(keyCode, event))
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
		    	ActivityTreeManager.backSuperActivity(this);
		    	return true;
		    }
		    return super.onKeyUp(keyCode, event);
		}
		
		return true;
	}

}
