/*
 * Sends chat messages and delivery receipts through the SIP service taken from the phone's engine.
 * sendMessage builds a processor and posts a MessageSendingRunnable to the phone's work thread.
 * Those runnables report back through updateSendResult and store session ids in messageIDMap.
 * sendReceipt posts a task that batches pending receipt messages. For each receipt it records,
 * under its SIP session id, which message ids it covered, for lookup through getReceiptUuidList
 * and removeReceiptUuidList.
 */
package com.belrino.tiger.sip;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.message.MessageBase;
import com.belrino.tiger.message.MessageMgr;
import com.belrino.tiger.message.MessageProcessor;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.utils.Utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnSipSession;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SipMessageSender {
	INgnSipService sipService;
	SipPhone sipPhone;
	/**
	 * SIP session id (Long) to local message id, filled by MessageSendingRunnable after each send.
	 */
	ConcurrentHashMap messageIDMap;
	/**
	 * SIP session id (Long) to a copy of the message session ids acknowledged by that receipt.
	 */
	ConcurrentHashMap receiptUuidListMap;
	
	/**
	 * Milliseconds after a send before a message still SENDING is marked FAIL.
	 */
	static long MESSAGE_SENDING_TIMEOUT = 50000;

	public SipMessageSender(SipPhone sipPhone) {
		this.sipPhone = sipPhone;
		sipService = this.sipPhone.getNgnEngine().getSipService();
		messageIDMap = new ConcurrentHashMap();
		receiptUuidListMap = new ConcurrentHashMap();

	}

	/**
	 * Updates the in-memory message first, then the stored state through MessageMgr.
	 */
	final void updateSendResult(MessageBase msg, IMessage.MessageState status) {
		Logger.log("updateSendResult(), msg = " + msg + ", msg state = " + status);
		msg.setMessageState(status);
		MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(), status);
	}

	/**
	 * Returns -1 for a session id with no recorded message.
	 */
	public long getMessageId(long sessionId) {
		Long localId = (Long) this.messageIDMap.get(Long.valueOf(sessionId));
		if (localId == null) {
			return -1L;
		}
		return localId.longValue();
	}

	public ArrayList getReceiptUuidList(long sessionId) {
		return (ArrayList) this.receiptUuidListMap.get(Long.valueOf(sessionId));
	}

	public ArrayList removeReceiptUuidList(long sessionId) {
		return (ArrayList) this.receiptUuidListMap.remove(Long.valueOf(sessionId));
	}

	/**
	 * Returns true once the send is queued, not when it succeeds; returns false when no processor
	 * exists for the message or its preProcess rejects it.
	 */
	public boolean sendMessage(MessageBase msg) {
		MessageProcessor processor = MessageMgr.createMessageProcessor(this.sipPhone.getContext(), msg, this.sipPhone
		        .getWorkThreadHandler());
		boolean success = false;
		if ((processor != null) && (processor.preProcess())) {
			this.sipPhone.getWorkThreadHandler().post(new MessageSendingRunnable(this, msg, processor));
			success = true;
		}
		return success;
	}

	private Runnable receiptSendingRunnable = new Runnable() {
		public void run() {
			// Checked again because registration can drop between sendReceipt's check and this
			// task running.
			if (SipMessageSender.this.sipService.getRegistrationState() != NgnSipSession.ConnectionState.CONNECTED) {
				return;
			}
			ArrayList<MessageBase> msgList = MessageMgr.getInstance().getReceiptMessage();
			if (msgList.size() == 0) {
				Logger.log("receiptSendingRunnable, receipt messages size is 0");
				return;
			}
			Logger.log("receiptSendingRunnable, receipt messages = " + msgList.toString());

			JSONObject json = new JSONObject();
			try {
				json.put("type", "receipt");
			} catch (JSONException e) {
				Logger.log("sendReceipt(), put json type failed, just return");
				e.printStackTrace();
				return;
			}

			// One receipt is sent for each run of consecutive messages from the same remote to the same
			// local account
			ArrayList fromSessionList = new ArrayList();
			// Consecutive messages with the same remote and local account share one receipt:
			// remotes A, A, B yield one receipt covering the first two session ids and another
			// covering the third. The last item always closes a group.
			for (int i = 0; i < msgList.size(); i++) {
				MessageBase msg = msgList.get(i);
				fromSessionList.add(msg.getSessionId());
				if ((i != msgList.size() - 1) && (msg.getRemoteName().equals(((IMessage) msgList.get(i + 1)).getRemoteName()))
				        && TextUtils.equals(msg.getLocalName(), msgList.get(i + 1).getLocalName())) {
					continue;
				}

				try {
					// The same json object is reused, so each group overwrites fromMsgIds.
					json.put("fromMsgIds", new JSONArray(fromSessionList));
				} catch (JSONException e1) {
					Logger.log("sendReceipt(), put json fromMsgIds failed");
					e1.printStackTrace();
					fromSessionList.clear();
					continue;
				}

				String localUri = Utils.getLocalPublicId(msg.getLocalName());
				if (TextUtils.isEmpty(localUri)) {
					Logger.log("sendReceipt(), account " + msg.getLocalName() + " is not found");
					// Cleared here too: these uuids rode along in the next remote's receipt.
					fromSessionList.clear();
					continue;
				}
				String remoteUri = Utils.getFormattedPublicId(EngineTigerImpl.getInstance().getConfig().getAppId().get(),
				        msg.getRemoteName());
				// Receipts use subject type 1, while message subjects use type 0.
				String subjectStr = null;
				try {
					JSONObject subject = new JSONObject();
					subject.put("type", 1);
					subjectStr = subject.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Logger.log("receiptSendingRunnable, local uri = " + localUri + ", remote uri = " + remoteUri + ", json string = "
				        + json.toString() + ", subject = " + subjectStr);

				long sessionId = SipMessageSender.this.sipService.sendTextMessage(localUri, remoteUri, json.toString(),
				        "application/json", subjectStr);
				// Stores a copy because fromSessionList is cleared right after and reused for the
				// next group.
				SipMessageSender.this.receiptUuidListMap.put(Long.valueOf(sessionId), new ArrayList(fromSessionList));
				fromSessionList.clear();
			}
		}
	};

	/**
	 * Posts nothing unless registration is connected.
	 */
	public void sendReceipt() {
		if (this.sipService.getRegistrationState() != NgnSipSession.ConnectionState.CONNECTED) {
			return;
		}
		this.sipPhone.getWorkThreadHandler().post(this.receiptSendingRunnable);
	}
}
