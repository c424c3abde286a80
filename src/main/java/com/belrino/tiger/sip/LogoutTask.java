/*
 * Unregisters from the SIP service on the work thread and reports OFFLINE with reason 106;
 * observers hear of it only if the status actually changes.
 */
package com.belrino.tiger.sip;

import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;

class LogoutTask implements Runnable {
	final SipRegister sipRegister;

	LogoutTask(SipRegister sipRegister) {
		this.sipRegister = sipRegister;
	}

	@Override
	public void run() {
		// 106 equals REASON_UNREGISTRATION_OK.
		sipRegister.sipService.unRegister();
		sipRegister.notifyListener(OnlineStatus.OFFLINE, 106);
	}
}
