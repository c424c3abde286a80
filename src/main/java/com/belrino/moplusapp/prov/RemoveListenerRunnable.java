/*
 * Unregisters the activity as a provMgr listener; onVerifyCodeReady runs it on the UI thread.
 */
package com.belrino.moplusapp.prov;

class RemoveListenerRunnable implements Runnable{
	final DownVerificationActivity activity;
    RemoveListenerRunnable(DownVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
    public void run() {
        activity.provMgr.removeListener(activity);
    }
}
