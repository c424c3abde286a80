/*
 * Performs one login attempt on the work thread. If the network is up, it either fetches a fresh
 * CSCF address first or registers straight away. The fetch path hands control to
 * CscfAddressReadyListener, which calls updateCscfAddress and then register on this same object.
 * Address, port and update time live in SipRegister fields that later attempts also read, and the
 * last good address is kept in the app's private preferences as a fallback.
 */
package com.belrino.tiger.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.ILionSubAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.Utils;

import java.util.List;

import org.doubango.ngn.sip.NgnSipPrefrences;
import org.doubango.ngn.sip.NgnSipSession.ConnectionState;

class LoginRunnable implements Runnable {
	private static final String PREF_KEY_CSCF_SERVER_TCP_PORT = "pref_key_cscf_server_tcp_port";
	private static final String PREF_KEY_CSCF_SERVER_IP = "pref_key_cscf_server_ip";
	/**
	 * One hour in milliseconds; an address older than this is fetched again before login.
	 */
	private static final long DURATION_CSCF_REFRESH_INTERVAL = 60 * 60 * 1000L;
	private boolean forceUpdateCscf;
	private boolean forceLogin;
	final SipRegister sipRegister;

	public LoginRunnable(SipRegister sipRegister, boolean forceUpdateCscf, boolean forceLogin) {
		this.sipRegister = sipRegister;
		this.forceUpdateCscf = forceUpdateCscf;
		this.forceLogin = forceLogin;
	}

	/**
	 * True when the caller asked for a refresh, no address is known, or the last update is more
	 * than an hour old; for example, an update 61 minutes ago gives true.
	 */
	private boolean needUpdateCscf() {
		return forceUpdateCscf || TextUtils.isEmpty(sipRegister.cscfAddress)
				|| System.currentTimeMillis() - sipRegister.cscfUpdateTime > DURATION_CSCF_REFRESH_INTERVAL;
	}

	final void register() {
		HSLionAccount account = ProvMgr.getInstance().getLionAccount();
		if (account == null) {
			Logger.debug("doLogin(), lion account is null");
		} else {
			SubAccountType dialedType = account.hasSubAccount(SubAccountType.TEL) ? SubAccountType.TEL
					: SubAccountType.GOOGLE;
			List<ILionSubAccount> accounts = account.getSubAccounts(dialedType);
			// Uses the first sub-account of the chosen type, preferring TEL when one exists.
			ILionSubAccount sipAccount = accounts.get(0);
			final NgnSipPrefrences pref = sipRegister.sipService.getDefaultSipPreference();
			pref.setIMPI(sipAccount.getSipId());
			pref.setPassword(sipAccount.getSipPwd());
			pref.setIMPU(sipAccount.getSipName());
			pref.setRealm("sip.example");
			pref.setTransport("tcp");
			pref.setPcscfHost(sipRegister.cscfAddress);
			pref.setPcscfPort(sipRegister.cscfTcpPort);
			Logger.debug("doLogin(), impu = " + pref.getIMPU() + ", impi = " + pref.getIMPI() + ", password = "
					+ "******");
			final ConnectionState state = sipRegister.sipService.getRegistrationState();
			Logger.debug("doLogin(), registrationState = " + state);
			// A registration already in progress or done is left alone unless forceLogin is set,
			// in which case it is unregistered before registering again.
			if (state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED) {
				if (forceLogin) {
					sipRegister.sipService.unRegister();
				} else {
					return;
				}
			}
			sipRegister.notifyListener(OnlineStatus.CONNECTING, 103);
			sipRegister.sipService.register(pref);
		}
	}

	@Override
	public void run() {
		// Without a network nothing is scheduled here; NetworkBroadcastReceiver queues a new login
		// when the connection comes back.
		if (Utils.isNetworkConnected(sipRegister.sipPhone.getContext())) {
			if (needUpdateCscf()) {
				sipRegister.notifyListener(OnlineStatus.CONNECTING, 100);
				sipRegister.cscfAddressFetcher.startFetchAddress(new CscfAddressReadyListener(this));
			} else {
				register();
			}
		} else {
			Logger.error("loginRunnable, network unavailable");
		}
	}

	/**
	 * Records the update time even when the lookup returned nothing, so needUpdateCscf asks again
	 * within the hour only if forced or if the address is still empty.
	 */
	final void updateCscfAddress(String ip, int tcpPort) {
		sipRegister.cscfUpdateTime = System.currentTimeMillis();
		// An empty result falls back to the last saved address, or to an empty address and port -1
		// if none was ever saved.
		if (TextUtils.isEmpty(ip)) {
			SharedPreferences pref = sipRegister.sipPhone.getContext().getSharedPreferences(
					sipRegister.sipPhone.getContext().getPackageName(), Context.MODE_PRIVATE);
			ip = pref.getString(PREF_KEY_CSCF_SERVER_IP, "");
			tcpPort = pref.getInt(PREF_KEY_CSCF_SERVER_TCP_PORT, -1);
		} else {
			SharedPreferences pref = sipRegister.sipPhone.getContext().getSharedPreferences(
					sipRegister.sipPhone.getContext().getPackageName(), Context.MODE_PRIVATE);
			pref.edit().putString(PREF_KEY_CSCF_SERVER_IP, ip).putInt(PREF_KEY_CSCF_SERVER_TCP_PORT, tcpPort).commit();
		}
		sipRegister.cscfAddress = ip;
		sipRegister.cscfTcpPort = tcpPort;
	}
}
