/*
 * Routes outgoing call and message requests from the app's screens to a SIP or XMPP route, chooses
 * the local account and remote number, and opens the call or messaging activity. Public entry
 * points such as makeCall and startActivityToSendMessage look at the contact type, friendship and
 * numbers. When a choice is needed they show a selection dialog whose callback re-enters the same
 * entry points with a fixed number or route. Before dialling they check for a GSM call in
 * progress, the network, the credit balance against per-destination rates, and the accounts held
 * by the engine's provisioning manager. Every dialog goes through the single dialog field, so
 * opening one dismisses the previous one, and most entry points gather analytics in one recorder
 * that is cleared first and committed in a finally block.
 */
package com.belrino.moplusapp.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.activity.AppContext;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.api.IPhoneContact.HSContactContent;
import com.tormerio.contacts.util.ContactHelper;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.call.CallActivity;
import com.belrino.moplusapp.message.MultiMediaChatActivity;
import com.belrino.moplusapp.message.SendMessageActivity;
import com.belrino.moplusapp.setting.CallingRate;
import com.belrino.moplusapp.setting.CallingRateManager;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.setting.SmsRateManager;
import com.belrino.moplusapp.setting.VirtualCurrencyMgr;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IContactMgr.HSInviteMessage;
import com.belrino.tiger.api.IDummyContact;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.FlurryRecorder;
import com.belrino.tiger.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 所有呼叫，发消息的处理。
 */
public class MediaOptionHandler {

	/**
	 * Minutes of talk time below which a low-credit warning appears before a SIP-to-number call;
	 * the same value is formatted into that warning's text.
	 */
	private static final float SUFFICIENT_CREDITS_ALERT_MINUTE_THRESHOLD = 3f;
	/**
	 * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; the low-credit warning is shown
	 * at most once within this interval.
	 */
	private static final long ONE_DAY_DURATION = 24 * 60 * 60 * 1000;
	/**
	 * Preference key for a flag that the constructor reads into wasGoogleUnavailableAlertShown.
	 */
	private static final String SHARE_PREF_KEY_GOOGLE_UNAVAILABLE_ALERT_WAS_SHOWN = "google_unavailable_alert_was_shown";
	/**
	 * Preference key recording that the display-name prompt has been shown, so it appears only
	 * once across restarts.
	 */
	private static final String SHARED_PREF_KEY_IS_SIP_NUMBER_SIGNATURE_DIALOG_SHOWN = "is_sip_number_signature_dialog_shown";

	/**
	 * One row of a route selection dialog: the route chosen when the row is tapped, an optional
	 * label such as a phone number type, and the number or address handed to the listener.
	 */
	private class RouteTypeItemHolder {
		public IPhoneMgr.RouteType routeType;
		public String numberType;
		public String number;

		public RouteTypeItemHolder(IPhoneMgr.RouteType routeType, String numberType, String number) {
			super();
			this.routeType = routeType;
			this.numberType = numberType;
			this.number = number;
		}
	}

	/**
	 * Feeds RouteTypeItemHolder rows into the selection dialog, hiding the label when it is empty
	 * and showing the number through PhoneNumberFormatter.
	 */
	private class RouteTypeSelectionAdapter extends BaseAdapter {

		/**
		 * Raw list of RouteTypeItemHolder objects; getView casts each entry, so any other element
		 * type fails there.
		 */
		private ArrayList dataList;

		public RouteTypeSelectionAdapter(ArrayList dataList) {
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int i) {
			return dataList.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Positions double as ids because rows carry no identity of their own.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// This new holder matters only when the view is inflated below; for a recycled view
			// the holder stored in its tag replaces it.
			ViewHolder holder = new ViewHolder();

			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				// Inflation happens only when no recycled view is passed in, so the two view
				// lookups run once per row view.
				view = inflater.inflate(R.layout.small_number_item, null);
				holder.type = (TextView) view.findViewById(R.id.text_number_type);
				holder.number = (TextView) view.findViewById(R.id.text_number);
				view.setTag(holder);
			}

			holder = (ViewHolder) view.getTag();
			RouteTypeItemHolder itemHolder = (RouteTypeItemHolder) dataList.get(i);
			// Rows such as the SIP entry are built with an empty label, so the label view is
			// removed from the layout instead of leaving blank space.
			if (TextUtils.isEmpty(itemHolder.numberType)) {
				holder.type.setVisibility(View.GONE);
			} else {
				holder.type.setVisibility(View.VISIBLE);
				holder.type.setText(itemHolder.numberType);
			}
			holder.number.setText(PhoneNumberFormatter.getFormattedNumber(itemHolder.number));
			return view;
		}

		/**
		 * Caches the label and number views in the row's tag so recycled rows skip findViewById.
		 */
		public class ViewHolder {
			public TextView type;
			public TextView number;
		}

	}

	/**
	 * Receives the route and number of the tapped row from showRouteTypeSelectionDialog; it is not
	 * called when the dialog is closed without a choice.
	 */
	interface IRouteTypeSelectionListener {
		public void onRouteTypeSelectionResult(IPhoneMgr.RouteType routeType, String number);
	}

	/**
	 * Receives the chosen local account and remote number from selectBothNumbers; both are null
	 * when there is no lion account or no destination to use.
	 */
	interface INumberSelectionListener {
		public void onNumberSelectionResult(String localNumber, String remoteNumber);
	}

	/**
	 * Caller tag stored as the From parameter of each Call_Starts event.
	 */
	private String ownerTag;
	/**
	 * Used to build dialogs, inflate views and start activities, so it must be able to host
	 * dialogs, as an Activity can.
	 */
	Context context;

	/**
	 * Collects the events of one call or message attempt; entry points clear it first and commit
	 * it in their finally blocks.
	 */
	private FlurryRecorder flurryRecorder;

	/**
	 * Created on the constructing thread and bound to its Looper; sendBelrinoInvitation posts its
	 * toast through it, so the handler should be built on the main thread.
	 */
	Handler handler = new Handler();

	/**
	 * Written by the background thread in startActivityToNewMessageOrChat to choose between the
	 * chat screen and the new-message screen.
	 */
	List messageList;

	/**
	 * The one dialog this handler shows; each show method dismisses it if it is still visible
	 * before replacing it, and onStop dismisses it.
	 */
	private Dialog dialog;

	/**
	 * Static so the preference is read once per process and shared by all instances; null means it
	 * has not been loaded yet.
	 */
	private static Boolean wasGoogleUnavailableAlertShown = null;
	/**
	 * Cached the same way; showSipNumberSignatureDialog sets it to true together with the stored
	 * preference.
	 */
	private static Boolean isSipNumberSignatureDialogShown = null;

	public MediaOptionHandler(Context context, String ownerTag) {
		this.context = context;
		this.ownerTag = ownerTag;
		flurryRecorder = new FlurryRecorder();
		// App-wide preferences file named after the package; credit alert times and the
		// display-name flag are kept in the same file.
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

		// Only the first instance loads these values; later instances reuse the static ones.
		if (wasGoogleUnavailableAlertShown == null) {
			wasGoogleUnavailableAlertShown = sharedPreferences.getBoolean(
					SHARE_PREF_KEY_GOOGLE_UNAVAILABLE_ALERT_WAS_SHOWN, false);
		}

		if (isSipNumberSignatureDialogShown == null) {
			isSipNumberSignatureDialogShown = sharedPreferences.getBoolean(
					SHARED_PREF_KEY_IS_SIP_NUMBER_SIGNATURE_DIALOG_SHOWN, false);
		}
	}

	/**
	 * Adds a Reason parameter to the Call_Failed event; it is committed only if
	 * removeCallFailedFlurry does not run later in the same attempt.
	 */
	private void addCallFailedFlurry(String reason) {
		flurryRecorder.addFlurry("Call_Failed", "Reason", reason);
	}

	/**
	 * The type goes into both events because the outcome is not known yet: removeCallFailedFlurry
	 * drops Call_Failed once the call starts, leaving Call_Starts with the type.
	 */
	private void addCallTypeFlurry(String type) {
		flurryRecorder.addFlurry("Call_Failed", "Type", type);
		flurryRecorder.addFlurry("Call_Starts", "Type", type);
	}

	private void addFromItemOfCallStartFlurry(String from) {
		flurryRecorder.addFlurry("Call_Starts", "From", from);
	}

	/**
	 * Tags the Message_Sent_Failed event with the message type; startActivityToSendXMPPMessage
	 * records XMPP here before its account check.
	 */
	private void addMessageTypeFlurry(String type) {
		flurryRecorder.addFlurry("Message_Sent_Failed", "Type", type);
	}

	/**
	 * Records the destination region of a started call. An address containing @ gets no region.
	 * After the number is completed, a +1 prefix gives US and anything else, for example +44,
	 * gives Other; SameRegion is Yes when the number starts with the virtual operator's country
	 * prefix.
	 */
	private void addRegionItemOfCallStartFlurry(String remoteNumber) {
		if (remoteNumber.contains("@")) {
			return;
		}
		remoteNumber = Utils.getCompletedNumber(remoteNumber);
		String regionParamValue;
		if (remoteNumber.startsWith("+1")) {
			regionParamValue = "US";
		} else {
			regionParamValue = "Other";
		}
		flurryRecorder.addFlurry("Call_Starts", "NumberRegion", regionParamValue);

		if (remoteNumber.startsWith(Utils.getVirtualOperatorCountryPrefix())) {
			regionParamValue = "Yes";
		} else {
			regionParamValue = "No";
		}
		flurryRecorder.addFlurry("Call_Starts", "SameRegion", regionParamValue);
	}

	private void addSendMessageFailedFlurry(String reason) {
		flurryRecorder.addFlurry("Message_Sent_Failed", "Reason", reason);
	}

	/**
	 * Rejects a call when the phone is in a GSM call or has no network, shows the matching alert
	 * and records the failure reason. The GSM check runs first, so its alert wins when both apply.
	 */
	private boolean checkBeforeMakeCall() {
		if (isGSMCalling()) {
			addCallFailedFlurry("GSMCallExists");
			showGsmCallingAlert();
			return false;
		} else if (!Utils.isNetworkConnected(context)) {
			addCallFailedFlurry("NetworkFailure");
			showNetworkProblemDialog();
			return false;
		} else {
			return true;
		}
	}

	private String getLocalAccount(HSLionAccount lionAccount, String remoteNumber) {
		String pickedLocalAccount = null;
		String telAccount = null;
		String gmail = null;
		if (lionAccount.hasSubAccount(HSLionAccount.SubAccountType.TEL)) {
			telAccount = lionAccount.getSubAccounts(HSLionAccount.SubAccountType.TEL)
					.get(0).getAccountName();
		}
		if (lionAccount.hasSubAccount(HSLionAccount.SubAccountType.GOOGLE)) {
			gmail = lionAccount.getSubAccounts(HSLionAccount.SubAccountType.GOOGLE)
					.get(0).getAccountName();
		}
		if (remoteNumber.contains("@")) {
			pickedLocalAccount = TextUtils.isEmpty(gmail) ? telAccount : gmail;
		} else {
			pickedLocalAccount = TextUtils.isEmpty(telAccount) ? gmail : telAccount;
		}
		return pickedLocalAccount;
	}

	/**
	 * Collects the destinations usable for SIP from a contact. A Gmail contact gives its address
	 * only when it is a friend; a phone contact gives its numbers and emails flagged as SIP
	 * numbers; any other contact gives its formatted display name. Null yields an empty list,
	 * which selectBothNumbers turns into a (null, null) result.
	 */
	private ArrayList getSipNumber(IContactBase contact) {
		Logger.log("getSipNumber(), contact = " + contact);
		ArrayList sipNumbers = new ArrayList();
		if (contact == null) {
			Logger.log("getSipNumber(), contact is null, just return");
		} else {
			if (contact instanceof IGmailContact) {
				Logger.log("getSipNumber(), contact is gmail contact");
				IGmailContact gmailContact = (IGmailContact) contact;
				if (gmailContact.isFriend()) {
					Logger.log("getSipNumber(), add email = " + gmailContact.getGmail());
					sipNumbers.add(gmailContact.getGmail());
				}
			} else if (contact instanceof IPhoneContact) {
				Logger.log("getSipNumber(), contact is phone contact");
				ArrayList<HSContactContent> phoneNumbers = ((IPhoneContact) contact).getPhoneNumbers();
				ArrayList<HSContactContent> emails = ((IPhoneContact) contact).getEmails();
				for (HSContactContent phoneContactContent : phoneNumbers) {
					String formattedNumber = phoneContactContent.getValue();
					// Numbers that ContactHelper accepts are normalised before they are added, and
					// others are kept as stored; the SIP flag, not validity, decides inclusion.
					if (ContactHelper.isValidPhoneNumber(formattedNumber)) {
						formattedNumber = ContactHelper.formatPhoneNumber(formattedNumber);
					}
					if (phoneContactContent.isSipNumber()) {
						Logger.log("getSipNumber(), add number = " + formattedNumber);
						sipNumbers.add(formattedNumber);
					}
				}
				for (HSContactContent emailContactContent : emails) {
					String gmail = emailContactContent.getValue();
					if (emailContactContent.isSipNumber()) {
						Logger.log("getSipNumber(), add number = " + gmail);
						sipNumbers.add(gmail);
					}
				}
			} else {
				Logger.log("getSipNumber(), dummy contact, add number = " + contact.getDisplayName());
				sipNumbers.add(PhoneNumberFormatter.getFormattedNumber(contact.getDisplayName()));
			}
		}
		return sipNumbers;
	}

	/**
	 * The single place where the engine dials; callers open CallActivity first and then call this.
	 */
	private HSCall makeCall(String localNumber, String remoteNumber, IPhoneMgr.RouteType routeType) {
		Logger.log("makeCall(), from = " + localNumber + ", to = " + remoteNumber + ", route type = " + routeType);
		return HSEngineTiger.getInstance().getPhoneMgr().dial(routeType, localNumber, remoteNumber);
	}

	/**
	 * Places a GTalk call after checking the remote side. While the local XMPP phone is online, an
	 * offline contact gets a warning if a friend or an invitation offer otherwise, and a contact
	 * that cannot take voice calls gets the invite dialog; each records a failure reason. When the
	 * local XMPP phone is offline neither check applies, and the call screen opens and dials.
	 */
	private void makeGTalkCall(String localNumber, String remoteNumber, IGmailContact contact) {
		addCallTypeFlurry("Gtalk");
		if (IPhoneMgr.OnlineStatus.OFFLINE != HSEngineTiger.getInstance().getPhoneMgr()
				.getOnlineStatus(IPhoneMgr.PhoneType.XMPP_PHONE)
				&& IGmailContact.XMPPStatus.OFFLINE == contact.getStatus()) {
			addCallFailedFlurry("RemoteOffline");
			if (contact.isFriend()) {
				showGTalkOfflineDialog(contact.getDisplayName());
			} else {
				showBelrinoInviteDialog(contact.getDisplayName(), contact.getGmail());
			}

		} else if (IPhoneMgr.OnlineStatus.OFFLINE != HSEngineTiger.getInstance().getPhoneMgr()
				.getOnlineStatus(IPhoneMgr.PhoneType.XMPP_PHONE)
				&& !contact.isCallable()) {
			showInviteDialog(contact);
			addCallFailedFlurry("UnsupportedVoiceCall");
		} else {
			// The call screen starts before the dial so it is already up when the engine begins
			// the call; dial_out and refresh_call_info are flags for that screen.
			Intent intent = new Intent(context, CallActivity.class);
			intent.putExtra("dial_out", true);
			intent.putExtra("route_type", IPhoneMgr.RouteType.XMPP_TO_XMPP);
			intent.putExtra("contact", contact);
			intent.putExtra("local_number", localNumber);
			intent.putExtra("remote_number", remoteNumber);
			intent.putExtra("refresh_call_info", true);
			context.startActivity(intent);
			makeCall(localNumber, remoteNumber, IPhoneMgr.RouteType.XMPP_TO_XMPP);
			// Reaching this point means the call was placed, so the pending Call_Failed event is
			// dropped and only Call_Starts is committed.
			removeCallFailedFlurry();
		}
	}

	/**
	 * Starts a SIP call to a contact whose destination must be chosen: getSipNumber lists the
	 * destinations and selectBothNumbers picks the local account, possibly through a dialog. The
	 * call is placed only when both numbers are non-empty, so a missing account or number quietly
	 * ends the attempt here.
	 */
	final void makeSipCall(final IPhoneMgr.RouteType routeType, final IContactBase contact) {
		Logger.log("makeSipCall(), contact = " + contact + ", route type = " + routeType);
		selectBothNumbers(true, getSipNumber(contact), new INumberSelectionListener() {
			@Override
			public void onNumberSelectionResult(String localNumber, String remoteNumber) {
				Logger.log("makeSipCall(), onSelectionResult(), from = " + localNumber + ", to = " + remoteNumber);
				if (!TextUtils.isEmpty(localNumber) && !TextUtils.isEmpty(remoteNumber)) {
					makeSipCall(localNumber, remoteNumber, routeType, contact);
				}
			}
		});
	}

	/**
	 * Opens CallActivity with the route, contact and both numbers, dials through the engine, then
	 * records the SIP type and region and clears the failure event. It relies on
	 * checkBeforeMakeCall and any credit check having passed already.
	 */
	final void makeSipCall(final String localNumber, final String remoteNumber, final IPhoneMgr.RouteType routeType,
			final IContactBase contact) {
		Logger.log("makeSipCall(), from = " + localNumber + ", to = " + remoteNumber + ", route type = " + routeType
				+ ", contact = " + contact);
		Intent intent = new Intent(context, CallActivity.class);
		intent.putExtra("dial_out", true);
		intent.putExtra("route_type", routeType);
		intent.putExtra("contact", contact);
		intent.putExtra("local_number", localNumber);
		intent.putExtra("remote_number", remoteNumber);
		intent.putExtra("refresh_call_info", true);
		context.startActivity(intent);
		HSCall call = makeCall(localNumber, remoteNumber, routeType);
		// Under one specific package name, the call's display name is set to the GTalk account's
		// getGvoiceNumber value when that value is non-empty.
		if (context.getPackageName().equals("com.belrino.gvphone")) {
			IGTalkAccount gtalkAccount = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
			if (gtalkAccount != null && !TextUtils.isEmpty(gtalkAccount.getGvoiceNumber())) {
				Logger.log("makeSipCall(), call setDisplayName(), display name = "
						+ gtalkAccount.getGvoiceNumber());
				call.setDisplayName(gtalkAccount.getGvoiceNumber());
			}
		}
		addCallTypeFlurry("SIP");
		addRegionItemOfCallStartFlurry(remoteNumber);
		removeCallFailedFlurry();
	}

	/**
	 * Starts an XMPP call from a contact. Gmail contacts go straight to their address; phone
	 * contacts get a dialog listing each phone number as an XMPP_TO_NUMBER row; other contacts use
	 * their display name. The chosen destination then goes through makeXMPPCall(String,
	 * IContactBase).
	 */
	private void makeXMPPCall(final IContactBase contact) {
		addCallTypeFlurry("XMPP");
		if (contact instanceof IGmailContact) {
			makeXMPPCall(((IGmailContact) contact).getGmail(), contact);
		} else if (contact instanceof IPhoneContact) {
			ArrayList<HSContactContent> phoneNumbers = ((IPhoneContact) contact).getPhoneNumbers();
			ArrayList dataList = new ArrayList();
			for (HSContactContent phoneContactContent : phoneNumbers) {
				dataList.add(new RouteTypeItemHolder(RouteType.XMPP_TO_NUMBER, phoneContactContent.getType(),
						phoneContactContent.getValue()));
			}
			showRouteTypeSelectionDialog(false, dataList, new IRouteTypeSelectionListener() {
				@Override
				public void onRouteTypeSelectionResult(RouteType routeType, String number) {
					Logger.log("makeCall(), route type = " + routeType + ", to = " + number);
					makeXMPPCall(number, contact);
				}
			});
		} else {
			makeXMPPCall(contact.getDisplayName(), contact);
		}
	}

	/**
	 * Uses the GTalk account from ProvMgr as the local side; without one it records
	 * NoGoogleAccount and places no call.
	 */
	final void makeXMPPCall(final String remoteNumber, final IContactBase contact) {
		addCallTypeFlurry("XMPP");
		IGTalkAccount account = ProvMgr.getInstance().getGTalkAccount();
		if (account == null) {
			Logger.log("makeCall(), dial out a xmpp call but gtalk account is null");
			addCallFailedFlurry("NoGoogleAccount");
		} else {
			String localNumber = account.getGmail();
			makeXMPPCall(localNumber, remoteNumber, contact);
		}
	}

	/**
	 * Only Gmail contacts continue to makeGTalkCall; with any other contact, or with null, nothing
	 * further happens here.
	 */
	private void makeXMPPCall(String localNumber, String remoteNumber, IContactBase contact) {
		if (contact != null && contact instanceof IGmailContact) {
			makeGTalkCall(localNumber, remoteNumber, (IGmailContact) contact);
		}
	}

	/**
	 * Decides whether a SIP-to-number call must stop for a credit dialog. Zero credit always shows
	 * the no-credit alert. Otherwise credit divided by the destination rate gives minutes: below 1
	 * shows the no-credit alert, and below 3 shows the low-credit warning at most once a day.
	 * Example: credit 2.0 at rate 1.0 gives 2 minutes, so the warning shows unless one appeared in
	 * the last day. A missing or empty rate lets the call go on.
	 */
	private boolean needShowInSufficientCreditsDialog(String remoteNumber, IContactBase contact) {
		float credit = VirtualCurrencyMgr.getInstance().getCredit();

		if (credit == 0) {
			showNoCreditsAlertDialog();
			return true;
		}

		// Rates are looked up by the completed, country-prefixed form of the number.
		String countryNumber = Utils.getCompletedNumber(remoteNumber);
		CallingRateManager callingRateManager = CallingRateManager.getInstance(context);
		CallingRate callingRate = callingRateManager.getRateFromFormattedNumber(countryNumber);

		if (callingRate == null) {
			return false;
		}

		String callingRateString = callingRate.getRate();
		if (TextUtils.isEmpty(callingRateString)) {
			return false;
		} else {
			float callingRateFloat = Float.parseFloat(callingRateString);
			if ((credit / callingRateFloat) < 1) {
				showNoCreditsAlertDialog();
				return true;
			} else if (credit / callingRateFloat < SUFFICIENT_CREDITS_ALERT_MINUTE_THRESHOLD) {
				// The default of -1 makes the first comparison exceed a day, so the first warning
				// always shows.
				long lastInsufficientCreditsAlertTime = context
						.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getLong(
								"LAST_INSUFFICIENT_CREDITS_ALERT_TIME", -1L);
				long now = System.currentTimeMillis();
				if (now - lastInsufficientCreditsAlertTime > ONE_DAY_DURATION) {
					showSufficientCreditsAlertDialog(remoteNumber, contact);
					// The time is saved before returning, so when the warning's continue button
					// re-enters makeCall the same-day check falls through and the call proceeds.
					context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
							.putLong("LAST_INSUFFICIENT_CREDITS_ALERT_TIME", now).commit();
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Asks for the display-name prompt only when it has not been shown before, a lion account
	 * exists with an empty display name, and the route is SIP_TO_NUMBER; every other case returns
	 * false.
	 */
	private boolean needShowSipNumberSignatureDialog(IPhoneMgr.RouteType routeType) {
		boolean needShow = false;
		// Unboxing here relies on the constructor having loaded this static from preferences.
		if (isSipNumberSignatureDialogShown) {
			Logger.log("isSipNumberSignatureDialogShown = true");
		} else {
			HSLionAccount lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
			if (lionAccount != null && TextUtils.isEmpty(lionAccount.getDisplayName())) {
				if (routeType != null && routeType == IPhoneMgr.RouteType.SIP_TO_NUMBER) {
					Logger.log("route type is sip_to_number !");
					needShow = true;
				}
			} else {
				Logger.log("signature is not null");
			}
		}

		return needShow;
	}

	private void removeCallFailedFlurry() {
		flurryRecorder.remove("Call_Failed");
	}

	/**
	 * Resolves both ends from a list of remote destinations and reports them to the listener,
	 * which may run later from a dialog. With one entry, the local account follows the same @ rule
	 * as getLocalAccount. Two entries of the same kind, or more than two, open a dialog whose
	 * choice re-enters here with one entry. An empty list or a missing lion account gives (null,
	 * null).
	 */
	final void selectBothNumbers(final boolean isVoiceCall, final ArrayList remoteNumbers,
			final INumberSelectionListener listener) {
		HSLionAccount lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
		if (lionAccount == null) {
			Logger.log("pickBothNumbers(), dial a Sip call but lion account is null");
			listener.onNumberSelectionResult(null, null);
		} else {
			String telAccount = null;
			String gmail = null;
			String localNumber = null;
			String remoteNumber = null;

			if (lionAccount.hasSubAccount(HSLionAccount.SubAccountType.TEL)) {
				telAccount = lionAccount
						.getSubAccounts(HSLionAccount.SubAccountType.TEL).get(0).getAccountName();
			}

			if (lionAccount.hasSubAccount(HSLionAccount.SubAccountType.GOOGLE)) {
				gmail = lionAccount
						.getSubAccounts(HSLionAccount.SubAccountType.GOOGLE).get(0).getAccountName();
			}

			if (remoteNumbers.size() == 1) {
				Logger.log("pickBothNumbers(), contact only has one number");
				remoteNumber = (String) remoteNumbers.get(0);
				if (remoteNumber.contains("@")) {
					localNumber = TextUtils.isEmpty(gmail) ? telAccount : gmail;
				} else {
					localNumber = TextUtils.isEmpty(telAccount) ? gmail : telAccount;
				}
				listener.onNumberSelectionResult(localNumber, remoteNumber);
			} else if (remoteNumbers.size() == 2) {
				if (((String) remoteNumbers.get(0)).contains("@") && ((String) remoteNumbers.get(1)).contains("@")
						|| !((String) remoteNumbers.get(0)).contains("@")
						&& !((String) remoteNumbers.get(1)).contains("@")) {
					Logger.log("pickBothNumbers(), contact has 2 same type numbers");
					showNumberSelectionDialog(isVoiceCall, remoteNumbers, listener);
				} else {
					Logger.log("pickBothNumbers(), contact has 2 different type numbers");
					if (!TextUtils.isEmpty(gmail) && !TextUtils.isEmpty(telAccount)) {
						localNumber = telAccount;
						if (!((String) remoteNumbers.get(0)).contains("@")) {
							remoteNumber = (String) remoteNumbers.get(0);
						} else if (!((String) remoteNumbers.get(1)).contains("@")) {
							remoteNumber = (String) remoteNumbers.get(1);
						}
					} else if (!TextUtils.isEmpty(gmail)) {
						localNumber = gmail;
						if (((String) remoteNumbers.get(0)).contains("@")) {
							remoteNumber = (String) remoteNumbers.get(0);
						} else if (((String) remoteNumbers.get(1)).contains("@")) {
							remoteNumber = (String) remoteNumbers.get(1);
						}
					} else if (!TextUtils.isEmpty(telAccount)) {
						localNumber = telAccount;
						if (!((String) remoteNumbers.get(0)).contains("@")) {
							remoteNumber = (String) remoteNumbers.get(0);
						} else if (!((String) remoteNumbers.get(1)).contains("@")) {
							remoteNumber = (String) remoteNumbers.get(1);
						}
					}
					listener.onNumberSelectionResult(localNumber, remoteNumber);
				}
			} else if (remoteNumbers.size() > 2) {
				Logger.log("pickBothNumbers(), contact has over 2 numbers");
				showNumberSelectionDialog(isVoiceCall, remoteNumbers, listener);
			} else {
				Logger.log("pickBothNumbers(), no sip number to dial, remote number size = " + remoteNumbers.size());
				listener.onNumberSelectionResult(null, null);
			}
		}
	}

	/**
	 * Sends one invitation off the main thread, then posts a success or failure toast back through
	 * handler.
	 */
	final void sendBelrinoInvitation(final String name, final String destination) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HSInviteMessage message = new HSInviteMessage();
				message.invitee = destination;
				message.inviteeName = name;
				message.type = HSInviteMessage.InviteType.INVITE;
				ArrayList messages = new ArrayList();
				messages.add(message);
				final boolean sendEmailInvitationResult = HSEngineTiger.getInstance().getContactMgr()
						.sendEmailInvitation(messages);

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								context.getApplicationContext(),
								sendEmailInvitationResult ? R.string.invitation_sent : R.string.invitation_sent_failed,
										Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	/**
	 * Tells the user that a friend is offline on GTalk; the name fills the message.
	 */
	private void showGTalkOfflineDialog(String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getResources().getString(R.string.gtalk_offline_warning, name));
		builder.setNegativeButton(R.string.ok_got_it, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Not cancellable, so the user has to tap the button to close it.
	 */
	private void showGsmCallingAlert() {
		String message = context.getResources().getString(R.string.gsm_is_in_call);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok_got_it, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Explains that the contact cannot take voice calls. Friends get only an acknowledgement;
	 * others get an offer whose yes button sends an invitation through sendBelrinoInvitation with
	 * the current GTalk account's address.
	 */
	private void showInviteDialog(IGmailContact contact) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (contact.isFriend()) {
			builder.setMessage(context.getResources().getString(R.string.not_supported_voice_call_invite_msg,
					contact.getDisplayName()));
			builder.setNegativeButton(R.string.ok_got_it, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					return;
				}
			});
		} else {
			builder.setMessage(context.getResources().getString(R.string.not_supported_voice_call_non_friend_invite_msg,
					contact.getDisplayName(), contact.getDisplayName()));
			builder.setPositiveButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.yes_please, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					HashMap<String, String> extras = new HashMap<String, String>();
					extras.put("From", "Alerts");
					sendBelrinoInvitation(contact.getGmail(), ProvMgr.getInstance().getGTalkAccount().getGmail());
					dialog.dismiss();
				}
			});
		}

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Offers to invite a non-friend who is offline; yes sends the invitation to destination and no
	 * just closes it. The name fills two places in the message.
	 */
	private void showBelrinoInviteDialog(String name, final String destination) {
		String message = context.getResources().getString(R.string.add_to_contact_invite_msg, name, name);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(message).setPositiveButton(R.string.no_thanks,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.yes_please, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendBelrinoInvitation(name, destination);
				dialog.dismiss();
			}
		});
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = alert.create();
		dialog.show();
	}

	/**
	 * Non-cancellable network warning shown by checkBeforeMakeCall.
	 */
	private void showNetworkProblemDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.network_problem_title);
		builder.setMessage(context.getResources().getString(R.string.network_problem_warning));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok_got_it, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Lists the raw destinations as plain strings. Picking one calls selectBothNumbers with a
	 * one-entry list, so the local account follows the single-number rule and the original
	 * listener receives the pair.
	 */
	private void showNumberSelectionDialog(final boolean isVoiceCall, final ArrayList remoteNumbers,
			final INumberSelectionListener listener) {
		String[] contactNumbersString = (String[]) remoteNumbers.toArray(new String[remoteNumbers.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(isVoiceCall ? context.getString(R.string.select_number_for_call) : context
				.getString(R.string.select_number_for_message));

		builder.setItems(contactNumbersString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				ArrayList picked = new ArrayList();
				picked.add(remoteNumbers.get(index));
				selectBothNumbers(isVoiceCall, picked, listener);
			}
		});

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows RouteTypeItemHolder rows through the adapter; isVoiceCall only chooses between the
	 * call title and the message title.
	 */
	private void showRouteTypeSelectionDialog(boolean isVoiceCall, final ArrayList dataList,
			final IRouteTypeSelectionListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(isVoiceCall ? context.getString(R.string.select_number_for_call) : context
				.getString(R.string.select_number_for_message));

		RouteTypeSelectionAdapter adapter = new RouteTypeSelectionAdapter(dataList);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed first, so a listener that opens another dialog does not
				// find this one still showing.
				dialog.dismiss();
				RouteTypeItemHolder itemHolder = (RouteTypeItemHolder) dataList.get(which);
				listener.onRouteTypeSelectionResult(itemHolder.routeType, itemHolder.number);
			}
		});

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Prompts once for a display name, pre-filled with the current one. The shown flag is saved
	 * before the dialog appears, so cancelling still counts as shown. The ok button stores the
	 * text as the lion account's display name.
	 */
	private void showSipNumberSignatureDialog() {
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putBoolean(SHARED_PREF_KEY_IS_SIP_NUMBER_SIGNATURE_DIALOG_SHOWN, true).commit();
		isSipNumberSignatureDialogShown = true;
		final HSLionAccount lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
		if (lionAccount != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.sign_edit_view, null);
			final EditText text = (EditText) view.findViewById(R.id.popup_text);
			text.setText(lionAccount.getDisplayName());

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(view).setNegativeButton(R.string.ok_got_it, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(),
							Context.MODE_PRIVATE);
					// The flag is set only when the edited text differs from the stored name, so
					// confirming unchanged text leaves the flag as it was.
					if (!text.getText().toString().equals(lionAccount.getDisplayName())) {
						preferences.edit().putBoolean("sharepref_key_is_set_displayname", true).commit();
					}
					lionAccount.setDisplayName(text.getText().toString());
					dialog.dismiss();
				}
			}).setPositiveButton(R.string.cancel, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.show();
		}

	}

	/**
	 * Low-credit warning: the earn-credit button opens EarnCreditActivity, and the other button
	 * re-runs makeCall(remoteNumber, contact), which goes ahead because the alert time was just
	 * saved.
	 */
	private void showSufficientCreditsAlertDialog(final String remoteNumber, final IContactBase contact) {
		Logger.log("showSufficientCreditsAlertDialog()");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.out_of_credit_alert_message, SUFFICIENT_CREDITS_ALERT_MINUTE_THRESHOLD));
		builder.setPositiveButton(R.string.earn_credit_button_text, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(context, EarnCreditActivity.class).putExtra(
						"fromWhere", EarnCreditActivity.FromWhere.kFrom_Alert));
			}
		});
		builder.setNegativeButton(R.string.out_of_credit_alert_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				makeCall(remoteNumber, contact);
			}
		});

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * A button with a null listener still closes the dialog, because AlertDialog dismisses itself
	 * on any button tap.
	 */
	private void showUnsupportCountry(String string) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(string);
		builder.setPositiveButton(R.string.ok_got_it, null);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows the account and an input field; the ok button logs the phone manager in with the
	 * account and the entered text, and cancel has no listener and only closes the dialog.
	 */
	private void showVerifyGtalkAccountAlert(final String account) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.popup_verify_account, null);
		TextView emailView = (TextView) view.findViewById(R.id.account);
		emailView.setText(account);
		final EditText editText = (EditText) view.findViewById(R.id.popup_text);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view).setPositiveButton(R.string.cancel, null).setNegativeButton(R.string.ok_got_it, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HSEngineTiger.getInstance().getPhoneMgr().login(account, editText.getText().toString());
			}
		});

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Opens a messaging screen from a background thread so that the message lookup stays off the
	 * main thread. Existing messages with the contact lead to the chat screen; no messages or a
	 * null contact lead to the new-message screen. Both screens get the numbers, the route, the
	 * contact when present, and the caller's class name as father_activity.
	 */
	final void startActivityToNewMessageOrChat(final String localNumber, final String remoteNumber,
			final IPhoneMgr.RouteType routeType, final IContactBase contact) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reset first so that a list from an earlier request is not reused when contact is
				// null.
				messageList = null;
				if (contact != null) {
					messageList = HSEngineTiger.getInstance().getMessageMgr()
							.getMessages(contact, 50, Long.MAX_VALUE);
				}

				Intent intent;
				if (messageList != null && messageList.size() > 0) {
					intent = new Intent(context, MultiMediaChatActivity.class);
					Logger.log("sendMessageOrChat(), To chat UI, from = " + localNumber + "--to = " + remoteNumber
							+ "--routeType = " + routeType);
				} else {
					intent = new Intent(context, SendMessageActivity.class);
					Logger.log("sendMessageOrChat(), To newMessageUI, from = " + localNumber + "--to = "
							+ remoteNumber + "--routeType = " + routeType);
				}

				if (contact != null) {
					intent.putExtra("contact", contact);
				}
				intent.putExtra("local_number", localNumber);
				intent.putExtra("remote_number", remoteNumber);
				intent.putExtra("route_type", routeType);

				intent.putExtra("father_activity", context.getClass().getSimpleName());
				context.startActivity(intent);
			}
		}).start();

	}

	/**
	 * Uses getLocalAccount for the local side; with no lion account the local number is null and
	 * the screen still opens.
	 */
	private void startActivityToSendSipSms(String remoteNumber, IContactBase contact, IPhoneMgr.RouteType routeType) {
		HSLionAccount lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
		String localNumber = lionAccount == null ? null : getLocalAccount(lionAccount, remoteNumber);
		startActivityToNewMessageOrChat(localNumber, remoteNumber, routeType, contact);
	}

	/**
	 * Needs a GTalk account for the local address; without one it records NoGoogleAccount and
	 * stops. With an account, the screen opens only for the XMPP_TO_XMPP route.
	 */
	private void startActivityToSendXMPPMessage(String remoteNumber, IContactBase contact, IPhoneMgr.RouteType routeType) {
		Logger.log("sendXMPPMessage(), to = " + remoteNumber + ", contact = " + contact + ", route type = " + routeType);
		addMessageTypeFlurry("XMPP");
		IGTalkAccount account = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
		if (account == null) {
			Logger.log("sendXMPPMessage(), gtalk account is null");
			addSendMessageFailedFlurry("NoGoogleAccount");
		} else {
			String localNumber = account.getGmail();
			if (RouteType.XMPP_TO_XMPP == routeType) {
				startActivityToNewMessageOrChat(localNumber, remoteNumber, routeType, contact);
			}
		}
	}
	
	/**
	 * Public hook for asking for a display name before a route is used; the prompt appears only in
	 * the cases needShowSipNumberSignatureDialog allows.
	 */
	public void checkSignatureSet(RouteType routeType){
		if (needShowSipNumberSignatureDialog(routeType)) {
			showSipNumberSignatureDialog();
		}
	}

	/**
	 * Ringing and off-hook both count as being in a GSM call, while idle and any unlisted state do
	 * not. The system service comes from the app-wide AppContext, not from this handler's context.
	 */
	public boolean isGSMCalling() {
		TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		switch (telephonyManager.getCallState()) {
		case TelephonyManager.CALL_STATE_RINGING:
		case TelephonyManager.CALL_STATE_OFFHOOK:				
			return true;
		case TelephonyManager.CALL_STATE_IDLE:
		default:
			return false;
		}
	}

	/**
	 * Main call entry for a contact. It clears the recorder, tags the source, runs
	 * checkBeforeMakeCall and then branches on the contact type. Choices made in dialogs come back
	 * through other makeCall overloads, which run their own checks and analytics after this
	 * method's finally has already committed.
	 */
	public void makeCall(IContactBase contact) {
		flurryRecorder.clear();
		try {
			Logger.log("makeCall(), contact = " + contact);
			addFromItemOfCallStartFlurry(ownerTag);

			if (!checkBeforeMakeCall()) {
				return;
			}

			// A non-friend Gmail contact can only be reached over XMPP; a friend chooses between a
			// SIP row and a GTalk row carrying their address.
			if (contact instanceof IGmailContact) {
				if (!contact.isFriend()) {
					makeXMPPCall(contact);
					return;
				}

				ArrayList dataList = new ArrayList();
				dataList.add(new RouteTypeItemHolder(RouteType.SIP_TO_SIP, "", context.getString(R.string.sip_call)));
				dataList.add(new RouteTypeItemHolder(RouteType.XMPP_TO_XMPP, context.getString(R.string.gtalk_call),
						((IGmailContact) contact).getGmail()));

				showRouteTypeSelectionDialog(true, dataList, new IRouteTypeSelectionListener() {
					@Override
					public void onRouteTypeSelectionResult(RouteType routeType, String number) {
						Logger.log("makeCall(), route type = " + routeType + ", to = " + number);

						if (RouteType.SIP_TO_SIP == routeType) {
							makeCall(contact, routeType);
						} else {
							makeXMPPCall(number, contact);
						}
					}
				});

			} else if (contact instanceof IPhoneContact) {
				ArrayList<HSContactContent> phoneNumbers = ((IPhoneContact) contact).getPhoneNumbers();
				// A friend with no phone numbers is called over SIP directly, without a dialog.
				if (phoneNumbers.size() == 0 && contact.isFriend()) {
					makeSipCall(RouteType.SIP_TO_SIP, contact);
					return;
				}

				final ArrayList dataList = new ArrayList();
				// Friends get a SIP row first, followed by one row per phone number.
				if (contact.isFriend()) {
					dataList.add(new RouteTypeItemHolder(RouteType.SIP_TO_SIP, "", context.getString(R.string.sip_call)));
				}

				for (HSContactContent phoneContactContent : phoneNumbers) {					
					RouteType routeType = predictRouteTypeByNumber(phoneContactContent.getValue(), true);
					RouteType modfiedRouteType;
					// A number row keeps XMPP_TO_NUMBER only when the predictor returns it; every
					// other result, including XMPP_TO_XMPP for a value with @, becomes
					// SIP_TO_NUMBER.
					if(RouteType.XMPP_TO_NUMBER == routeType){
						modfiedRouteType = RouteType.XMPP_TO_NUMBER;
					}else{
						modfiedRouteType = RouteType.SIP_TO_NUMBER;
					}
					dataList.add(new RouteTypeItemHolder(modfiedRouteType, phoneContactContent.getType(),
							phoneContactContent.getValue()));					
				}

				showRouteTypeSelectionDialog(true, dataList, new IRouteTypeSelectionListener() {
					@Override
					public void onRouteTypeSelectionResult(RouteType routeType, String number) {
						Logger.log("makeCall(), route type = " + routeType + ", to = " + number);

						// Number rows go through makeCall(String, IContactBase), which repeats
						// route prediction and the credit check; the SIP row goes through
						// makeCall(IContactBase, RouteType).
						if (RouteType.SIP_TO_SIP != routeType) {
							makeCall(number, contact);
						} else {
							makeCall(contact, routeType);
						}
					}
				});

			} else if (contact instanceof IDummyContact) {
				// A dummy contact whose display name contains @ is treated as a SIP address and
				// dialled over SIP_TO_SIP.
				if (contact.getDisplayName().contains("@")) {
					makeSipCall(RouteType.SIP_TO_SIP, contact);
					return;
				}

				if (contact.isFriend()) {
					final ArrayList dataList = new ArrayList();
					dataList.add(new RouteTypeItemHolder(RouteType.SIP_TO_SIP, "", context.getString(R.string.sip_call)));

					RouteType routeType = predictRouteTypeByNumber(contact.getDisplayName(), true);
					RouteType modifiedRouteType;
					if(RouteType.XMPP_TO_NUMBER == routeType){
						modifiedRouteType = RouteType.XMPP_TO_NUMBER;
					}else{
						modifiedRouteType = RouteType.SIP_TO_NUMBER;
					}					
					dataList.add(new RouteTypeItemHolder(modifiedRouteType, context.getString(R.string.phone_number), contact.getDisplayName()));
					showRouteTypeSelectionDialog(true, dataList, new IRouteTypeSelectionListener() {
						@Override
						public void onRouteTypeSelectionResult(RouteType routeType, String number) {
							if (RouteType.SIP_TO_SIP == routeType) {
								makeCall(contact, routeType);
							} else {
								makeCall(number, contact);
							}
						}
					});
				} else {
					// Non-friend dummy numbers skip the dialog; a SIP call needs the lion account
					// and otherwise ends with only a log line.
					RouteType routeType = predictRouteTypeByNumber(contact.getDisplayName(), true);
					if (RouteType.XMPP_TO_NUMBER == routeType) {
						makeXMPPCall(contact.getDisplayName(), contact);
					} else {
						HSLionAccount lionAccount =
								HSEngineTiger.getInstance().getProvMgr().getLionAccount();
						if (lionAccount == null) {
							Logger.log("makeCall(), dial a Sip call but lion account is null");
							return;
						}
						String localNumber = getLocalAccount(lionAccount, contact.getDisplayName());
						makeSipCall(localNumber, contact.getDisplayName(), RouteType.SIP_TO_NUMBER,
								contact);
					}
				}
			}
		} finally {
			// Commits only a non-empty event set, then clears it so the next entry starts empty,
			// even after an early return.
			if (!flurryRecorder.isEmpty()) {
				flurryRecorder.commit();
			}
			flurryRecorder.clear();
		}
	}

	/**
	 * Sends a contact to the SIP or XMPP flow for a route already chosen; both SIP routes go
	 * through number selection, and both XMPP routes go through makeXMPPCall(IContactBase), which
	 * may show its own dialog.
	 */
	public void makeCall(IContactBase contact, IPhoneMgr.RouteType routeType) {
		Logger.log("makeCall(), contact = " + contact + ", route type = " + routeType);
		flurryRecorder.clear();
		try {
			addFromItemOfCallStartFlurry(ownerTag);

			if (!checkBeforeMakeCall()) {
				return;
			}

			if (RouteType.SIP_TO_NUMBER == routeType || RouteType.SIP_TO_SIP == routeType) {
				makeSipCall(routeType, contact);
			} else if (RouteType.XMPP_TO_NUMBER == routeType || RouteType.XMPP_TO_XMPP == routeType) {
				makeXMPPCall(contact);
			}
		} finally {
			if (!flurryRecorder.isEmpty()) {
				flurryRecorder.commit();
			}
			flurryRecorder.clear();
		}
	}

	/**
	 * Call entry for a typed number. After the GSM and network checks it looks up a matching
	 * contact, which may be null, and predicts the route. Routes other than SIP_TO_NUMBER return
	 * before the credit check. A SIP call uses the lion account's local account; without a lion
	 * account an XMPP call is tried when a GTalk account exists.
	 */
	public void makeCall(String remoteNumber) {
		flurryRecorder.clear();
		try {
			addFromItemOfCallStartFlurry(ownerTag);

			if (!checkBeforeMakeCall()) {
				return;
			}

			IContactMgr contactMgr = HSEngineTiger.getInstance().getContactMgr();
			IContactBase contact = contactMgr.searchContact(remoteNumber, IContactMgr.SearchType.BY_NUMBER);
			RouteType routeType = predictRouteTypeByNumber(remoteNumber, true);
			if (RouteType.XMPP_TO_NUMBER == routeType) {
				makeXMPPCall(remoteNumber, null);
			}

			if (RouteType.SIP_TO_NUMBER != routeType) {
				return;
			}

			if (needShowInSufficientCreditsDialog(remoteNumber, contact)) {
				Logger.log("ShowInSufficientCreditsDialog");
				return;
			}

			HSLionAccount lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
			if (lionAccount != null) {
				String localNumber = getLocalAccount(lionAccount, remoteNumber);
				makeSipCall(localNumber, remoteNumber, routeType, contact);
			} else {
				Logger.log("pickBothNumbers(), dial a Sip call but lion account is null");
				IGTalkAccount gtalkAccount = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
				if (gtalkAccount != null) {
					makeXMPPCall(remoteNumber, contact);
				}
			}

		} finally {
			if (!flurryRecorder.isEmpty()) {
				flurryRecorder.commit();
			}
			flurryRecorder.clear();
		}
	}

	/**
	 * Call entry with a number and a contact but no local account. Only SIP_TO_NUMBER routes get
	 * the credit check; the route and local account then go to makeCall(String, String, RouteType,
	 * IContactBase), which runs the GSM and network checks and handles analytics, since this
	 * method does not touch the recorder itself.
	 */
	public void makeCall(String remoteNumber, IContactBase contact) {
		RouteType routeType = predictRouteTypeByNumber(remoteNumber, true);
		if (routeType == RouteType.SIP_TO_NUMBER && needShowInSufficientCreditsDialog(remoteNumber, contact)) {
			Logger.log("ShowInSufficientCreditsDialog");
			return;
		}

		HSLionAccount lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
		if (lionAccount == null) {
			Logger.log("pickBothNumbers(), dial a Sip call but lion account is null");
			IGTalkAccount gtalkAccount = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
			if (gtalkAccount != null) {
				makeXMPPCall(remoteNumber, contact);
			}
		} else {
			String localNumber = getLocalAccount(lionAccount, remoteNumber);
			makeCall(localNumber, remoteNumber, routeType, contact);
		}
	}

	/**
	 * 已选择号码时的呼叫入口。
	 */
	public void makeCall(String localNumber, String remoteNumber, RouteType routeType, IContactBase contact) {
		// Sends the call to the SIP or XMPP flow by route after the GSM and network checks; SIP
		// uses both numbers as given, while XMPP takes its local side from the GTalk account.
		flurryRecorder.clear();
		try {
			addFromItemOfCallStartFlurry(ownerTag);

			if (!checkBeforeMakeCall()) {
				return;
			}

			if (RouteType.SIP_TO_NUMBER == routeType || RouteType.SIP_TO_SIP == routeType) {
				makeSipCall(localNumber, remoteNumber, routeType, contact);
			} else if (RouteType.XMPP_TO_NUMBER == routeType || RouteType.XMPP_TO_XMPP == routeType) {
				makeXMPPCall(remoteNumber, contact);
			}
		} finally {
			if (!flurryRecorder.isEmpty()) {
				flurryRecorder.commit();
			}
			flurryRecorder.clear();
		}
	}

	/**
	 * Meant to be called from the owner's onStop so the dialog does not outlive the visible
	 * screen.
	 */
	public void onStop() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public IPhoneMgr.RouteType predictRouteTypeByNumber(String remoteNumber, boolean shouldModify) {
		Logger.log("predictRouteTypeByNumber () ");
		RouteType routeType = null;
		if(remoteNumber.contains("@")){
			Logger.log("number is gtalk = "+remoteNumber);
			routeType = RouteType.XMPP_TO_XMPP;
		}else{
			routeType = RouteType.SIP_TO_NUMBER;
		}
		return routeType;
	}

	/**
	 * Hands a message to the phone manager and reports whether it was handed over, not whether it
	 * was delivered. An empty remote number returns false. A missing route defaults to
	 * SIP_TO_NUMBER, and XMPP_TO_NUMBER is sent as SIP_TO_NUMBER. An XMPP_TO_XMPP message needs a
	 * GTalk account, otherwise the method returns false.
	 */
	public boolean sendMessage(final String localNumber, final String remoteNumber,
			IPhoneMgr.RouteType routeType, IMessageContent content) {
		if (TextUtils.isEmpty(remoteNumber)) {
			Logger.log("remoteNumber is null !");
			return false;
		}

		if (routeType == null) {
			routeType = RouteType.SIP_TO_NUMBER;
		}

		if (routeType == RouteType.XMPP_TO_NUMBER) {
			routeType = RouteType.SIP_TO_NUMBER;
		}

		if (routeType == RouteType.XMPP_TO_NUMBER && remoteNumber.startsWith("+")
				&& !PhoneNumberFormatter.isUSorCANumber(remoteNumber)) {
			showUnsupportCountry(context.getResources().getString(R.string.country_not_supported_warning,
					PhoneNumberFormatter.getFormattedNumber(remoteNumber)));
			return false;
		}

		if (routeType == RouteType.XMPP_TO_NUMBER || routeType == RouteType.XMPP_TO_XMPP) {
			IGTalkAccount account = ProvMgr.getInstance().getGTalkAccount();
			if (account == null) {
				Logger.log("makeGVoiceCall(), account is null");
				return false;
			}
		}

		HSEngineTiger.getInstance().getPhoneMgr().sendMessage(routeType, localNumber, remoteNumber, content);
		return true;
	}

	/**
	 * Shown when credit is zero or buys less than one unit at the destination rate; the
	 * earn-credit button opens EarnCreditActivity, and the cancel button just closes the dialog.
	 */
	public void showNoCreditsAlertDialog() {
		Logger.log("showSufficientCreditsAlertDialog()");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.no_credit_alert_message));
		builder.setPositiveButton(R.string.earn_credit_button_text, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(context, EarnCreditActivity.class).putExtra(
						"fromWhere", EarnCreditActivity.FromWhere.kFrom_Alert));
			}
		});
		builder.setNegativeButton(R.string.no_credit_alert_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Message entry for a contact, shaped like makeCall(IContactBase). Non-friend Gmail contacts
	 * go over XMPP and friends choose SIP or GTalk. Phone contacts get a SIP row when they are
	 * friends plus one SIP_TO_NUMBER row per number, and friends without numbers go straight to
	 * SIP. Other contacts use SIP when they are friends, otherwise their display name with a
	 * predicted route.
	 */
	public void startActivityToSendMessage(IContactBase contact) {
		if (contact instanceof IGmailContact) {
			if (!contact.isFriend()) {
				startActivityToSendMessage(
						((IGmailContact) contact).getGmail(), RouteType.XMPP_TO_XMPP, contact);
			}else{
				final ArrayList dataList = new ArrayList();
				dataList.add(new RouteTypeItemHolder(RouteType.SIP_TO_SIP, "", context.getString(R.string.sip_message)));
				dataList.add(new RouteTypeItemHolder(RouteType.XMPP_TO_XMPP, context.getString(R.string.gtalk_call), ((IGmailContact) contact).getGmail())); 
				showRouteTypeSelectionDialog(false, dataList, new IRouteTypeSelectionListener() {
					@Override
					public void onRouteTypeSelectionResult(RouteType routeType, String number) {
						Logger.log("makeCall(), route type = " + routeType + ", to = " + number);
						if (RouteType.SIP_TO_SIP == routeType) {
							startActivityToSendSipMessage(contact, RouteType.SIP_TO_SIP);
						} else {
							startActivityToSendMessage(number, RouteType.XMPP_TO_XMPP, contact);
						}
					}
				});
			}
		} else if (contact instanceof IPhoneContact) {
			ArrayList<HSContactContent> phoneNumbers = ((IPhoneContact) contact).getPhoneNumbers();
			if (phoneNumbers.size() == 0 && contact.isFriend()) {
				startActivityToSendSipMessage(contact, RouteType.SIP_TO_SIP);
				return;
			}
			final ArrayList dataList = new ArrayList();
			if(contact.isFriend()){
				dataList.add(new RouteTypeItemHolder(RouteType.SIP_TO_SIP, "", context.getString(R.string.sip_message)));
			}
			for (HSContactContent phoneContactContent : phoneNumbers) {
				dataList.add(new RouteTypeItemHolder(RouteType.SIP_TO_NUMBER, phoneContactContent.getType(), 
						phoneContactContent.getValue()));
			}
			showRouteTypeSelectionDialog(false, dataList, new IRouteTypeSelectionListener() {
				@Override
				public void onRouteTypeSelectionResult(RouteType routeType, String number) {
					Logger.log("makeCall(), route type = " + routeType + ", to = " + number);
					if (RouteType.SIP_TO_SIP == routeType) {
						startActivityToSendSipMessage(contact, RouteType.SIP_TO_SIP);
					} else {
						startActivityToSendMessage(number, routeType, contact);
					}
				}
			});
		} else {
			if(contact.isFriend()){
				startActivityToSendSipMessage(contact, RouteType.SIP_TO_SIP);
			}else{
				startActivityToSendMessage(contact.getDisplayName() , contact);
			}
		}
	}

	/**
	 * Predicts the route from the destination, so an address containing @ goes over XMPP_TO_XMPP
	 * and anything else goes as SIP_TO_NUMBER.
	 */
	public void startActivityToSendMessage(String remoteNumber, IContactBase contact) {
		startActivityToSendMessage(remoteNumber, predictRouteTypeByNumber(remoteNumber, false), contact);
	}

	/**
	 * For SIP_TO_NUMBER it checks credit against SMS rates before opening the screen; SIP_TO_SIP
	 * picks numbers first, and the XMPP routes need a GTalk account. Example: credit 0.05 at rate
	 * 0.1 gives 0.5 messages, so the no-credit alert shows instead of the screen.
	 */
	public void startActivityToSendMessage(String remoteNumber, IPhoneMgr.RouteType routeType, IContactBase contact) {
		flurryRecorder.clear();
		try {
			if (RouteType.SIP_TO_NUMBER == routeType) {
				Logger.log("send sip to number message");
				float credit = VirtualCurrencyMgr.getInstance().getCredit();
				if (credit == 0) {
					showNoCreditsAlertDialog();
					return;
				}
				String countryNumber = Utils.getCompletedNumber(remoteNumber);
				SmsRateManager smsRateManager = SmsRateManager.getInstance(context);
				CallingRate callingRate = smsRateManager.getRateFromFormattedNumber(countryNumber);
				if (callingRate != null) {
					String callingRateString = callingRate.getRate();
					if (!TextUtils.isEmpty(callingRateString)) {
						float callingRateFloat = Float.parseFloat(callingRateString);
						if (credit / callingRateFloat < 1) {
							showNoCreditsAlertDialog();
							return;
						}
					}
				}
				startActivityToSendSipSms(remoteNumber, contact, routeType);
			} else if (RouteType.SIP_TO_SIP == routeType) {
				startActivityToSendSipMessage(contact, routeType);
			} else if (RouteType.XMPP_TO_NUMBER == routeType || RouteType.XMPP_TO_XMPP == routeType) {
				startActivityToSendXMPPMessage(remoteNumber, contact, routeType);
			}
		} finally {
			if (!flurryRecorder.isEmpty()) {
				flurryRecorder.commit();
			}
			flurryRecorder.clear();
		}

	}

	/**
	 * Lists the contact's SIP destinations, resolves the local account through selectBothNumbers,
	 * then opens the chat or new-message screen with whatever pair the listener receives.
	 */
	public void startActivityToSendSipMessage(IContactBase contact, final IPhoneMgr.RouteType routeType) {
		final IContactBase sipContact = contact;
		selectBothNumbers(false, getSipNumber(contact), new INumberSelectionListener() {
			@Override
			public void onNumberSelectionResult(String localNumber, String remoteNumber) {
				Logger.log("sendSipMessage(), onSelectionResult(), from = " + localNumber + ", to = " + remoteNumber);
				startActivityToNewMessageOrChat(localNumber, remoteNumber, routeType, sipContact);
			}
		});
	}
	
}
