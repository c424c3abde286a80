package com.belrino.tiger.sip;

import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.prov.ProvMgr;

class LogoutTask implements Runnable {
	final SipRegister sipRegister;

	LogoutTask(SipRegister sipRegister) {
		this.sipRegister = sipRegister;
	}

	@Override
	public void run() {
		// With no account, nothing is unregistered and the status stays as it is. 106 equals
		// REASON_UNREGISTRATION_OK.
		if (ProvMgr.getInstance().getLionAccount() != null) {
			sipRegister.sipService.unRegister();
			sipRegister.notifyListener(OnlineStatus.OFFLINE, 106);
		}
	}
}
