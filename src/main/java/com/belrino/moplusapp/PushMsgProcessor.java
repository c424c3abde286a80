/*
 * Turns push payloads into notifications, missed-call records and phone status changes. JSON text
 * enters through processPushMsg and becomes an Intent whose extras are the payload's top-level
 * keys. processPushMessage needs an account with a Google or phone sub account, then lets three
 * managers claim the intent before dispatching on its Action extra. Work leaves the caller's
 * thread through a worker looper for the delayed offline check, through short-lived threads, and
 * through mainHandler for notification updates.
 */
package com.belrino.moplusapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.tormerio.contacts.api.IContactBase;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.setting.VirtualCurrencyMgr;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.NotificationMgr;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IContactMgr.SearchType;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.api.IProvMgr;
import com.belrino.tiger.contacts.ContactMgr;
import com.belrino.tiger.friends.api.HSBelrinoFriendsMgr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Vector;

public class PushMsgProcessor {
	private static final String TAG = PushMsgProcessor.class.getSimpleName();
	/**
	 * The no-argument Handler binds to the Looper of the thread running the constructor, so this
	 * object must be built on a thread that has a Looper, normally the main thread. Notification
	 * updates are posted here.
	 */
	Handler mainHandler = new Handler();

	/**
	 * Five seconds (5 * 1000 ms) that the offline-message check waits after asking the SIP phone
	 * to go online.
	 */
	private static final long NOTIFICATION_SHOWING_DELAY_DURATION = 5 * 1000;
	/**
	 * Set as the action of intents built by processPushMsg and required by processPushMessage,
	 * which drops intents with any other action.
	 */
	private static final String PUSH_MESSAGE_BROADCAST_MESSAGE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	private Handler workerHandler;
	private HandlerThread handlerThread;

	private Context context;

	public PushMsgProcessor(Context context) {
		this.context = context;

		// Owns the looper behind workerHandler, so delayed checks run off the main thread and in
		// the order they were posted.
		handlerThread = new HandlerThread("NotificationWorkerThread");
		handlerThread.start();
		workerHandler = new Handler(handlerThread.getLooper());

	}

	final void log(String message) {
		Logger.debug(TAG, message);
	}

	/**
	 * The push library's MSG_RECEIVED event hands the message as JSON text; its top-level keys
	 * (Action, act, aps, fr, to, ts, friends) become the extras processPushMessage reads.
	 */
	public void processPushMsg(String content) {
		Intent intent = new Intent(PUSH_MESSAGE_BROADCAST_MESSAGE_ACTION);
		try {
			JSONObject json = new JSONObject(content);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				// Every value is stored as text. A nested object or array becomes its JSON string,
				// which is why the handlers below re-parse "aps" and "friends". A number such as
				// 12 becomes "12".
				intent.putExtra(key, json.get(key).toString());
			}
		} catch (JSONException e) {
			log("processPushMsg(), content is not JSON: " + content);
			// Malformed input is logged and nothing is dispatched.
			return;
		}
		processPushMessage(intent);
	}

	public void processPushMessage(Intent intent) {
		Logger.log(
				"onHandleIntent(), push message received");
		log("onHandleIntent(), action = " + intent.getAction() + ", Extra = "
				+ intent.getExtras());
		log("onHandleIntent(), action = " + intent.getAction() + ", Action = "
				+ intent.getStringExtra("Action"));

		if (!PUSH_MESSAGE_BROADCAST_MESSAGE_ACTION.equals(intent.getAction())) {
			return;
		}

		IProvMgr provMgr = HSEngineTiger.getInstance().getProvMgr();
		HSLionAccount lionAccount = provMgr.getLionAccount();
		if (lionAccount == null) {
			log("onHandleIntent(), push message received, but lion account is null");
			return;
		}


		// a Google or phone number sub account is required
		if (!lionAccount.hasSubAccount(SubAccountType.GOOGLE) && !lionAccount.hasSubAccount(SubAccountType.TEL)) {
			log("onHandleIntent(), push message received, but there is no any subaccount");
			return;
		}
		
		// The three claim checks run in this order, and the first one that accepts the intent ends
		// processing, so a push matching several is handled only by the earliest.
		if (VirtualCurrencyMgr.getInstance().handlePushInfo(intent)) {
			handleCreditEarnedPushMsg(intent);
			return;
		}

		if (HSBelrinoFriendsMgr.handlePushInfo(intent)) {
			handleNewFriendsPushMsg(intent);
			return;
		}
		
		if (provMgr.handlePushInfo(intent)) {
			log("onHandleIntent(), account push received");
			return;
		}

		String action = intent.getStringExtra("Action");
		log("onHandleIntent(), push message received, push message action = "
				+ action + ", total message = "
				+ intent.getExtras().toString());
		// Any other Action value, including a missing one, is ignored.
		if ("IncomingMessage".equals(action))
			handleOfflineMsgPushMsg(intent.getExtras());
		else if ("MissedCall".equals(action))
			handleMissedCallPushMsg(intent.getExtras());
		else if ("IncomingCall".equals(action)) // bring the SIP phone online for the incoming call
			HSEngineTiger
					.getInstance()
					.getPhoneMgr()
					.changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, OnlineStatus.ONLINE);
		else if ("UpAuthSuccess".equals(action))
			handleUserVerifySuccessPushMsg(intent.getExtras());
	}

	/**
	 * Reads the coin count from aps.alert.loc-args[0], so an aps of {"alert":{"loc-args":[50]}}
	 * reports 50. An empty array or unparsable JSON shows nothing.
	 */
	private void handleCreditEarnedPushMsg(Intent intent) {
		int coins;
		try {
			JSONObject json = new JSONObject(intent.getExtras().getString("aps"));
			JSONObject obj = json.getJSONObject("alert");
			JSONArray array = obj.getJSONArray("loc-args");
			if (array.length() != 0) {
				coins = array.getInt(0);
			} else {
				Logger.debug("handleCreditEarnedPushMsg(), loc args length is 0");
				return;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		NotificationMgr.getInstance().showEarnCreditSuccessNotification(coins);
	}

	/**
	 * Parses on a new thread and posts the notification to mainHandler. With no "friends" extra,
	 * the notification carries only the alert text, a null contact and a count of 0. An empty
	 * friends array shows nothing. Otherwise the count is the array length and only the first
	 * entry is looked up, so three friends give a count of 3 and one contact.
	 */
	private void handleNewFriendsPushMsg(final Intent intent) {
		Logger.debug("onHandleIntent(), new friend push received");
		final Bundle data = intent.getExtras();
		final Thread parseFriendsContactThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject aps = new JSONObject(data.getString("aps"));
					final String msg = aps.getString("alert");
					int count = 0;

					final IContactBase contact;
					if (!data.containsKey("friends")) {
						contact = null;
					} else {
						JSONArray friends = new JSONArray(data.getString("friends"));
						count = friends.length();
						if (count == 0) {
							return;
						}

						String contactNumber = friends.getJSONObject(0).getString("sid");
						String contactDisplayName = friends.getJSONObject(0).getString("name");

						// A contact must match the number and also carry exactly the given display
						// name, or no notification is shown.
						Vector<IContactBase> result = ContactMgr.getInstance().searchContacts(contactNumber, IContactMgr.SearchType.BY_NUMBER);
						contact = getContactByDisplayName(result, contactDisplayName);
						// no contact matches both the number and the display name
						if (contact == null) {
							return;
						}
					}


					final int newFriendsCount = count;
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							NotificationMgr.getInstance().updateNewFriendsNotification(msg, contact, newFriendsCount);
						}
					});
				} catch (JSONException e) {
					// A parse error ends the thread without a notification.
					Logger.debug("error occured while parsing friends content");
				}
			}
		});

		parseFriendsContactThread.start();
	}

	/**
	 * Returns the first contact whose display name equals displayName exactly, case included, or
	 * null when none matches.
	 */
	private IContactBase getContactByDisplayName(Vector<IContactBase> contactList, String displayName) {
		for (IContactBase contact : contactList) {
			if (contact.getDisplayName().equals(displayName)) {
				return contact;
			}
		}

		return null;
	}

	private void handleOfflineMsgPushMsg(final Bundle bundle) {
		HSEngineTiger
				.getInstance()
				.getPhoneMgr()
				.changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, OnlineStatus.ONLINE);

		// The SIP phone was told to go online just above, and after the delay the notification is
		// shown only if it is still not online. The text joins the contact's display name, or the
		// raw fr value when no contact matches, with loc-args[1]: fr "123", no match and loc-args
		// ["a","hi"] give "123: hi".
		workerHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				OnlineStatus onlineStatus = HSEngineTiger.getInstance()
						.getPhoneMgr()
						.getOnlineStatus(PhoneType.SIP_PHONE);
				if (onlineStatus == OnlineStatus.ONLINE) {
					// already online
					log("handleOfflineMsgPushMsg(), run(), register status is online, do nothing");
				} else {
					final String remoteNumber = bundle.getString("fr");
					// A sender containing "@" is searched as an email or Gtalk address, and
					// anything else as a number.
					SearchType searchType = remoteNumber.contains("@") ? SearchType.BY_EMAIL_GTALK
							: SearchType.BY_NUMBER;

					final IContactBase contact = HSEngineTiger.getInstance().getContactMgr()
							.searchContact(remoteNumber, searchType);
					final String content;
					try {
						JSONObject json = new JSONObject(bundle.getString("aps"));
						JSONArray locArgs = json.getJSONObject("alert").getJSONArray("loc-args");
						if (locArgs.length() < 2) {
							log("handleOfflineMsgPushMsg(), loc args length is smaller than 2");
							return;
						}

						final String coins = locArgs.getString(1);
						content = String.format("%s: %s", contact == null?remoteNumber : contact.getDisplayName(), coins);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							NotificationMgr.getInstance().updatePushOfflineMessageNotification(content, contact, remoteNumber, System.currentTimeMillis());
						};
					});

				}
			}

		}, NOTIFICATION_SHOWING_DELAY_DURATION);

	}

	/**
	 * Records the call on a new thread so the caller does not wait. The ts extra is in seconds and
	 * is scaled to milliseconds, so "5" becomes 5000.
	 */
	private void handleMissedCallPushMsg(final Bundle bundle) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// add a missed call record
				String remoteNumber = bundle.getString("fr");
				String localNumber = bundle.getString("to");
				long timeStamp = Long.valueOf(bundle.getString("ts")) * 1000;
				HSEngineTiger.getInstance().getCallLogMgr()
						.addMissedCallRecord(remoteNumber, localNumber, timeStamp, RouteType.SIP_TO_SIP);


			}
		}).start();
	}

	/**
	 * The success notification is shown only while the app is in the background; in the foreground
	 * nothing happens.
	 */
	private void handleUserVerifySuccessPushMsg(Bundle bundle) {
		if (!CommonUtils.isAppForeground(context)) {
			NotificationMgr.getInstance().showUpAuthenticateSuccessNotification();
		}
	}
}
