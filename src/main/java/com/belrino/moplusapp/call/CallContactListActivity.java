/*
 * Shows the contact list fragment during a call and finishes once that call is gone. onCreate
 * leaves at once without a live active call; otherwise it registers the handler on the call and
 * remembers the call for onDestroy. The back key always tells the fragment first and then closes
 * this activity.
 */
package com.belrino.moplusapp.call;

import app.config.ResourceIds;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.belrino.moplusapp.contact.ContactListFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IPhoneMgr;

@SuppressLint("HandlerLeak")
public class CallContactListActivity extends BaseFragmentActivity {
	
	private ContactListFragment contactListFragment;
	
	private IPhoneMgr phoneMgr;
	
	private HSCall registeredCall;
	
	/**
	 * For message code 100, a null or dead call unregisters this handler, which is the object
	 * onCreate registered, and then finishes the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 100:
				HSCall call = (HSCall) message.obj;
				if (call == null || !call.getCallState().isAlive()) {
					if (call != null) {
						call.unregister(this);
					}
					finish();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		phoneMgr = HSEngineTiger.getInstance().getPhoneMgr();
		HSCall activeCall = phoneMgr.getActiveCall();
		if (activeCall == null || !activeCall.getCallState().isAlive()) {
			finish();
		} else {
			activeCall.register(handler);
			registeredCall = activeCall;
			setContentView(ResourceIds.layouts.activity_fragment_container);
			FragmentManager fragmentManager = getSupportFragmentManager();
	        // A fragment restored after recreation is reused, so the container never gets a second
	        // one.
	        contactListFragment = (ContactListFragment) fragmentManager.findFragmentById(ResourceIds.ids.fragment_container);
	        if (contactListFragment == null) {
	        	contactListFragment = new ContactListFragment();
	        	fragmentManager.beginTransaction().add(ResourceIds.ids.fragment_container, contactListFragment, null).commit();
	        }
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// registeredCall is null if onCreate found no live call, which skips the unregister.
		HSCall activeCall = registeredCall;
		if (activeCall != null) {
			activeCall.unregister(handler);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
			// The fragment is told about the back press before finish(), so it can act while the
			// activity is still alive. Returning true stops the default handling from also
			// running.
			contactListFragment.onBackButtonClick();
			finish();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}
}
