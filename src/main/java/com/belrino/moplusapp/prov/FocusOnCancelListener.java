/*
 * Dialog cancel listener that gives focus back to the owning activity by calling its requestFocus
 * each time the dialog is cancelled.
 */
package com.belrino.moplusapp.prov;

import android.content.DialogInterface;

class FocusOnCancelListener implements android.content.DialogInterface.OnCancelListener{

	private final ProvBaseActivity activity;
	FocusOnCancelListener(final ProvBaseActivity activity){
		this.activity = activity;
	}
	
    @Override
    public void onCancel(DialogInterface dialog) {
        activity.requestFocus();
    }
	
}
