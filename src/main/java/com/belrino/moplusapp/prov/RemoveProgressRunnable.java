/*
 * Runnable that removes the activity's dialog id 100, the same id that ShowProgressRunnable shows.
 */
package com.belrino.moplusapp.prov;

class RemoveProgressRunnable implements Runnable{
	
	private final ProvBaseActivity activity;
	
	RemoveProgressRunnable(final ProvBaseActivity activity){
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(100);
	}
	
}
