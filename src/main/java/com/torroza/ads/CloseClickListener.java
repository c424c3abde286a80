package com.torroza.ads;

import android.view.View;

import com.mobile.ads.core.Logger;

/**
 * An OnClickListener to use as the close button for an interstitial ad.
 */
class CloseClickListener implements View.OnClickListener {
	
	final AdListener listener;
	
	/**
	 * Holds the listener whose close() runs on every click; a null listener makes clicks throw.
	 */
	CloseClickListener(AdListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onClick(View view) {
    	Logger.debug("TorrozaActivity", "Close Image button clicked!");
    	listener.close();
    }
}
