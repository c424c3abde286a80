/*
 * Runnable that shows dialog id 100 with a bundle holding messageId under progress_message;
 * RemoveProgressRunnable removes that same dialog id.
 */
package com.belrino.moplusapp.prov;

import android.os.Bundle;

class ShowProgressRunnable implements Runnable{
	
	private final ProvBaseActivity activity;
	private final int messageId;
	
	ShowProgressRunnable(final ProvBaseActivity activity, final int messageId){
		this.activity = activity;
		this.messageId = messageId;
	}

	@Override
	public void run() {
        Bundle b = new Bundle();
        b.putInt("progress_message", messageId);
        activity.safeShowDialog(100, b, true);
	}
	
}
