/*
 * Sends one user message by SMS in two stages: run asks the MessageProcessor for the text to send,
 * may append a configured signature, and then makes sure sendMessage runs on the gvoice work
 * thread. sendMessage checks the network and the account, calls GVoiceSmsSender.sendSms and writes
 * the outcome both to the message object and through MessageMgr. The processor can also hand over
 * the text later through the listener set in the constructor, which calls sendMessage directly.
 */
package com.belrino.tiger.xmpp;

import static com.belrino.tiger.api.HSConfigContainer.HSConfigKey.GVOICE_MESSAGE_SIGNATURE_CONTENT;
import static com.belrino.tiger.api.HSConfigContainer.HSConfigKey.GVOICE_MESSAGE_SIGNATURE_PROBABILITY;

import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IMessage.ContentType;
import com.belrino.tiger.api.IMessage.MessageState;
import com.belrino.tiger.message.MessageBase;
import com.belrino.tiger.message.MessageFlurryRecorder;
import com.belrino.tiger.message.MessageMgr;
import com.belrino.tiger.message.MessageProcessor;
import com.belrino.tiger.message.MessageProcessor.IMessageSendingListener;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.Utils;

import java.util.Random;

class GVoiceMessageSendingRunnable implements Runnable {

	private MessageBase msg;
	private IMessageSendingListener listener;
	private MessageProcessor msgProcessor;

	final GVoiceSmsSender sender;

	public GVoiceMessageSendingRunnable(GVoiceSmsSender sender, MessageBase msg, MessageProcessor msgProcessor) {
		this.sender = sender;
		// The listener calls sendMessage on whatever thread the processor notifies it from,
		// without the thread check that run performs.
		listener = new IMessageSendingListener() {
			@Override
			public void onMessageSendingFinished(String sendingContent) {
				Logger.debug("onMessageSendingFinished(), sending content = " + sendingContent);
				sendMessage(sendingContent);
			}
		};
		this.msg = msg;
		this.msgProcessor = msgProcessor;
		this.msgProcessor.setListener(listener);
	}

	/**
	 * Every exit records one final MessageState on msg and through MessageMgr: FAIL_NO_NETWORK,
	 * FAIL, FAIL_REMOTE_USER_INVALID or SUCCESS. It blocks on the network call inside sendSms.
	 */
	final void sendMessage(String sendingContent) {
		if (!Utils.isNetworkConnected(sender.phone.getContext())) {
			Logger.debug("sendMessage(), network is not connected, failed");
			msg.setMessageState(MessageState.FAIL_NO_NETWORK);
			MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(), MessageState.FAIL_NO_NETWORK);
			MessageFlurryRecorder.recordSendMessageFailedFlurry("GVoice", "NetworkFailure", msg.getContent().getContentType());
			return;
		}

		// One refresh of the account info is tried before giving up. This failure records no
		// analytics event, unlike the other failures.
		if (!sender.isGTalkAccountValid()) {
			Logger.debug("GVoiceMessageSendingRunnable::run(), gtalk account is invalid, refresh gvoice info");
			XMPPRegister.getInstance().refreshGvoiceInfo();
			if (!sender.isGTalkAccountValid()) {
				Logger.debug("GVoiceMessageSendingRunnable::run(), gtalk account is invalid, after refreshing gvoice info");
				msg.setMessageState(MessageState.FAIL);
				MessageMgr.getInstance().updateMessageState(msg.getId(),
					msg.isOutgoing(), msg.getRouteType(),
					MessageState.FAIL);
				return;
			}
		}

		// isGTalkAccountValid has just confirmed that an account with both tokens exists.
		GTalkAccount gtalkAccount = (GTalkAccount) ProvMgr.getInstance()
				.getGTalkAccount();
		SmsSendingResultEx result = sender.sendSms(msg.getTo(), sendingContent,
			gtalkAccount.getSmsToken(), gtalkAccount.getGvoiceToken());

		Logger.debug("GVoiceMessageSendingRunnable::run(), " + "result = "
			+ result.result + ", code = " + result.code);

		// The default FAIL covers every other outcome. That includes DESTINATION_NOT_SUPPORT with
		// a code other than 67, and also SMS_LIMIT, TIME_OUT and SERVER_INTERNAL_ERROR.
		MessageState messageState = MessageState.FAIL;
		// 67 equals GVoiceSmsSender.CODE_NOT_US_NUMBER. It must also be in the configured
		// destination-not-supported code list, or sendSms reports FAILURE and this branch is never
		// taken.
		if (SmsSendingResult.DESTINATION_NOT_SUPPORT == result.result
				&& 67 == result.code) { // 查找的用户不是美国用户
			messageState = MessageState.FAIL_REMOTE_USER_INVALID;
		} else if (result.result == SmsSendingResult.SUCCESS){
			messageState = MessageState.SUCCESS;
		}

		if (MessageState.SUCCESS != messageState) {
			MessageFlurryRecorder.recordSendMessageFailedFlurry("GVoice", String.valueOf(result.code), msg.getContent().getContentType());
		}

		Logger.debug("GVoiceMessageSendingRunnable::run(), sending finish, message state = " + messageState);
		msg.setMessageState(messageState);
		MessageMgr.getInstance().updateMessageState(msg.getId(), msg.isOutgoing(), msg.getRouteType(), messageState);
	}

	@Override
	public void run() {
		Logger.debug("GVoiceMessageSendingRunnable::run(), message = " + msg);
		// An empty result means the content is not ready. Nothing is sent or recorded from run,
		// and sendMessage is reached only if the processor later calls the listener.
		String sendingContent = msgProcessor.prepareMessageInfo();
		if (TextUtils.isEmpty(sendingContent)) {
			Logger.debug("GVoiceMessageSendingRunnable::run(), send content is empty or null after prepare message info which means NOT prepare well, message = " + msg);
		} else {
			// append the configured signature to text messages with the configured probability
			if (ContentType.TEXT == msg.getContent().getContentType()) {
				Random random = new Random();
				// The value is a percentage. nextInt(100) yields 0 to 99, so the default 5 appends
				// the signature on about 5 of 100 text messages, 0 never does and 100 always does.
				int probability = EngineTigerImpl.getInstance().getConfig().getInt(GVOICE_MESSAGE_SIGNATURE_PROBABILITY, 5);
				if(random.nextInt(100) < probability) {
					String signature = EngineTigerImpl.getInstance().getConfig().getString(GVOICE_MESSAGE_SIGNATURE_CONTENT);
					sendingContent += " " + signature;
					MessageFlurryRecorder.recordSendMessageWithAdFlurry("SMS", "MediaType");
				}
			}
			// Sends happen only on the gvoice work thread. Image messages run on the gtalk work
			// thread, so they are reposted through SendContentRunnable, while a run already on the
			// gvoice thread sends at once.
			if(Thread.currentThread().getId() != sender.phone.getGvoiceWorkThreadHandler().getLooper().getThread().getId()) {
				sender.phone.getGvoiceWorkThreadHandler().post(new SendContentRunnable(this, sendingContent));
			} else {
				sendMessage(sendingContent);
			}
		}
	}

}
