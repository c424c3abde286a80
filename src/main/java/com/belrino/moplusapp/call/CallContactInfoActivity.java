/*
 * Shows the contact detail fragment during a call and closes itself once the call ends. onCreate
 * takes the active call from the engine's phone manager and finishes at once if there is none or
 * it is not alive. Otherwise it registers its handler on that call and keeps the call so onDestroy
 * can unregister the same handler. Key-up events reach the fragment first.
 */
package com.belrino.moplusapp.call;

import app.config.ResourceIds;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.contact.ContactInfoFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.ICallListener;

public class CallContactInfoActivity extends BaseFragmentActivity implements ICallListener {
	
	private ContactInfoFragment contactInfoFragment;
	
	private IPhoneMgr phoneMgr;
	
	private HSCall registeredCall;
	
	/**
	 * On message code 100 this finishes the activity if the call is missing or not alive. Inside
	 * this anonymous class, this is the handler that onCreate registered, so it can unregister
	 * itself.
	 */
	@SuppressLint("HandlerLeak")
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
	        // After the activity is recreated, the fragment manager restores the earlier fragment,
	        // so reusing it here stops a second copy being added to the container.
	        contactInfoFragment = (ContactInfoFragment) fragmentManager.findFragmentById(ResourceIds.ids.fragment_container);
	        if (contactInfoFragment == null) {
	        	contactInfoFragment = new ContactInfoFragment();
	        	fragmentManager.beginTransaction().add(ResourceIds.ids.fragment_container, contactInfoFragment, null).commit();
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
		
		// registeredCall stays null when onCreate finished early, so in that case there is nothing
		// to unregister.
		HSCall activeCall = registeredCall;
		if (activeCall != null) {
			activeCall.unregister(handler);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back
		if (!contactInfoFragment.onKeyUp(keyCode, event)) {
			// If the fragment does not consume the key, a completed, uncancelled back press goes
			// through ActivityTreeManager instead of the default back handling. Other keys fall
			// through to the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
				ActivityTreeManager.backSuperActivity(this);
				return true;
			}

			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	@Override
	public void onCallCreated(HSCall call) {}
	
}
