/*
 * Rewrites the hint on the UI thread with the countdown thread's current counter, as plain text
 * with no clickable action yet.
 */
package com.belrino.moplusapp.prov;

import com.belrino.moplusapp.R;

class UpdateCountRunnable implements Runnable{
	final CountDownThread thread;
	UpdateCountRunnable(CountDownThread thread) {
		this.thread = thread;
	}

	@Override
    public void run() {
        thread.textView.setText(String.format(thread.activity.getString(R.string.no_code),thread.counter) +" " + thread.activity.getString(R.string.no_code_action_tv) + thread.activity.getString(R.string.no_code_suffix));
    }
}
