/*
 * Runnable that clears the BulletinBoardProvider instance, looked up through the activity's
 * application context rather than the activity itself.
 */
package com.belrino.moplusapp.prov;

import com.belrino.moplusapp.ui.BulletinBoardProvider;

class BulletinClearRunnable implements Runnable{
	
	private final ProvBaseActivity activity;
	
	BulletinClearRunnable(final ProvBaseActivity activity){
		this.activity = activity;
	}

	@Override
	public void run() {
		BulletinBoardProvider.getInstance(activity.getApplicationContext()).clear();
	}
	
}
