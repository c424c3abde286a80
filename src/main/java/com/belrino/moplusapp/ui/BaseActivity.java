/*
 * An abstract activity base that reports onStart, onResume, onPause and onStop to the
 * application's dispatch methods, each after the super call. On destroy it dismisses any dialogs
 * that subclasses tracked in alerts.
 */
package com.belrino.moplusapp.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.tormerio.app.activity.base.AppActivity;
import com.belrino.moplusapp.BelrinoApplication;

import java.util.ArrayList;

public abstract class BaseActivity extends AppActivity implements View.OnClickListener {

	/**
	 * Raw list: every non-null element must be an AlertDialog, or the cast in releaseAlerts throws
	 * ClassCastException.
	 */
	public ArrayList alerts = new ArrayList();
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseAlerts();
    }

    /**
     * Dismisses each tracked dialog and skips nulls, then empties the list so no dialog is
     * dismissed twice.
     */
    protected void releaseAlerts(){
    	for(Object obj : alerts){
    		if(obj != null){
    			AlertDialog ad = (AlertDialog) obj;
    			ad.dismiss();
    		}
    	}
    	
    	alerts.clear();
    }
	
	@Override
	protected void onPause() {
		super.onPause();

		BelrinoApplication.getAppInstance().dispatchActivityPaused(this);
	}

	@Override
	protected void onResume() {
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
	
}
