/*
 * Takes the result of a CSCF address lookup for one pending login, stores it through that
 * LoginRunnable, and then either registers or schedules a retry.
 */
package com.belrino.tiger.sip;

import android.text.TextUtils;

import com.tormerio.sync.Logger;

class CscfAddressReadyListener implements CscfAddressFetcher.CscfAddressListener {
	final LoginRunnable loginRunnable;

	CscfAddressReadyListener(LoginRunnable loginRunnable) {
		this.loginRunnable = loginRunnable;
	}

	@Override
	public void onCscfAddressReady(String ip, int tcpPort) {
		Logger.debug("onCscfAddressReady(), ip = " + ip + ", tcpPort = " + tcpPort);
		loginRunnable.updateCscfAddress(ip, tcpPort);
		// This check runs after the update, which falls back to the saved address, so a retry is
		// scheduled only when neither the lookup nor the saved copy gave a usable address.
		if (TextUtils.isEmpty(loginRunnable.sipRegister.cscfAddress) || loginRunnable.sipRegister.cscfTcpPort < 0) {
			loginRunnable.sipRegister.doLogin(loginRunnable.sipRegister.getRetryLoginInterval(), true, false);
		} else {
			loginRunnable.register();
		}
	}
}
