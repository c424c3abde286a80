/*
 * Timer task that acts on an AdInfo only while it still has a timer: it reports a timeout to the
 * callback, releases the action of a loaded ad source and drops that source, then clears the
 * timer.
 */
package com.torroza.ads;

import android.app.Activity;

import com.mobile.ads.core.AdAction;
import com.mobile.ads.core.AdCallback;

import java.util.TimerTask;

class AdInfoTimerTask extends TimerTask {
	
	final AdInfo adInfo;
	
	AdInfoTimerTask(AdInfo adInfo) {
		
		this.adInfo = adInfo;
	}

	@Override
	public void run() {
    	synchronized (adInfo){
			if (adInfo.timer != null){
				((AdCallback) adInfo.callback).onTimeout();
				if (adInfo.adSource != null && adInfo.adSource.loaded == true){
					AdAction adAction = adInfo.adSource.getAction((Activity) adInfo.context);
					if (adAction != null) adAction.release();
					adInfo.adSource = null;
				}
				// Clearing the timer inside the lock on adInfo means a repeated run of this task
				// finds null and does nothing.
				adInfo.timer = null;
			}
		}
	}
}
