/*
 * Sends SMS by posting form data to a configured HTTP endpoint, both for single user messages and
 * for a stored stream of invitations. sendSmsAsync hands a message to a
 * GVoiceMessageSendingRunnable on a work thread, which later calls back into isGTalkAccountValid
 * and sendSms. Invitations are stored through InviteContactsDao, and a loop driven by handler
 * messages with what code 100 sends the first stored entry, deletes it or keeps it for a retry,
 * and reschedules itself. A wake-up alarm, first set for the configured start hour and re-armed
 * daily by InviteStartReceiver, restarts that loop. init must run before getInstance returns
 * anything but null, and destroy undoes the alarm and the receiver.
 */
package com.belrino.tiger.xmpp;

import static com.belrino.tiger.api.HSConfigContainer.HSConfigKey.GVOICE_INVITATION_CONTINUOUS_SEND_INTERVAL;
import static com.belrino.tiger.api.HSConfigContainer.HSConfigKey.GVOICE_INVITATION_CONTINUOUS_SEND_LIMIT;
import static com.belrino.tiger.api.HSConfigContainer.HSConfigKey.GVOICE_INVITATION_END_HOUR;
import static com.belrino.tiger.api.HSConfigContainer.HSConfigKey.GVOICE_INVITATION_ERROR_CODE_DESTINATION_NOT_SUPPORT;
import static com.belrino.tiger.api.HSConfigContainer.HSConfigKey.GVOICE_INVITATION_ERROR_CODE_SMS_LIMIT;
import static com.belrino.tiger.api.HSConfigContainer.HSConfigKey.GVOICE_INVITATION_SEND_INTERVAL;
import static com.belrino.tiger.api.HSConfigContainer.HSConfigKey.GVOICE_INVITATION_START_HOUR;
import static com.belrino.tiger.api.HSConfigContainer.HSConfigKey.GVOICE_URL_SEND_SMS;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IContactMgr.HSInviteMessage;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IMessage.ContentType;
import com.belrino.tiger.dao.DBHelper;
import com.belrino.tiger.dao.InviteContactsDao;
import com.belrino.tiger.message.MessageBase;
import com.belrino.tiger.message.MessageFlurryRecorder;
import com.belrino.tiger.message.MessageMgr;
import com.belrino.tiger.message.MessageProcessor;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GVoiceSmsSender {
	private static GVoiceSmsSender instance = null;

	private static final String CHARSET_NAME = "UTF-8";

	private static final int BUFFER_SIZE = 256 * 1024;

	private static final String INVITE_START_ACTION = "com.belrino.tiger.xmpp.INVITE_START_EVENT";

	/**
	 * Delays are in seconds and callers multiply them by 1000, so the default long pause is 1800 s
	 * (30 min) and the short one is 20 s.
	 */
	private static final int DEFAULT_INVITE_SEND_INTERVAL = 30 * 60;
	private static final int DEFAULT_INVITE_CONTINUOUS_SEND_INTERVAL = 20;
	/**
	 * This is how many sends may use the short interval before the long pause. With 2, the loop
	 * sends two invites 20 s apart and then waits 30 minutes.
	 */
	private static final int DEFAULT_INVITE_CONTINUOUS_SEND_LIMIT = 2;
	/**
	 * An entry is deleted when another failure arrives after retryCount has reached this value.
	 */
	private static final int INVITE_SEND_RETRY_COUNT = 3;
	/**
	 * These hours bound sending: sendBackgroundSms accepts 8 <= hour < 21, so 20:59 sends and
	 * 21:00 does not.
	 */
	private static final int DEFAULT_INVITE_START_HOUR = 8;
	private static final int DEFAULT_INVITE_END_HOUR = 21;
	/**
	 * Registered in the constructor and unregistered in destroy.
	 */
	private BroadcastReceiver startInviteBroadcastReceiver = new InviteStartReceiver(this);

	private static final String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13";

	XMPPPhone phone;

	private static final int CODE_NOT_US_NUMBER = 67;

	/**
	 * The constructor is private; the single instance comes from init. It arms a one-shot
	 * RTC_WAKEUP alarm for the next start hour and registers the receiver that reacts to it.
	 */
	private GVoiceSmsSender(XMPPPhone phone) {
		this.phone = phone;


		// create an alarm to repeat start sending invite sms
		AlarmManager alarmManager = (AlarmManager)phone.getContext().getSystemService(Context.ALARM_SERVICE);
		Intent inviteIntent = new Intent(INVITE_START_ACTION);
		// FLAG_CANCEL_CURRENT cancels any earlier pending intent with this action and request code
		// 0, so an alarm set with it no longer delivers.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(phone.getContext(), 0, inviteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		int startHour = EngineTigerImpl.getInstance().getConfig().getInt(GVOICE_INVITATION_START_HOUR, DEFAULT_INVITE_START_HOUR);
		alarmManager.set(AlarmManager.RTC_WAKEUP, getNextAlarmTime(startHour), pendingIntent);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INVITE_START_ACTION);
		phone.getContext().registerReceiver(startInviteBroadcastReceiver, intentFilter);

	}

	/**
	 * Returns the epoch millis of hourOfDay:00:00.000. It uses tomorrow if that hour is earlier
	 * than the current hour, otherwise today. At 14:30, hour 8 gives tomorrow 08:00 and hour 20
	 * gives today 20:00.
	 */
	private long getNextAlarmTime(int hourOfDay) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		if(hourOfDay < calendar.get(Calendar.HOUR_OF_DAY)) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static GVoiceSmsSender getInstance() {
		return instance;
	}

	/**
	 * Creates the singleton on the first call only. Later calls return it and ignore their phone
	 * argument.
	 */
	public static GVoiceSmsSender init(XMPPPhone phone) {
		if (instance == null) {
			instance = new GVoiceSmsSender(phone);
		}

		return instance;
	}

	/**
	 * Returns true only when an account exists and both its gvoice and SMS tokens are non-empty.
	 * sendSms needs both: one goes in the Authorization header and one in the _rnr_se form field.
	 */
	final boolean isGTalkAccountValid() {
		IGTalkAccount gtalkAcount = ProvMgr.getInstance().getGTalkAccount();
		boolean ret = false;
		if (gtalkAcount != null) {
			gtalkAcount = (GTalkAccount) gtalkAcount;
			ret = !TextUtils.isEmpty(((GTalkAccount) gtalkAcount).getGvoiceToken())
				&& !TextUtils.isEmpty(((GTalkAccount) gtalkAcount).getSmsToken());
		}

		return ret;
	}

	/**
	 * A synchronous network call, run from the work threads. It posts phoneNumber, text and
	 * _rnr_se as a URL-encoded form body to the configured URL and classifies the first response
	 * line. ok true gives SUCCESS. Otherwise data.code is copied into result.code and matched
	 * first against the destination-not-supported list, then against the SMS-limit list, and
	 * anything else is FAILURE.
	 */
	final SmsSendingResultEx sendSms(String recipient, String content,
		String smsToken, String glvoiceToken) {
		Logger.debug("sendSms(), " + "to = " + recipient + ", content = "
			+ content);
		SmsSendingResultEx result = new SmsSendingResultEx(this);
		OutputStreamWriter wr = null;
		BufferedReader br = null;
		InputStreamReader is = null;
		// Stays 0 unless the server returns an error body with data.code, so early failures report
		// code 0.
		result.code = 0;

		// A null recipient, content or smsToken returns FAILURE without opening a connection.
		if (recipient == null || content == null || smsToken == null) {
			result.result = SmsSendingResult.FAILURE;
			return result;
		}

		recipient = Utils.getCompletedNumber(recipient);

		String data;
		try {
			data = URLEncoder.encode("phoneNumber", CHARSET_NAME) + "="
				+ URLEncoder.encode(recipient, CHARSET_NAME);

			data += "&" + URLEncoder.encode("text", CHARSET_NAME) + "="
				+ URLEncoder.encode(content, CHARSET_NAME);

			data += "&" + URLEncoder.encode("_rnr_se", CHARSET_NAME) + "="
				+ URLEncoder.encode(smsToken, CHARSET_NAME);

			// Send data
			String urlStr = EngineTigerImpl.getInstance().getConfig().getString(GVOICE_URL_SEND_SMS);
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			Logger.debug("sendSms(), open connection finish");

			conn.setRequestProperty("Authorization", "GoogleLogin auth="
				+ glvoiceToken);
			conn.setRequestProperty("User-agent", USER_AGENT);
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);

			// setDoOutput(true) makes the request a POST, with the form data as its body.
			conn.setDoOutput(true);
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();

			// Get the response
			is = new InputStreamReader(conn.getInputStream());
			br = new BufferedReader(is, 256 * 1024);
			// Only the first line is read and parsed as a JSON object; a missing line gives
			// FAILURE.
			String jsonStr = br.readLine();

			if (null == jsonStr) {
				result.result = SmsSendingResult.FAILURE;
				return result;
			}

			try {
				JSONObject json = new JSONObject(jsonStr.trim());
				// Malformed JSON, or a missing or non-boolean ok field, throws JSONException and
				// yields SERVER_INTERNAL_ERROR.
				boolean ok = json.getBoolean("ok");
				if (ok) {
					result.result = SmsSendingResult.SUCCESS;
					return result;
				}

				// Reached only when ok is false.
				JSONObject dataJson = json.getJSONObject("data");
				result.code = dataJson.getInt("code");
			} catch (JSONException e) {
				e.printStackTrace();
				result.result = SmsSendingResult.SERVER_INTERNAL_ERROR;
				return result;
			}

			// check if the destination do not support
			for (int code : EngineTigerImpl.getInstance().getConfig().getIntArray(GVOICE_INVITATION_ERROR_CODE_DESTINATION_NOT_SUPPORT)) {
				if (result.code == code) {
					result.result = SmsSendingResult.DESTINATION_NOT_SUPPORT;
					return result;
				}
			}

			// check if current gtalk account has hit the sms limit
			for (int code : EngineTigerImpl.getInstance().getConfig().getIntArray(GVOICE_INVITATION_ERROR_CODE_SMS_LIMIT)) {
				if (result.code == code) {
					result.result = SmsSendingResult.SMS_LIMIT;
					return result;
				}
			}

			result.result = SmsSendingResult.FAILURE;
			return result;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			result.result = SmsSendingResult.TIME_OUT;
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result.result = SmsSendingResult.FAILURE;
			return result;
		} finally {
			// Runs on every return path above, including the early returns inside the try.
			try {
				if (null != wr)
					wr.close();
				if (null != is)
					is.close();
				if (null != br)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels the invite alarm by rebuilding an Intent with the same action. AlarmManager matches
	 * alarms by intent equality, so the new PendingIntent cancels the one set in the constructor.
	 * Waiting what-100 messages stay queued; stopSendingInviteSms removes those.
	 */
	public void destroy() {
		AlarmManager alarmManager = (AlarmManager)phone.getContext().getSystemService(Context.ALARM_SERVICE);
		Intent inviteIntent = new Intent(INVITE_START_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(phone.getContext(), 0, inviteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent);
		phone.getContext().unregisterReceiver(startInviteBroadcastReceiver);
	}

	/**
	 * One step of the invite loop, and state must be a BkgroundSmsSendingState. The hour check
	 * runs on the caller's thread; sending, deleting and rescheduling run on the gvoice work
	 * thread. Any early return sends no new what-100 message, so the loop stops until
	 * startSendingInviteSms runs again, as on the next alarm.
	 */
	void sendBackgroundSms(Object state) {
		Logger.debug("sendBackgroundSms(), state = " + state);
		if (!(state instanceof BkgroundSmsSendingState)) {
			Logger.debug("sendBackgroundSms(), state is not instance of BkgroundSmsSendingState");
			return;
		}

		final BkgroundSmsSendingState smsSendingState = (BkgroundSmsSendingState) state;

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour < EngineTigerImpl.getInstance().getConfig().getInt(GVOICE_INVITATION_START_HOUR, DEFAULT_INVITE_START_HOUR)
			|| hour >= EngineTigerImpl.getInstance().getConfig().getInt(GVOICE_INVITATION_END_HOUR, DEFAULT_INVITE_END_HOUR)) {
			Logger.debug("sendBackgroundSms(), hour is out of range, hour = " + hour);
			return;
		}

		phone.getGvoiceWorkThreadHandler().post(new Runnable() {
			public void run() {
				// Each step works on the first stored invite, and deleteFirst removes that same
				// entry.
				HSInviteMessage info = InviteContactsDao.getInstance().getFirstInviteInfo();
				if (info == null) {
					Logger.debug("sendBackgroundSms(), no invite request in db, stop");
					return;
				}

				if (!isGTalkAccountValid()) {
					Logger.debug("sendBackgroundSms(), refresh gvoice info");
					XMPPRegister.getInstance().refreshGvoiceInfo();

					if (!isGTalkAccountValid()) {
						Logger.debug("sendBackgroundSms(), gtalk account is invalid, stop");
						return;
					}
				}

				GTalkAccount gtalkAcount = (GTalkAccount) ProvMgr.getInstance()
					.getGTalkAccount();
				SmsSendingResultEx result = sendSms(info.invitee, info.message,
					gtalkAcount.getSmsToken(), gtalkAcount.getGvoiceToken());

				Logger.debug("sendBackgroundSms(), sendSms(): " + result);
				int intervalTime = 0;
				switch (result.result) {
					// There is no break here. After the unsupported entry is deleted, control
					// falls into SMS_LIMIT, so both cases reset the counters and wait the long
					// interval. SMS_LIMIT alone keeps its entry for the next attempt.
					case DESTINATION_NOT_SUPPORT:
						InviteContactsDao.getInstance().deleteFirst();
					case SMS_LIMIT:
						smsSendingState.retryCount = 1;
						smsSendingState.sendingIndexOfInterval = 1;
						intervalTime = EngineTigerImpl.getInstance().getConfig().getInt(GVOICE_INVITATION_SEND_INTERVAL, DEFAULT_INVITE_SEND_INTERVAL) * 1000;
						break;
					case SUCCESS:
						InviteContactsDao.getInstance().deleteFirst();
						smsSendingState.retryCount = 1;
						// With the default limit 2, index 1 becomes 2 and the loop waits 20 s. At
						// index 2 the index resets to 1 and the loop waits 1800 s, so sends come
						// in pairs.
						if (smsSendingState.sendingIndexOfInterval < EngineTigerImpl.getInstance().getConfig().getInt(GVOICE_INVITATION_CONTINUOUS_SEND_LIMIT, DEFAULT_INVITE_CONTINUOUS_SEND_LIMIT)) {
							smsSendingState.sendingIndexOfInterval++;
							intervalTime = EngineTigerImpl.getInstance().getConfig().getInt(GVOICE_INVITATION_CONTINUOUS_SEND_INTERVAL, DEFAULT_INVITE_CONTINUOUS_SEND_INTERVAL) * 1000;
						} else {
							smsSendingState.sendingIndexOfInterval = 1;
							intervalTime = EngineTigerImpl.getInstance().getConfig().getInt(GVOICE_INVITATION_SEND_INTERVAL, DEFAULT_INVITE_SEND_INTERVAL) * 1000;
						}
						break;
					case FAILURE:
					case SERVER_INTERNAL_ERROR:
					case TIME_OUT:
					default:
						// retryCount counts attempts on the current entry. After a success it is
						// 1, so failures take it to 2 and then 3, and the third failure deletes
						// the entry.
						if (smsSendingState.retryCount < INVITE_SEND_RETRY_COUNT) {
							smsSendingState.retryCount++;
						} else {
							InviteContactsDao.getInstance().deleteFirst();
						}

						// Failures advance the same interval counter as successes, so a failed
						// attempt uses up a short-interval slot.
						if (smsSendingState.sendingIndexOfInterval < EngineTigerImpl.getInstance().getConfig().getInt(GVOICE_INVITATION_CONTINUOUS_SEND_LIMIT, DEFAULT_INVITE_CONTINUOUS_SEND_LIMIT)) {
							smsSendingState.sendingIndexOfInterval++;
							intervalTime = EngineTigerImpl.getInstance().getConfig().getInt(GVOICE_INVITATION_CONTINUOUS_SEND_INTERVAL, DEFAULT_INVITE_CONTINUOUS_SEND_INTERVAL) * 1000;
						} else {
							smsSendingState.sendingIndexOfInterval = 1;
							intervalTime = EngineTigerImpl.getInstance().getConfig().getInt(GVOICE_INVITATION_SEND_INTERVAL, DEFAULT_INVITE_SEND_INTERVAL) * 1000;
						}

						break;
				}

				Logger.debug("sendBackgroundSms(), continue send, sending state: " + smsSendingState + ", delay millis = " + intervalTime);
				// 100: request for sending background sms
				Message message = Message.obtain(phone.getGvoiceWorkThreadHandler(), 100, smsSendingState);
				phone.getGvoiceWorkThreadHandler().sendMessageDelayed(message, intervalTime);
			}
		});
	}

	/**
	 * Inserts all invites in one transaction, so an insert that throws rolls back the whole batch
	 * and the loop is not started. After a commit it starts the loop, which does nothing if a
	 * what-100 message is already waiting.
	 */
	public void sendInviteSms(List<HSInviteMessage> inviteMessages) {
		Logger.debug("sendInviteSms(), invite message list = " + inviteMessages);

		if (inviteMessages == null || inviteMessages.isEmpty()) {
			Logger.debug("sendInviteSms(), invite message list is null or empty");
			return;
		}

		SQLiteDatabase database =  DBHelper.getInstance().getWritableDatabase();

		database.beginTransaction();
		try {
			for (HSInviteMessage msg : inviteMessages) {
				InviteContactsDao.getInstance().insert(msg);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		startSendingInviteSms();
	}

	/**
	 * Returns true once the send is queued, not when it completes; the final state arrives through
	 * MessageMgr.updateMessageState. A null processor or a failed preProcess returns false and
	 * queues nothing.
	 */
	public boolean sendSmsAsync(MessageBase msg) {
		Logger.debug("sendSmsAsync(), message = " + msg);
		MessageFlurryRecorder.recordMessageSentFlurry("SMS", msg);

		boolean ret = false;
		MessageProcessor msgProcessor = MessageMgr.createMessageProcessor(phone.getContext(), msg, phone.getGvoiceWorkThreadHandler());
		if (msgProcessor != null && msgProcessor.preProcess()) {
			// Image messages start on the gtalk work thread. GVoiceMessageSendingRunnable.run then
			// moves the actual send to the gvoice work thread.
			if (ContentType.IMAGE == msg.getContent().getContentType()) {
				phone.getGtalkWorkThreadHandler().post(
					new GVoiceMessageSendingRunnable(this, msg, msgProcessor));
			} else {
				phone.getGvoiceWorkThreadHandler().post(
					new GVoiceMessageSendingRunnable(this, msg, msgProcessor));
			}
			ret = true;
		}

		return ret;
	}

	public void startSendingInviteSms() {
		Logger.debug("startSendingInviteSms()");
		// A waiting what-100 message means a loop is already scheduled, so no second state or loop
		// is created.
		if (phone.getGvoiceWorkThreadHandler().hasMessages(100)) {
			Logger.debug("startSendingInviteSms(), gvoice work thread already have MESSAGE_REQUEST_SENDING_BACKGROUND_SMS message, do nothing");
			return;
		}

		// A fresh state starts at index 1 and retryCount 0. Until a success resets the count, the
		// first entry is deleted on its fourth failure rather than its third.
		BkgroundSmsSendingState state = new BkgroundSmsSendingState(this);
		state.sendingIndexOfInterval = 1;
		Message message = Message.obtain(phone.getGvoiceWorkThreadHandler(), 100, state);
		phone.getGvoiceWorkThreadHandler().sendMessage(message);
	}

	/**
	 * Removes only the waiting what-100 messages; the alarm still restarts the loop at its next
	 * firing.
	 */
	public void stopSendingInviteSms() {
		phone.getGvoiceWorkThreadHandler().removeMessages(100);
	}

}
