/*
 * Runnable that hands an AdInfo to its listener's onUpdate when run, and does nothing if no
 * listener is set.
 */
package com.torroza.ads;

class AdInfoRunnable implements Runnable {
	
	final AdInfo adInfo;
	
	AdInfoRunnable(AdInfo adInfo) {
		
		this.adInfo = adInfo;
	}

	@Override
	public void run() {
		if (adInfo.listener != null) {
			adInfo.listener.onUpdate(adInfo);
		}
	}
}
