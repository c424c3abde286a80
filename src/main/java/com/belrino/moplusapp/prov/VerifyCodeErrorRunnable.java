/*
 * Runnable that turns a VerifyCodeError into a dialog on the owning activity. FAILED and TOO_OFTEN
 * both show dialog 101, NETWORK_ERROR shows 102, and any other value shows nothing.
 */
package com.belrino.moplusapp.prov;

import com.belrino.tiger.api.IProvMgr.VerifyCodeError;

class VerifyCodeErrorRunnable implements Runnable{

	private final ProvBaseActivity activity;
	private final VerifyCodeError verifyCodeError;
	VerifyCodeErrorRunnable(final ProvBaseActivity activity, final VerifyCodeError verifyCodeError){
		this.activity = activity;
		this.verifyCodeError = verifyCodeError;
	}
	
	@Override
	public void run() {
        // A null verifyCodeError throws NullPointerException here, because switching on a null
        // enum reference does.
        switch (verifyCodeError) {
            case FAILED:
            case TOO_OFTEN:
            	activity.safeShowDialog(101);
                break;
            case NETWORK_ERROR:
            	activity.safeShowDialog(102);
                break;
            default:
                break;
        }
	}
	
}
