package com.belrino.moplusapp.prov;

import android.content.Context;

import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.tiger.api.IProvMgr.AccountUpdateResult;

class AccountUpdateRunnable implements Runnable{
	final DownVerificationActivity activity;
	final AccountUpdateResult result;

	AccountUpdateRunnable(DownVerificationActivity activity, AccountUpdateResult result) {
		this.activity = activity;
		this.result = result;
	}
    @Override
    public void run() {
        activity.provMgr.removeListener(activity);
        activity.getSharedPreferences("poll_pref", Context.MODE_PRIVATE).edit().remove("key_poll_times");
        switch (result) {
        case BIND_SUCCESS:
        case CREATE_SUCCESS:
            if (CommonUtils.isAppForeground(activity.getApplicationContext())) {
                activity.go2congrat();
            } else {
            	activity.shouldGo2Congrat = true;
            }
            break;
        default:
            activity.dismissProgress();
            activity.enableBackKey();
            activity.bt_continue.setClickable(true);
            break;
        }
    }
}
