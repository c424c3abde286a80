/*
 * Two Runnables react to an account update result from the provisioning manager, and each first
 * unregisters its activity as a provMgr listener. The outer class serves the verification screen.
 * It always clears the stored poll count. On a create or bind success it goes to the
 * congratulation screen, or sets a flag when the app is in the background. Any other result makes
 * the screen usable again. The nested Base maps a result to a dialog or a follow-up action for any
 * provisioning screen.
 */
package com.belrino.moplusapp.prov;

import android.content.Context;
import android.text.TextUtils;

import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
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
        // The "key_poll_times" entry in "poll_pref" is removed on every result, whether it is a
        // success or a failure, so the count starts again the next time.
        activity.getSharedPreferences("poll_pref", Context.MODE_PRIVATE).edit().remove("key_poll_times").apply();
        switch (result) {
        case BIND_SUCCESS:
        case CREATE_SUCCESS:
            // When the app is not in the foreground, the screen change is deferred by setting
            // shouldGo2Congrat instead of navigating.
            if (CommonUtils.isAppForeground(activity.getApplicationContext())) {
                activity.go2congrat();
            } else {
            	activity.shouldGo2Congrat = true;
            }
            break;
        // Every non-success result hides progress and re-enables the back key and the continue
        // button, so the screen accepts input again.
        default:
            activity.dismissProgress();
            activity.enableBackKey();
            activity.bt_continue.setClickable(true);
            break;
        }
    }

	/**
	 * Turns an account update result into a dialog or follow-up action; create, bind, logout and
	 * unbind forms of one failure share a dialog.
	 * ProvBaseActivity.onAccountUpdated posts it for every provisioning screen (it stood in
	 * AccountUpdateRunnable.2 under the same name).
	 */
	static class Base implements Runnable{

		private final AccountUpdateResult updateResult;
		private final ProvBaseActivity activity;

		Base(final ProvBaseActivity activity, final AccountUpdateResult updateResult){
			this.activity = activity;
			this.updateResult = updateResult;
		}

		@Override
		public void run() {
			activity.provMgr.removeListener(activity);
	        // Each group of cases shares one dialog id. Results not listed, for example any
	        // unknown value, reach default and do nothing.
	        switch (updateResult) {
	            case CREATE_WRONG_NUMBER:
	            case BIND_WRONG_NUMBER:
	            	activity.safeShowDialog(116);
	            	break;

	            case CREATE_NETWORK_ERROR:
	            case LOGOUT_NETWORK_ERROR:
	            case BIND_NETWORK_ERROR:
	            case UNBIND_NETWORK_ERROR:
	            	activity.safeShowDialog(102);
	                break;

	            case CREATE_FAILED:
	            case LOGOUT_FAILED:
	            case UNBIND_FAIL:
	            case BIND_FAILED:
	            	activity.safeShowDialog(101);
	                break;

	            case CREATE_VERIFICATION_ERROR:
	            case BIND_VERIFICATION_ERROR:
	            	activity.safeShowDialog(112);

	                break;

	            case CREATE_VERIFICATION_TIMEOUT:
	            case CREATE_VERIFY_CODE_NOT_RECEIVED:
	            case BIND_VERIFY_CODE_NOT_RECEIVED:
	            case BIND_VERIFICATION_TIMEOUT:
	            	activity.safeShowDialog(113);

	                break;
	            case BIND_GOOGLE_ACCOUNT_HAS_MONEY:
	            	activity.safeShowDialog(110);
	                break;
	            case SESSION_INVALID:
	                activity.relaunch();
	                break;
	            case CREATE_SUCCESS:
	            case BIND_SUCCESS:
	                activity.contactMgr.startSync();
	                // A display name is filled in only when both accounts exist, the Lion account
	                // has a GOOGLE sub-account and its display name is empty.
	                if (activity.provMgr.getLionAccount() != null && activity.provMgr.getGTalkAccount() != null) {
	                    if (activity.provMgr.getLionAccount().hasSubAccount(SubAccountType.GOOGLE) && TextUtils.isEmpty(activity.provMgr.getLionAccount().getDisplayName())) {
	                        String name = activity.provMgr.getGTalkAccount().getFormattedName();
	                        if (!TextUtils.isEmpty(name)) {
	                            // The name is split on single spaces and the first part is kept;
	                            // for example, "Ana Maria Lopez" gives "Ana".
	                            String[] s = name.split(" ");
	                            String firstName = s[0];
	                            activity.provMgr.getLionAccount().setDisplayName(firstName);

	                        }
	                        // For a bind, bulletin board data is cleared only when the checks
	                        // above pass. A create never clears it here.
	                        if (AccountUpdateResult.BIND_SUCCESS == updateResult) {
								activity.clearBulletinBoardData();
	                        }
	                    }
	                }
	                break;
	            // Unbind and logout successes both clear the bulletin board data and do nothing
	            // else.
	            case UNBIND_SUCCESS:
	            	activity.clearBulletinBoardData();
	            	break;
	            case LOGOUT_SUCCESS:
	            	activity.clearBulletinBoardData();
	            	break;
	            default:
	            	break;
	        }
		}

	}
}
