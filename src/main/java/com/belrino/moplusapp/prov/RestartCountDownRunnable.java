/*
 * UI-thread reset after a failed code request: it re-enables back, hides progress, drops the
 * listener and replaces the countdown thread with a fresh 60-second one.
 */
package com.belrino.moplusapp.prov;

class RestartCountDownRunnable implements Runnable{
	final DownVerificationActivity activity;

	RestartCountDownRunnable(DownVerificationActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void run() {
        activity.enableBackKey();
        activity.dismissProgress();
        activity.provMgr.removeListener(activity);
        activity.countDownThread.stopCountDown();
        activity.countDownThread = new CountDownThread(activity,activity.handler, activity.tv_noCodeHint);
        activity.countDownThread.start();
    }
}
