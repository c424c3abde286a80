/*
 * Runnable that writes -2 to key_poll_times in the private poll_pref preferences, the same write
 * SmsResultReceiver makes after an SMS is sent.
 */
package com.belrino.moplusapp.prov;

import android.content.Context;
import android.content.SharedPreferences;

class PollPrefResetRunnable implements Runnable{
	
	private final ProvBaseActivity activity;
	
	PollPrefResetRunnable(final ProvBaseActivity activity){
		this.activity = activity;
	}

	@Override
	public void run() {
		SharedPreferences poll_prefs = activity.getSharedPreferences("poll_pref", Context.MODE_PRIVATE);
		// commit() writes synchronously on the calling thread and returns only once the write
		// finishes.
		poll_prefs.edit().putInt("key_poll_times", -2).commit();
	}
	
}
