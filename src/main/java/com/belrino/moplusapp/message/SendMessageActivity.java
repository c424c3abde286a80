/*
 * Screen for writing a first message to a recipient who comes either from the intent extras or
 * from the number field. When the field loses focus, the typed number becomes remoteNumber with
 * route SIP_TO_NUMBER. matchContact then looks up a contact on a worker thread and posts the label
 * and hint updates back through handler. Text, image and audio sends each pass
 * checkConditionBeforeSending, which needs a recipient and a suitable account and may fill in
 * localNumber. After a successful send, startChatActivity opens the chat screen and finishes this
 * one. msgSendingInfo and contact are shared with the text watcher, the focus listeners and these
 * callbacks.
 */
package com.belrino.moplusapp.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.contacts.api.IContactBase;
import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.message.VoiceMessageRecoder.VoiceRecoderCallBack;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.utils.MediaOptionHandler;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.moplusapp.view.AudioRecordPromptView;
import com.belrino.moplusapp.view.MessageButtonMenuView;
import com.belrino.moplusapp.view.PreViewPhotoView;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IContactMgr.SearchType;
import com.belrino.tiger.api.IDummyContact;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IMessageContent.HSMessageContentFactory;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.api.IProvMgr;
import com.belrino.tiger.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class SendMessageActivity extends BaseActivity implements
		PreViewPhotoView.OnSendClickListener
{
	/**
	 * The stored flag defaults to true, meaning the tip has not been marked;
	 * setSendMessageTipsShown writes false.
	 */
	private static final String SHARE_PREF_KEY_IS_TIP_SHOWN = "share_preference_key_is_tip_shown";
	IContactMgr contactMgr;
	/**
	 * Recipient, sender and route for every send. Written by the intent, the number-field watcher
	 * and focus listener, the DEL key and checkConditionBeforeSending.
	 */
	MessageSendingInfo msgSendingInfo = new MessageSendingInfo();
	/**
	 * Matched contact, or null when no match or no recipient. Set either on the UI thread from
	 * matchContact or on a worker thread in startChatActivity.
	 */
	IContactBase contact;
	TextView tv_sms_number;
	private View iv_contact_find;
	EditText et_sms_content;
	InputMethodManager inputMethodMgr;
	MediaOptionHandler mediaOptionHandler;
	private Dialog dialog;
	private PreViewPhotoView preViewPhotoView;
	/**
	 * Created with the activity on the main thread, so runnables posted from lookup threads run on
	 * the UI thread.
	 */
	Handler handler = new Handler();
	MessageButtonMenuView buttonMenuView;
	AudioRecordPromptView audioPromptView;
	VoiceMessageRecoder voiceMessageRecoder;
	EditText et_sms_number;
	ImageView iv_line1;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mediaOptionHandler != null)
			mediaOptionHandler.onStop();
		buttonMenuView.release();
		if (voiceMessageRecoder != null)
		{
			// The callback is removed before the recorder is dropped, so the recorder no longer
			// holds a reference into this activity.
			voiceMessageRecoder.setOnVoiceRecoderCallBack(null);
			voiceMessageRecoder = null;
		}
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		contactMgr = HSEngineTiger.getInstance().getContactMgr();

		mediaOptionHandler = new MediaOptionHandler(this, "NewMessage");

		setContentView(R.layout.new_message_activity);
		// Views must be looked up before setListener and updateUIByIntentData, which both use
		// them.
		findViewById();
		setListener();
		updateUIByIntentData();

		inputMethodMgr = buttonMenuView.getInputMethodManager();
		voiceMessageRecoder = new VoiceMessageRecoder(this, audioPromptView,
				buttonMenuView);
		voiceMessageRecoder.setOnVoiceRecoderCallBack(new VoiceRecoderCallBack()
		{
			@Override
			public void onAudioRecodeFinish(String fileName, float audioLength)
			{
				// The prompt view is hidden in finally, so it disappears even when the send check
				// fails or sending throws.
				try
				{
					if (checkConditionBeforeSending()
							&& mediaOptionHandler.sendMessage(msgSendingInfo.localNumber,
							msgSendingInfo.remoteNumber, msgSendingInfo.routeType,
							HSMessageContentFactory
									.createAudioMessageContent(fileName, audioLength)))
						startChatActivity();

				} finally
				{
					audioPromptView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAudioRecodeCancel()
			{
			}
		});

	}

	/**
	 * Returns true until setSendMessageTipsShown has stored false, including on first run when the
	 * key is absent.
	 */
	final boolean isSendMessageTipsShown()
	{
		final SharedPreferences sharePreference = this.getSharedPreferences(
				"belrino_share_pref", Context.MODE_PRIVATE);
		return sharePreference.getBoolean(SHARE_PREF_KEY_IS_TIP_SHOWN, true);
	}

	final void matchContact()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The recipient is read once here, and the posted result is compared with it to
				// detect a change made meanwhile.
				final String remoteNumber = msgSendingInfo.remoteNumber;
				Logger.debug("remote number = " + remoteNumber);
				if (TextUtils.isEmpty(remoteNumber))
					return;
				final IContactBase found;
				// A recipient containing "@" is searched as an email or GTalk address; anything
				// else is searched as a number.
				if (remoteNumber.contains("@"))
				{
					found = contactMgr.searchContact(remoteNumber,
							SearchType.BY_EMAIL_GTALK);
				} else
					found = contactMgr.searchContact(remoteNumber,
							SearchType.BY_NUMBER);
				Logger.info("searched contact = " + found);

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// A result for a recipient that has since been cleared or changed is dropped.
						if (!TextUtils.equals(remoteNumber, msgSendingInfo.remoteNumber))
							return;
						contact = found;
						tv_sms_number.setVisibility(View.VISIBLE);
						if (contact != null)
						{
							if (contact instanceof IDummyContact)
							{
								// For a dummy contact, the formatted display name is shown only
								// when the number field is empty; otherwise the formatted
								// recipient number is shown.
								if (TextUtils.isEmpty(et_sms_number.getText()))
								{
									tv_sms_number
											.setText(PhoneNumberFormatter
													.getFormattedByRegion(contact
															.getDisplayName()));
								} else
								{
									tv_sms_number
											.setText(PhoneNumberFormatter
													.formatAsYouType(msgSendingInfo.remoteNumber));
								}
							} else
								tv_sms_number.setText(contact.getDisplayName());
						} else
							tv_sms_number
									.setText(PhoneNumberFormatter
											.formatAsYouType(msgSendingInfo.remoteNumber));

						setMessageHint();
						// For XMPP_TO_NUMBER only, the tip flag is marked the first time a match
						// completes.
						if (msgSendingInfo.routeType != null
								&& msgSendingInfo.routeType == RouteType.XMPP_TO_NUMBER)
							if (isSendMessageTipsShown())
							{
								setSendMessageTipsShown();
							}

						et_sms_content.findFocus();
						et_sms_content.requestFocus();
					}
				});
			}
		}).start();
	}

	private void onSendTextMessage()
	{
		Map<String, String> infoMap = new HashMap<String, String>();
		infoMap.put("From", "New Message");
		AnalyticsTracker.logEvent("Chat_SendButton_Clicked", infoMap);
		Logger.debug("Chat_SendButton_Clicked = "
				+ infoMap.toString());
		// The keyboard is hidden before sending. Empty content sends nothing, and nothing is
		// cleared when the send fails.
		inputMethodMgr.hideSoftInputFromWindow(et_sms_content.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS, null);
		String content = et_sms_content.getText().toString();
		if (!TextUtils.isEmpty(content) && (checkConditionBeforeSending()))
		{
			IMessageContent messageContent = HSMessageContentFactory
					.createTextMessageContent(content.toString());
			boolean result = mediaOptionHandler.sendMessage(msgSendingInfo.localNumber,
					msgSendingInfo.remoteNumber, msgSendingInfo.routeType,
					messageContent);
			if (result)
			{
				startChatActivity();
				// Resets the text box for reuse; startChatActivity may already have finished the
				// activity if a contact was known.
				et_sms_content.setText("");
				et_sms_content.setMaxLines(1);
			}
		}
	}

	final void setSendMessageTipsShown()
	{
		final SharedPreferences sharePreference = this.getSharedPreferences(
				"belrino_share_pref", Context.MODE_PRIVATE);
		if (sharePreference == null)
			return;
		final SharedPreferences.Editor editor = sharePreference.edit();
		editor.putBoolean(SHARE_PREF_KEY_IS_TIP_SHOWN, false);
		// commit writes synchronously, so isSendMessageTipsShown reads false right after this.
		editor.commit();

	}

	final void setMessageHint()
	{
		Logger.debug("setMessageHint(), routeType = " + msgSendingInfo.routeType
				+ ", localNumber = " + msgSendingInfo.localNumber
				+ ", remoteNumber = " + msgSendingInfo.remoteNumber + ",contact = "
				+ contact);
		// Without a route, such as a number being entered on a blank screen, no hint is shown.
		if (null == msgSendingInfo.routeType)
		{
			et_sms_content.setHint("");
			return;
		}
		String typeHint = getString(R.string.type_sms);
		switch (msgSendingInfo.routeType)
		{
		case SIP_TO_SIP:
			et_sms_content.setHint(R.string.send_sip_message);
			break;
		case SIP_TO_NUMBER:
		case XMPP_TO_NUMBER:
			et_sms_content.setHint(typeHint);
			if (contact != null && msgSendingInfo.remoteNumber == null)
			{

			}
			break;
		case XMPP_TO_XMPP:
			et_sms_content.setHint(R.string.send_chat_message);
			break;
		default:
			break;
		}
	}

	private void setTitle()
	{
		findViewById(R.id.btn_profile_detail).setVisibility(View.INVISIBLE);
		findViewById(R.id.chat_more_iv).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView title_tv = (TextView) findViewById(R.id.view_title);
		title_tv.setVisibility(View.VISIBLE);
		title_tv.setText(R.string.new_message);
	}

	/**
	 * Every caller reaches this only after checkConditionBeforeSending passed, so remoteNumber is
	 * non-empty for the contains call. When no contact is known, the same lookup as matchContact
	 * runs on a new thread, and the chat screen is started from that thread.
	 */
	final void startChatActivity()
	{
		if (contact != null)
			startChatActivityInternal();
		else
			new Thread(new Runnable()
			{
				public void run()
				{
					if (msgSendingInfo.remoteNumber.contains("@"))
					{
						contact = contactMgr.searchContact(msgSendingInfo.remoteNumber,
								SearchType.BY_EMAIL_GTALK);
					} else
						contact = contactMgr.searchContact(msgSendingInfo.remoteNumber,
								SearchType.BY_NUMBER);
					startChatActivityInternal();
				}
			}).start();
	}

	/**
	 * The chat screen gets the recipient, route and sender as extras; the contact is added only if
	 * found. finish removes this screen from the back stack.
	 */
	final void startChatActivityInternal()
	{
		Intent intent = new Intent(this, MultiMediaChatActivity.class);
		if (contact != null)
			intent.putExtra("contact", contact);
		intent.putExtra("remote_number",
				msgSendingInfo.remoteNumber);
		intent.putExtra("route_type", msgSendingInfo.routeType);
		intent.putExtra("local_number", msgSendingInfo.localNumber);
		intent.putExtra("father_activity", this.getClass()
				.getSimpleName());
		startActivity(intent);
		finish();
	}

	private void updateUIByIntentData()
	{
		// With no extras the screen starts blank: the number field is shown and all recipient
		// state is reset.
		if (getIntent().getExtras() == null)
		{
			tv_sms_number.setVisibility(View.INVISIBLE);
			et_sms_number.setVisibility(View.VISIBLE);
			msgSendingInfo.remoteNumber = null;
			msgSendingInfo.localNumber = null;
			contact = null;
			msgSendingInfo.routeType = null;
		} else
		{
			msgSendingInfo.remoteNumber = getIntent().getStringExtra(
					"remote_number");
			msgSendingInfo.localNumber = getIntent().getStringExtra(
					"local_number");
			msgSendingInfo.routeType = (RouteType) getIntent().getSerializableExtra(
					"route_type");
			Logger.info("updateUIByIntentData(), routeType = "
					+ msgSendingInfo.routeType + ", remote number = "
					+ msgSendingInfo.remoteNumber + ", local number = "
					+ msgSendingInfo.localNumber);
			// Intent extras carry the recipient directly, so the contact lookup starts at once.
			matchContact();
		}
	}

	protected void findViewById()
	{

		audioPromptView = (AudioRecordPromptView) findViewById(R.id.audio_prompt_view);
		buttonMenuView = (MessageButtonMenuView) findViewById(R.id.button_menu_view);
		buttonMenuView.setListeners(this);
		iv_line1 = (ImageView) findViewById(R.id.iv_line1);
		// The content box belongs to the button menu, so buttonMenuView must be assigned before
		// this call.
		et_sms_content = buttonMenuView.getEt_sms_content();
		et_sms_number = (EditText) findViewById(R.id.et_sms_number);
		tv_sms_number = (TextView) findViewById(R.id.tv_sms_number);
		iv_contact_find = findViewById(R.id.iv_contact_find);
		setTitle();
		preViewPhotoView = (PreViewPhotoView) findViewById(R.id.preview_view);
	}

	public MessageSendingInfo getMessageSendingInfo()
	{
		return msgSendingInfo;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.info("onActivityResult(), requestCode =" + requestCode + ",resultCode="
				+ resultCode + ",Intent =" + data);
		buttonMenuView.onActivityResult(requestCode, resultCode, data,
				preViewPhotoView, this);

	}

	@Override
	public void onClick(View v)
	{

		int resId = v.getId();
		if (resId == R.id.iv_contact_find)
		{
			AnalyticsTracker.logEvent("NewChat_AddContact");
			Logger.debugTagged("ihsflurry", "NewChat_AddContact = ");
			Intent intent = new Intent(this, MsgContactListActivity.class);
			Bundle bundle = new Bundle();
			String features = et_sms_content.getText().toString();
			if (null != features)
				bundle.putString("content", features);
			bundle.putString("sms", "sms");
			bundle.putString("father_activity",
					SendMessageActivity.class.getSimpleName());
			intent.putExtras(bundle);
			this.startActivityForResult(intent, -1);
		} else if (resId == R.id.btn_back)
		{
			Map<String, String> infoMap = new HashMap<String, String>();
			infoMap.put("From", "UI");
			AnalyticsTracker.logEvent("NewChat_BackButton_Clicked", infoMap);
			Logger.debugTagged("ihsflurry", "NewChat_BackButton_Clicked = "
					+ infoMap.toString());
			ActivityTreeManager.backSuperActivity(this);
		} else if (resId == R.id.bt_sms_send)
		{
			et_sms_content.findFocus();
			et_sms_content.requestFocus();
			onSendTextMessage();
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Map<String, String> infoMap = new HashMap<String, String>();
			infoMap.put("From", "Hardware");
			AnalyticsTracker.logEvent("NewChat_BackButton_Clicked", infoMap);
			Logger.debugTagged("ihsflurry", "NewChat_BackButton_Clicked = "
					+ infoMap.toString());
			// With the photo preview open, back only closes the preview and stays on this screen.
			if (preViewPhotoView.getVisibility() == View.VISIBLE)
			{
				preViewPhotoView.hidePhotoView();
			} else
				ActivityTreeManager.backSuperActivity(this);
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_DEL)
				&& (tv_sms_number.getVisibility() == View.VISIBLE)
				&& (et_sms_number.hasFocus()))
		{
			tv_sms_number.setText("");
			et_sms_number.setText("");
			tv_sms_number.setVisibility(View.GONE);
			contact = null;
			msgSendingInfo.remoteNumber = null;
			et_sms_content.setHint("");
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// An intent without extras is ignored, so the current recipient is kept.
		if (intent.getExtras() != null)
		{
			this.setIntent(intent);
			updateUIByIntentData();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AnalyticsTracker.logEvent("NewChat_Viewed",
				new HashMap<String, String>());
		Logger.info("NewChat_Viewed");
		// Focus goes to the number field only when there is neither a recipient nor a shown label.
		if (TextUtils.isEmpty(msgSendingInfo.remoteNumber)
				&& tv_sms_number.getVisibility() != View.VISIBLE)
		{
			et_sms_number.requestFocus();
		} else
		{
			et_sms_content.findFocus();
			et_sms_content.requestFocus();
		}
	}

	@Override
	public void onSendClick(Uri uri)
	{
		// The preview is hidden only when the send check passes, whether or not the send succeeds.
		if ((checkConditionBeforeSending()))
		{
			IMessageContent messageContent = HSMessageContentFactory
					.createImageMessageContent(uri);
			boolean result = mediaOptionHandler.sendMessage(msgSendingInfo.localNumber,
					msgSendingInfo.remoteNumber, msgSendingInfo.routeType,
					messageContent);
			if (result)
				startChatActivity();
			preViewPhotoView.hidePhotoView();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

	}

	/**
	 * Checks run in this order. First, without a main account, only XMPP_TO_XMPP may continue; any
	 * other route gets a "not logged in" dialog, replacing one already shown. Next, an empty
	 * recipient fails silently. Finally, a missing localNumber is filled from an account and kept
	 * for later sends.
	 */
	private boolean checkConditionBeforeSending()
	{
		IProvMgr provMgr = HSEngineTiger.getInstance().getProvMgr();
		HSLionAccount lionAccount = provMgr.getLionAccount();
		if (lionAccount == null && RouteType.XMPP_TO_XMPP != msgSendingInfo.routeType)
		{
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.message_not_logged_in);
			builder.setPositiveButton(android.R.string.ok, null);
			dialog = builder.create();
			dialog.show();
			return false;
		}
		if (TextUtils.isEmpty(msgSendingInfo.remoteNumber))
			return false;
		if (TextUtils.isEmpty(msgSendingInfo.localNumber))
			if (RouteType.SIP_TO_SIP == msgSendingInfo.routeType
					|| RouteType.SIP_TO_NUMBER == msgSendingInfo.routeType)
			{
				if (lionAccount == null)
					return false;
				// An "@" recipient prefers the first GOOGLE sub-account and falls back to TEL; a
				// number prefers TEL and falls back to GOOGLE. Example: remote "a@b" with only a
				// TEL sub-account gives that TEL account's name.
				if (msgSendingInfo.remoteNumber.contains("@"))
					if (lionAccount.hasSubAccount(SubAccountType.GOOGLE))
						msgSendingInfo.localNumber = lionAccount.getSubAccounts(
								SubAccountType.GOOGLE).get(0).getAccountName();
					else if (lionAccount.hasSubAccount(SubAccountType.TEL))
						msgSendingInfo.localNumber = lionAccount.getSubAccounts(
								SubAccountType.TEL).get(0).getAccountName();
					else
						return false;
				else if (lionAccount.hasSubAccount(SubAccountType.TEL))
					msgSendingInfo.localNumber = lionAccount.getSubAccounts(
							SubAccountType.TEL).get(0).getAccountName();
				else if (lionAccount.hasSubAccount(SubAccountType.GOOGLE))
					msgSendingInfo.localNumber = lionAccount.getSubAccounts(
							SubAccountType.GOOGLE).get(0).getAccountName();
				else
					return false;
			} else if (RouteType.XMPP_TO_XMPP == msgSendingInfo.routeType
					|| RouteType.XMPP_TO_NUMBER == msgSendingInfo.routeType)
			{
				// Both XMPP routes send from the GTalk account's Gmail address.
				IGTalkAccount gTalkAccount = provMgr.getGTalkAccount();
				if (gTalkAccount == null)
					return false;
				msgSendingInfo.localNumber = gTalkAccount.getGmail();
			} else
				return false;
		return true;
	}

	protected void setListener()
	{
		buttonMenuView.getIv_send_voice().setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Without a recipient the touch is consumed, so no recording starts.
				if (TextUtils.isEmpty(msgSendingInfo.remoteNumber))
					return true;
				buttonMenuView.hideMultiButtons();
				voiceMessageRecoder.onSendVoiceMessage(v, event);
				return false;
			}
		});
		buttonMenuView.getBt_sms_send().setOnClickListener(this);
		iv_contact_find.setOnClickListener(this);
		et_sms_content
				.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						if (hasFocus)
						{
							iv_line1
									.setBackgroundResource(R.drawable.message_text_selector);
							mediaOptionHandler
									.checkSignatureSet(msgSendingInfo.routeType);
						}
					}

				});
		// Tapping the recipient label moves focus back to the number field for editing.
		tv_sms_number.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				et_sms_number.requestFocus();
				inputMethodMgr.showSoftInput(et_sms_number, 0, null);
				return true;
			}
		});
		et_sms_number
				.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						if (hasFocus)
						{

							iv_line1
									.setBackgroundResource(R.drawable.message_row_selector);
						} else
						{
							iv_line1
									.setBackgroundResource(R.drawable.message_text_selector);
							// On leaving the field, typed text becomes the recipient with route
							// SIP_TO_NUMBER, and the lookup starts. The field is then cleared. The
							// watcher sees the empty text, but because the label was just made
							// visible it leaves remoteNumber as set here.
							String number = et_sms_number.getText().toString();
							if (!TextUtils.isEmpty(number))
							{
								tv_sms_number.setVisibility(View.VISIBLE);
								msgSendingInfo.remoteNumber = number;
								msgSendingInfo.routeType = RouteType.SIP_TO_NUMBER;
								Logger.info("remoteNumber = " + msgSendingInfo.remoteNumber);
								matchContact();
								et_sms_number.setText("");
							}
						}
					}

				});

		// The constructor throws IllegalArgumentException if the country code is null.
		et_sms_number
				.addTextChangedListener(new PhoneNumberFormattingTextWatcher(this,
						Utils.getVirtualOperatorCountryCode()));
	}
}
