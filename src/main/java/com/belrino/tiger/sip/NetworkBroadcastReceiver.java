/*
 * Watches connectivity broadcasts and turns changes into SipRegister login or logout calls. It
 * remembers the last seen network type and connection state, seeded from the active network at
 * construction, and compares each broadcast against them. The time of the last connect or
 * disconnect feeds isNetworkChangedRecently, which SipRegister uses to decide whether a stack
 * start failure should refresh the CSCF address.
 */
package com.belrino.tiger.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tormerio.sync.Logger;

import org.doubango.ngn.sip.NgnSipSession.ConnectionState;

class NetworkBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Thirty seconds in milliseconds, compared against currentTimeMillis differences.
	 */
	private static final long DURATION_UPDATE_CSCF_AFTER_REACH_ABILITY_CHANGED_SEC = 30 * 1000;
	private ConnectivityManager connectivityMgr;
	final SipRegister sipRegister;
	private long lastNetworkChangeTime;
	private boolean isNetworkConnected;
	/**
	 * -1 means no network is known.
	 */
	private int networkType = -1;

	public NetworkBroadcastReceiver(SipRegister sipRegister, Context context) {
		this.sipRegister = sipRegister;
		this.connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			networkType = networkInfo.getType();
			isNetworkConnected = networkInfo.isConnected();
		}
	}

	/**
	 * True within 30 seconds of the last recorded connect or disconnect; because the time starts
	 * at 0, this is false until the first change.
	 */
	final boolean isNetworkChangedRecently() {
		return System.currentTimeMillis() - lastNetworkChangeTime <= DURATION_UPDATE_CSCF_AFTER_REACH_ABILITY_CHANGED_SEC;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug("onReceive(), action = " + intent.getAction());
		if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			Logger.debug("onReceive(), action is not CONNECTIVITY_ACTION");
			return;
		}
		NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		// Falls back to the active network when the broadcast carries no NetworkInfo.
		if (info == null) {
			info = connectivityMgr.getActiveNetworkInfo();
		}
		Logger.debug("onReceive(), network info = " + info);
		if (info == null) {
			Logger.debug("onReceive(), network info is null");
			// Acts only when a network was known before, so repeated no-network broadcasts log out
			// once.
			if (isNetworkConnected || -1 != networkType) {
				lastNetworkChangeTime = System.currentTimeMillis();
				isNetworkConnected = false;
				networkType = -1;
				sipRegister.doLogout();
			}
		} else {
			Logger.debug("onReceive(), old network type = " + networkType + ", new network type = " + info.getType()
					+ ", old is connected = " + isNetworkConnected + ", new is connected = " + info.isConnected());
			try {
				// A type switch forces a login at once without touching lastNetworkChangeTime.
				if (networkType != info.getType()) {
					Logger.debug("onReceive(), network type is changed");
					sipRegister.doLogin(0L, false, true);
				} else if (isNetworkConnected != info.isConnected()) {
					Logger.debug("onReceive(), network connection state is changed");
					lastNetworkChangeTime = System.currentTimeMillis();
					if (info.isConnected()) {
						ConnectionState state = sipRegister.sipService.getRegistrationState();
						Logger.debug("onReceive(), type = " + info.getTypeName() + ", sub type = " + info.getSubtypeName());
						// Already connecting or connected, so no new login is queued.
						if (state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED) {
						} else {
							sipRegister.doLogin(0, false, false);
						}
					} else {
						sipRegister.doLogout();
					}
				}
			} finally {
				// Placed in finally so the remembered state is updated even if a login or logout
				// call throws.
				networkType = info.getType();
				isNetworkConnected = info.isConnected();
			}
		}
	}
}
