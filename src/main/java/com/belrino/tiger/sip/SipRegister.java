/*
 * Drives SIP registration for the phone: it owns the network receiver, the SIP event listener and
 * the heartbeat, and it tracks the current online status. Logins are queued as Message objects on
 * the work thread handler, tagged with a what code per flag combination, so duplicates are dropped
 * and pending requests are merged. Stack, registration and dialog events come back through
 * SipEventListener on the same thread and trigger retries or logouts. Status changes reach
 * observers through notifyListener. destroy undoes the receiver and listener registrations made in
 * the constructor.
 */
package com.belrino.tiger.sip;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Message;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IPhoneMgr.IOnlineStatusObserver;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.WeakRefLinkedList;

import org.doubango.ngn.events.MediaSessionDialogEventArgs;
import org.doubango.ngn.events.MediaSessionDialogEventTypes;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.events.NgnStackEventArgs;
import org.doubango.ngn.events.NgnStackEventTypes;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.INgnSipService.ISipEventListener;

public class SipRegister {
	/**
	 * Reason codes passed with status changes; LogoutTask uses 106 and LoginRunnable uses 100 and
	 * 103 as literal numbers.
	 */
	private static final int REASON_WAITING_CSCF = 100;
	private static final int REASON_REGISTRATION_NOK = 102;
	private static final int REASON_REGISTRATION_INPROGRESS = 103;
	private static final int REASON_REGISTION_OK = 105;
	private static final int REASON_UNREGISTRATION_OK = 106;
	private static final long DURATION_LOGIN_RETRY_AFTER_REGISTRATION_NOK = 5 * 1000;
	/**
	 * Message what codes, one per combination of force flags, used to find and replace pending
	 * login messages.
	 */
	private static final int EVENT_LOGIN_NORMAL = 1000;
	private static final int EVENT_LOGIN_FORCE_UPDATE_CSCF_ADDRESS = 1100;
	private static final int EVENT_LOGIN_FORCE_LOGIN = 1200;
	private static final int EVENT_LOGIN_FORCE_UPDATE_CSCF_ADDRESS_AND_FORCE_LOGIN = 1300;
	private NetworkBroadcastReceiver networkReceiver;
	final SipPhone sipPhone;
	private SipHeartBeat heartBeat;
	INgnSipService sipService;
	private long retryLoginInterval;
	private OnlineStatus onlineStatus;
	private WeakRefLinkedList statusListeners;
	CscfAddressFetcher cscfAddressFetcher = new CscfAddressFetcher();
	private String stackPhase;
	private ISipEventListener sipEventListener = new SipEventListener(this);
	/**
	 * CSCF address, port and last update time, written by LoginRunnable and read when it builds
	 * the registration preferences.
	 */
	String cscfAddress;
	int cscfTcpPort;
	long cscfUpdateTime;

	public SipRegister(SipPhone sipPhone) {
		this.sipPhone = sipPhone;
		this.sipService = sipPhone.getNgnEngine().getSipService();

		this.retryLoginInterval = 0;

		onlineStatus = OnlineStatus.OFFLINE;
		this.statusListeners = new WeakRefLinkedList();
		networkReceiver = new NetworkBroadcastReceiver(this, sipPhone.getContext());
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registering here means destroy must be called to release the receiver and the SIP
		// listener.
		sipPhone.getContext().registerReceiver(networkReceiver, filter);
		sipService.addListener(sipEventListener);
		heartBeat = new SipHeartBeat(sipPhone, this);
	}

	public void destroy() {
		sipPhone.getContext().unregisterReceiver(networkReceiver);
		sipService.removeListener(sipEventListener);
	}

	/**
	 * Steps the retry delay up on each call and returns it: 10 s, 30 s, 60 s, then 5 minutes from
	 * then on; REGISTRATION_OK resets it to 0, so the next call gives 10 s again.
	 */
	final long getRetryLoginInterval() {
		if (retryLoginInterval < 10 * 1000L) {
			retryLoginInterval = 10 * 1000L;
		} else if (retryLoginInterval < 30 * 1000L) {
			retryLoginInterval = 30 * 1000L;
		} else if (retryLoginInterval < 60 * 1000L) {
			retryLoginInterval = 60 * 1000L;
		} else {
			retryLoginInterval = 5 * 60 * 1000L;
		}
		return retryLoginInterval;
	}

	/**
	 * Queues a LoginRunnable on the work thread after delay ms, or at once when delay is not
	 * positive.
	 */
	final void doLogin(final long delay, boolean forceUpdateCscf, boolean forceLogin) {
		Logger.debug("doLogin(), delay = " + delay + ", force update cscf = " + forceUpdateCscf + ", force login = "
				+ forceLogin);
		// A pending login request of another kind is replaced, and its flags are carried over.
		int what;
		if (forceLogin && forceUpdateCscf) {
			// A pending message of the same kind makes this call do nothing, even if its delay
			// differs.
			if (sipPhone.getWorkThreadHandler().hasMessages(EVENT_LOGIN_FORCE_UPDATE_CSCF_ADDRESS_AND_FORCE_LOGIN)) {
				return;
			} else {
				sipPhone.getWorkThreadHandler().removeMessages(EVENT_LOGIN_NORMAL);
				sipPhone.getWorkThreadHandler().removeMessages(EVENT_LOGIN_FORCE_LOGIN);
				sipPhone.getWorkThreadHandler().removeMessages(EVENT_LOGIN_FORCE_UPDATE_CSCF_ADDRESS);
				what = EVENT_LOGIN_FORCE_UPDATE_CSCF_ADDRESS_AND_FORCE_LOGIN;
			}
		} else if (forceLogin) {
			if (sipPhone.getWorkThreadHandler().hasMessages(EVENT_LOGIN_FORCE_LOGIN)) {
				return;
			} else {
				sipPhone.getWorkThreadHandler().removeMessages(EVENT_LOGIN_NORMAL);
				// For example, a pending force-update request plus a new force-login request
				// becomes one force-login message with both flags set.
				if (sipPhone.getWorkThreadHandler().hasMessages(EVENT_LOGIN_FORCE_UPDATE_CSCF_ADDRESS)) {
					sipPhone.getWorkThreadHandler().removeMessages(EVENT_LOGIN_FORCE_UPDATE_CSCF_ADDRESS);
					forceUpdateCscf = true;
				}
				what = EVENT_LOGIN_FORCE_LOGIN;
			}
		} else if (forceUpdateCscf) {
			if (sipPhone.getWorkThreadHandler().hasMessages(EVENT_LOGIN_FORCE_UPDATE_CSCF_ADDRESS)) {
				return;
			} else {
				sipPhone.getWorkThreadHandler().removeMessages(EVENT_LOGIN_NORMAL);
				if (sipPhone.getWorkThreadHandler().hasMessages(EVENT_LOGIN_FORCE_LOGIN)) {
					sipPhone.getWorkThreadHandler().removeMessages(EVENT_LOGIN_FORCE_LOGIN);
					forceLogin = true;
				}
				what = EVENT_LOGIN_FORCE_UPDATE_CSCF_ADDRESS;
			}
		} else {
			// A normal request removes nothing and checks nothing, so several normal messages can
			// be queued and each one runs.
			what = EVENT_LOGIN_NORMAL;
		}
		// The runnable becomes the message callback, so the handler runs it instead of
		// handleMessage.
		Message msg = Message.obtain(sipPhone.getWorkThreadHandler(), new LoginRunnable(this, forceUpdateCscf,
				forceLogin));
		msg.what = what;
		if (delay > 0) {
			sipPhone.getWorkThreadHandler().sendMessageDelayed(msg, delay);
		} else {
			sipPhone.getWorkThreadHandler().sendMessage(msg);
		}
	}

	final void doLogout() {
		Logger.debug("doLogout()");
		sipPhone.getWorkThreadHandler().post(new LogoutTask(this));
	}

	final void handleStackEvent(final NgnStackEventArgs args) {
		if (args == null) {
			Logger.debug("handleMsStackEvent(), args is null");
			return;
		}
		final NgnStackEventTypes type = args.eventType;
		final String phrase = args.phrase;
		Logger.debug("handleStackEvent(), event type = " + type + ", phrase = " + phrase + ", sip status = "
				+ sipService.getRegistrationState() + ", stack phase = " + stackPhase);
		switch (type) {
		case START_OK:
			// Phrases of 16 characters or fewer leave the previous stackPhase in place.
			if (phrase.length() > 16) {
				stackPhase = phrase.substring(15);
			}
			break;
		case START_NOK:
			// Retries after the growing interval with a forced login, refreshing the CSCF address
			// only if the network has not changed in the last 30 seconds.
			doLogin(getRetryLoginInterval(), !networkReceiver.isNetworkChangedRecently(), true);
			stackPhase = null;
			break;
		case STOP_OK:
			stackPhase = null;
			break;
		case STOP_NOK:
			stackPhase = null;
			break;
		case ERR_DISCONNECTED:
			stackPhase = null;
			forceLogin();
			break;
		default:
			break;
		}
	}

	final void handleRegistrationEvent(final NgnRegistrationEventArgs args) {
		if (args == null) {
			Logger.debug("handleRegistrationEvent(), args is null");
			return;
		} else {
			final NgnRegistrationEventTypes type = args.eventType;
			final short sipCode = args.sipCode;
			final String phrase = args.phrase;
			Logger.debug("handleRegistrationEvent(), event type = " + type + ", sip code = " + sipCode + ", sip phase = "
					+ phrase);
			switch (type) {
			case REGISTRATION_OK:
				// Resets the backoff; the receipt is sent only after a successful registration.
				retryLoginInterval = 0L;
				notifyListener(OnlineStatus.ONLINE, REASON_REGISTION_OK);
				sipPhone.getSipMessageSender().sendReceipt();
				break;
			case REGISTRATION_NOK:
				// Phrases for wrong credentials or an unknown subscriber are matched as text; with
				// SIP code 403 they end the session and refresh the account instead of retrying.
				final boolean hasBadPassword = phrase.contains("Forbidden, UE use bad password or header to SCSCF")
						|| phrase.contains("Forbidden - UE use bad password or header to SCSCF");
				final boolean provisioningForbidden = phrase.contains("Forbidden - HSS User Unknown");
				if (sipCode == 403 && (provisioningForbidden || hasBadPassword)) {
					logout();
					ProvMgr.getInstance().refreshAccount();
					notifyListener(OnlineStatus.OFFLINE, 2);
				} else {
					// Any other failure retries in 5 seconds with a new CSCF lookup and a forced
					// login.
					doLogin(DURATION_LOGIN_RETRY_AFTER_REGISTRATION_NOK, true, true);
					notifyListener(OnlineStatus.OFFLINE, 1);
				}

				break;
			// Falls through to default, which only breaks.
			case REGISTRATION_INPROGRESS:
				notifyListener(OnlineStatus.CONNECTING, REASON_REGISTRATION_INPROGRESS);
			default:
				break;
			}
		}
	}

	final void handleDialogEvent(MediaSessionDialogEventArgs args) {
		// Only timeouts whose phrase does not contain Unregister force an immediate login; other
		// dialog events are just logged.
		if (MediaSessionDialogEventTypes.TIMEOUT == args.eventType && !args.phrase.contains("Unregister")) {
			forceLogin();
		} else {
			Logger.debug("handleDialogEvent(), not timeout or phrase contains Unregister");
		}
	}

	/**
	 * Observers are told before onlineStatus is stored; a call with the current status notifies
	 * nobody, so OFFLINE after OFFLINE with reason 106 is silent.
	 */
	final synchronized void notifyListener(OnlineStatus newOnlineStatus, int reason) {
		Logger.debug("notifyListener(), oldStatus = " + onlineStatus + ", newStatus = " + newOnlineStatus);
		final OnlineStatus oldOnlineStatus = onlineStatus;
		if (newOnlineStatus != oldOnlineStatus) {
			for (IOnlineStatusObserver listener : (Iterable<IOnlineStatusObserver>) statusListeners) {
				if (listener != null) {
					listener.onStatusChanged(newOnlineStatus, oldOnlineStatus, reason);
				}
			}
			onlineStatus = newOnlineStatus;
		}
	}

	public void addStatusLinstener(IOnlineStatusObserver listener) {
		statusListeners.add(listener);
	}

	/**
	 * Statuses other than ONLINE and OFFLINE are ignored.
	 */
	public void changeOnlineStatus(OnlineStatus newStatus) {
		if (newStatus == OnlineStatus.ONLINE) {
			doLogin(0L, false, false);
		} else if (newStatus == OnlineStatus.OFFLINE) {
			doLogout();
		}
	}

	/**
	 * A forced login without a CSCF refresh; used after stack disconnects and dialog timeouts.
	 */
	public void forceLogin() {
		Logger.debug("forceLogin()");
		doLogin(0L, false, true);
	}

	public void login() {
		Logger.info("login()");
		doLogin(0L, false, false);
	}

	public void logout() {
		Logger.debug("logout()");
		doLogout();
	}

	public void removeStatusListener(IOnlineStatusObserver listener) {
		statusListeners.remove(listener);
	}

	public void sendPing() {
		heartBeat.sendPing();
	}

	public void reRegister() {
		heartBeat.reRegister();
	}
}
