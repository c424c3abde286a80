/*
 * A fragment-activity base that reports each lifecycle step to the application after calling
 * super, as the plain activity base does. It also dismisses tracked dialogs on destroy. On every
 * resume it first cancels all of this app's notifications.
 */
package com.belrino.moplusapp.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Bundle;

import com.tormerio.app.activity.base.AppFragmentActivity;
import com.belrino.moplusapp.BelrinoApplication;

import java.util.ArrayList;

public class BaseFragmentActivity extends AppFragmentActivity {
	/**
	 * Raw list: every non-null entry must be an AlertDialog, or the cast in releaseAlerts throws
	 * ClassCastException.
	 */
	public ArrayList alerts = new ArrayList();
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseAlerts();
    }
    
    protected void releaseAlerts(){
    	for(Object obj : alerts){
    		if(obj != null){
    			AlertDialog ad = (AlertDialog) obj;
    			ad.dismiss();
    		}
    	}
    	
    	alerts.clear();
    }
	
	/**
	 * cancelAll runs before super.onResume, so any subclass coming to the front clears every
	 * notification this app has posted.
	 */
	@Override
	protected void onResume() {
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
		super.onResume();	
		BelrinoApplication.getAppInstance().dispatchActivityResumed(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		BelrinoApplication.getAppInstance().dispatchActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		BelrinoApplication.getAppInstance().dispatchActivityStopped(this);
	}
	  
	@Override
	protected void onPause() {
		super.onPause();
		BelrinoApplication.getAppInstance().dispatchActivityPaused(this);
	}
}
