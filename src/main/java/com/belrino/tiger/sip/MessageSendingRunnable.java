/*
 * Sends one outgoing chat message over SIP on the phone's work thread. The processor prepares the
 * payload, either directly in run() or later through the listener set in the constructor, and both
 * paths reach sendMessage. sendMessage fails at once when there is no network; otherwise it sends
 * straight away if registration is connected, or waits up to five seconds for it to come online.
 * sendSipMessage wraps the payload in JSON and adds a push-alert subject for SIP-to-SIP routes. It
 * then hands the message to the SIP service and records the returned session id in the sender's
 * map. A delayed task then marks the message FAIL if it is still SENDING after the sender's
 * timeout.
 */
package com.belrino.tiger.sip;

import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessage.MessageState;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.message.MessageBase;
import com.belrino.tiger.message.MessageFlurryRecorder;
import com.belrino.tiger.message.MessageMgr;
import com.belrino.tiger.message.MessageProcessor;
import com.belrino.tiger.message.MessageProcessor.IMessageSendingListener;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.utils.Utils;

import java.util.Locale;

import org.doubango.ngn.sip.NgnSipSession;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MessageSendingRunnable implements Runnable {
	MessageBase msg;
	MessageProcessor msgProcessor;
	private IMessageSendingListener listener;
	final SipMessageSender sender;
	/**
	 * Milliseconds sendMessage waits for registration to come online before its timeout task runs.
	 */
	private static final long DURATION_WAITING_SIP_ONLINE = 5000L;
	/**
	 * Longest second localisation argument kept in the push alert; longer values are cut to their
	 * first 30 characters.
	 */
	private static final int SUBJECT_MAX_LENGTH = 30;

	public MessageSendingRunnable(SipMessageSender sender, MessageBase msg, MessageProcessor msgProcessor) {
		this.sender = sender;
		// Set on the processor so that, when it delivers prepared content later, the message takes
		// the same sendMessage path run() uses, with the processor's current loc key and argument.
		this.listener = new IMessageSendingListener() {
			public void onMessageSendingFinished(String sendContent) {
				Logger.log("onMessageSendingFinished(), sending content = " + sendContent);
				sendMessage(MessageSendingRunnable.this.msgProcessor.getLocKey(),
				        MessageSendingRunnable.this.msgProcessor.getSecondLocArg(), sendContent);
			}
		};
		this.msg = msg;
		this.msgProcessor = msgProcessor;
		this.msgProcessor.setListener(this.listener);
	}

	/**
	 * For SIP_TO_SIP the body holds the session id as fromMsgId, the lower-cased content-type name
	 * as type, and the payload under a key of that same name, so a text "hi" gives type "text" and
	 * text "hi". Sticker, image and audio payloads must themselves be JSON objects, or the
	 * JSONException sends the caller to its FAIL branch. Other routes get only a text key holding
	 * the raw content.
	 */
	private String getSipContent(String content) throws JSONException {
		JSONObject json = new JSONObject();
		if (this.msg.getRouteType() == RouteType.SIP_TO_SIP) {
			json.put("fromMsgId", this.msg.getSessionId());
			json.put("type", this.msg.getContent().getContentType().toString().toLowerCase(Locale.ENGLISH));
			switch (this.msg.getContent().getContentType()) {
			case STICKER:
			case IMAGE:
			case AUDIO:
				json.put(this.msg.getContent().getContentType().toString().toLowerCase(Locale.ENGLISH), new JSONObject(content));
				break;
			case TEXT:
				json.put(this.msg.getContent().getContentType().toString().toLowerCase(Locale.ENGLISH), content);
				break;
			default:
				Logger.log("sendMessage(), unknown message content type");
			}
		} else {
			json.put(IMessage.ContentType.TEXT.toString().toLowerCase(Locale.ENGLISH), content);
		}
		return json.toString();
	}

	/**
	 * Returns null for SIP_TO_NUMBER; otherwise a type-0 JSON subject whose pushAlert is the
	 * Base64 (DEFAULT flags) of an alert object holding loc-key and loc-args, with the args
	 * starting with the $ContactName$ placeholder.
	 */
	private String getSipSubject(String locKey, String secondLocArg) throws JSONException {
		String subjectStr = null;
		if (this.msg.getRouteType() == RouteType.SIP_TO_NUMBER) {
			return subjectStr;
		}
		JSONObject subject = new JSONObject();
		subject.put("type", 0);
		JSONObject alert = new JSONObject();
		JSONArray localizedArray = new JSONArray();
		localizedArray.put("$ContactName$");
		if (!TextUtils.isEmpty(secondLocArg)) {
			// A 45-character argument becomes its first 30 characters; an empty or null argument
			// adds no second entry.
			String argString = secondLocArg.length() > SUBJECT_MAX_LENGTH ? secondLocArg.substring(0, SUBJECT_MAX_LENGTH) : secondLocArg;
			localizedArray.put(argString);
		}
		alert.put("loc-args", localizedArray);
		alert.put("loc-key", locKey);
		subject.put("pushAlert", Base64.encodeToString(alert.toString().getBytes(), 0));
		Logger.log("sendMessageIntenal(), json push alert = " + alert.toString());
		subjectStr = subject.toString();

		return subjectStr;
	}

	/**
	 * Called from sendMessage directly, or from its online observer or timeout task, always with
	 * the content prepared by the processor.
	 */
	final void sendSipMessage(String locKey, String secondLocArg, String sendContent) {
		String content;
		try {
			content = getSipContent(sendContent);
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.log("sendMessageInternal(), create json string failed, JSONException happens");
			this.sender.updateSendResult(this.msg, MessageState.FAIL);
			return;
		}

		if (TextUtils.isEmpty(content)) {
			Logger.log("sendMessageInternal(), sip content is null");
			return;
		}
		String subjectStr = null;
		// Only SIP-to-SIP messages carry a subject, and a missing or failed subject stops the
		// send.
		if (RouteType.SIP_TO_SIP == this.msg.getRouteType()) {
			try {
				subjectStr = getSipSubject(locKey, secondLocArg);
			} catch (JSONException e2) {
				e2.printStackTrace();
				Logger.log("sendMessageInternal(), JSONException happens when getting subject");
				return;
			}
			if (TextUtils.isEmpty(subjectStr)) {
				Logger.log("sendMessageInternal(), subject is null");
				return;
			}
		}
		// Addresses containing @ are used as they are; anything else is treated as a number and
		// completed by Utils.
		String to = this.msg.getTo().contains("@") ? this.msg.getTo() : Utils.getCompletedNumber(this.msg.getTo());

		Logger.log("sendMessageInternal(), from = " + this.msg.getFrom() + ", to = " + this.msg.getTo() + ", sip content = "
		        + content + ", subject = " + subjectStr);
		String localUri = Utils.getLocalPublicId(this.msg.getLocalName());
		if (TextUtils.isEmpty(localUri)) {
			Logger.log("sendMessageInternal(), account " + this.msg.getLocalName() + " is not found");
			// Failed here: it returned with the message left SENDING for good.
			this.sender.updateSendResult(this.msg, MessageState.FAIL);
			return;
		}
		String remoteUri = SipUtils.getRemoteUri(this.msg.getFrom(), to, this.msg.getRouteType(), EngineTigerImpl.getInstance()
		        .getConfig().getAppId().get());
		long sessionId = this.sender.sipService.sendTextMessage(localUri, remoteUri, content, "application/json", subjectStr);
		Logger.log("sendMessageInternal(), session id = " + sessionId);

		// Lets SipMessageSender.getMessageId turn the returned session id back into this message's
		// id.
		this.sender.messageIDMap.put(Long.valueOf(sessionId), this.msg.getId());

		// After MESSAGE_SENDING_TIMEOUT (50 s) the message is re-read from MessageMgr and marked
		// FAIL only if it is still SENDING, so any state set in the meantime is left alone.
		this.sender.sipPhone.getWorkThreadHandler().postDelayed(new Runnable() {
			public void run() {
				IMessage imsg = MessageMgr.getInstance().getMessage(MessageSendingRunnable.this.msg.getId());
				if ((imsg != null) && (IMessage.MessageState.SENDING == imsg.getMessageState())) {
					MessageSendingRunnable.this.sender.updateSendResult((MessageBase) imsg, MessageState.FAIL);
				}
			}
		}, SipMessageSender.MESSAGE_SENDING_TIMEOUT);
	}

	/**
	 * Does nothing without a processor; an empty prepared result stops here without sending or
	 * changing the message state.
	 */
	public void run() {
		Logger.log("MessageSendingRunnable::run(), message = " + this.msg);

		if (this.msgProcessor != null) {
			String sendContent = this.msgProcessor.prepareMessageInfo();
			if (TextUtils.isEmpty(sendContent)) {
				Logger.log("MessageSendingRunnable::run(), send content is empty or null after prepare message info which means NOT prepare well, message = "
				        + this.msg);
				return;
			}
			sendMessage(this.msgProcessor.getLocKey(), this.msgProcessor.getSecondLocArg(), sendContent);
		}
	}

	/**
	 * Records the send attempt for analytics under a route label, then checks the network before
	 * it looks at registration.
	 */
	protected void sendMessage(final String locKey, final String secondLocArg, final String sendContent) {
		Logger.log("sendMessage(), loc key = " + locKey + ", second loc arg = " + secondLocArg + ", send content = " + sendContent);
		String routeType;
		if (RouteType.SIP_TO_SIP == this.msg.getRouteType()) {
			routeType = "SIP";
		} else {
			routeType = "Mo+SMS";
		}
		MessageFlurryRecorder.recordMessageSentFlurry(routeType, this.msg);

		// With no network the message is marked FAIL_NO_NETWORK immediately and no SIP work is
		// started.
		if (!Utils.isNetworkConnected(sender.sipPhone.getContext())) {
			Logger.log("sendMessage(), network is not connected, failed");
			sender.updateSendResult(msg, IMessage.MessageState.FAIL_NO_NETWORK);
			MessageFlurryRecorder.recordSendMessageFailedFlurry(routeType, "NetworkFailure", this.msg.getContent().getContentType());
			return;
		}

		Logger.log("sendMessage(), connection state = " + this.sender.sipService.getRegistrationState());
		if (this.sender.sipService.getRegistrationState() == NgnSipSession.ConnectionState.CONNECTED) {
			sendSipMessage(locKey, secondLocArg, sendContent);
		} else {
			// Wait for the SIP registration to come online, or give up after a timeout
			final IPhoneMgr.IOnlineStatusObserver observer = new IPhoneMgr.IOnlineStatusObserver() {
				// Reacts only to ONLINE. It unregisters itself and cancels the pending timeout,
				// which was queued with the message as its token, before sending, so the message
				// goes out once.
				public void onStatusChanged(IPhoneMgr.OnlineStatus newStatus, IPhoneMgr.OnlineStatus oldStatus, int reason) {
					if (OnlineStatus.ONLINE == newStatus) {
						Logger.log("sendMessage(), status changed to ONLINE, send it");
						MessageSendingRunnable.this.sender.sipPhone.getSipRegister().removeStatusListener(this);
						MessageSendingRunnable.this.sender.sipPhone.getWorkThreadHandler().removeCallbacksAndMessages(msg);
						MessageSendingRunnable.this.sendSipMessage(locKey, secondLocArg, sendContent);
					}
				}
			};
			this.sender.sipPhone.getSipRegister().addStatusLinstener(observer);

			// Timeout task: after five seconds it unregisters the observer. If the phone reports
			// ONLINE anyway it sends; otherwise it marks the message FAIL and records a
			// SipNotConnected failure.
			Message message = Message.obtain(this.sender.sipPhone.getWorkThreadHandler(), new Runnable() {
				public void run() {
					Logger.log("sendMessage(), timeout happens, current status = "
					        + MessageSendingRunnable.this.sender.sipPhone.getOnlineStatus());

					MessageSendingRunnable.this.sender.sipPhone.getSipRegister().removeStatusListener(observer);
					if (OnlineStatus.ONLINE == MessageSendingRunnable.this.sender.sipPhone.getOnlineStatus()) {
						MessageSendingRunnable.this.sendSipMessage(locKey, secondLocArg, sendContent);
					} else {
						MessageSendingRunnable.this.sender.updateSendResult(MessageSendingRunnable.this.msg,
						        MessageState.FAIL);
						MessageFlurryRecorder.recordSendMessageFailedFlurry(
								(RouteType.SIP_TO_SIP == msg.getRouteType()) ? "SIP" : "Mo+SMS",
						                "SipNotConnected", MessageSendingRunnable.this.msg.getContent().getContentType());
					}
				}
			});
			// The message object is the token that lets removeCallbacksAndMessages(msg) find and
			// cancel this timeout.
			message.obj = this.msg;
			// Drops any earlier timeout queued for the same message so that only one is pending.
			this.sender.sipPhone.getWorkThreadHandler().removeCallbacksAndMessages(this.msg);
			this.sender.sipPhone.getWorkThreadHandler().sendMessageDelayed(message, DURATION_WAITING_SIP_ONLINE);
			// A login is forced only when registration is not already CONNECTING, so no second
			// attempt starts while one is in progress.
			if (this.sender.sipService.getRegistrationState() != NgnSipSession.ConnectionState.CONNECTING)
				this.sender.sipPhone.getSipRegister().forceLogin();
		}
	}
}
