/*
 * Shows one chat conversation, either with a single contact or with a group of addresses, and
 * keeps its message list current. A background thread loads the newest page of messages and hands
 * it to the main-thread `Handler`, which pushes the shared `messages` list into the adapter,
 * scrolls to the end and sets the title and input hint. The message manager's observer callbacks
 * patch that same list as messages are created, deleted or change state, and most of them post the
 * change to the main thread before redrawing. Text, voice and image sends all take their route and
 * addresses from `getMessageSendingInfo` and then go through the media option handler. `onCreate`
 * must find the views and wire the listeners before it reads the `contact` and `message_numbers`
 * extras and starts the first load, and `onDestroy` removes the observers registered there.
 */
package com.belrino.moplusapp.message;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralraria.ad.BannerViewListener;
import com.ralraria.ad.HSAdBannerView;
import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.ContactManager;
import com.tormerio.contacts.api.ContactUpdateListener;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.invite.AddFriendActivity;
import com.belrino.moplusapp.message.MultiMediaChatAdapter.OnImageItemSelectedListener;
import com.belrino.moplusapp.message.VoiceMessageRecoder.VoiceRecoderCallBack;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.utils.AudioContext;
import com.belrino.moplusapp.utils.HSAudioManager;
import com.belrino.moplusapp.utils.MediaOptionHandler;
import com.belrino.moplusapp.utils.MediaSoundManager;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.moplusapp.utils.ShareManager;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.moplusapp.view.AudioRecordPromptView;
import com.belrino.moplusapp.view.MessageButtonMenuView;
import com.belrino.moplusapp.view.PreViewPhotoView;
import com.belrino.moplusapp.view.PreViewPhotoView.OnSendClickListener;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSGmailContactMgr;
import com.belrino.tiger.api.HSGmailContactMgr.IGmailContactChangeObserver;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IContactMgr.SearchType;
import com.belrino.tiger.api.IDummyContact;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessage.MessageState;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IMessageContent.HSMessageContentFactory;
import com.belrino.tiger.api.IMessageMgr;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IProvMgr;
import com.belrino.tiger.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity is also the listener for contact updates, adapter image taps, photo-preview sends,
 * Gmail contact changes and message manager events. The lint suppression covers the anonymous
 * `Handler` below, which holds a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class MultiMediaChatActivity extends BaseActivity implements
		ContactUpdateListener, OnImageItemSelectedListener, OnSendClickListener,
		IGmailContactChangeObserver, IMessageMgr.IMessageObserver {

	/**
	 * The two `what` codes the handler understands: a full reload has finished, or an older page
	 * has been put in front of the list.
	 */
	private static final int REFRESH_UI = 10;
	private static final int GET_MORE_BEFORE = 11;
	
	/**
	 * Page size for the first load and for each older page. The scroll listener also asks for an
	 * older page only once the list holds at least this many rows.
	 */
	private static final int MSG_DISPLAY_COUNT = 50;
	
	/**
	 * These indexes must match the order of `menuItems` in `pressMenu`: the call_collect string at
	 * 0, the details string at 1 and delete at 2.
	 */
	private static final int CONTEXT_MENU_ITEM_CALL = 0;
	private static final int CONTEXT_MENU_ITEM_CONTACT_INFO = 1;
	private static final int CONTEXT_MENU_ITEM_DELETE_CONVERSATION = 2;
	
	/**
	 * Set true in `onResume` and false in `onPause`. It decides whether incoming messages are
	 * marked read, whether the received sound plays, and what the created-message observer
	 * returns.
	 */
	boolean isActivityVisible;
	/**
	 * Set once the first banner is added to the ad area. It stops the banner being added twice,
	 * and an ad-area click opens the add-friend screen only while it is still false.
	 */
	boolean isAdShown;
	/**
	 * True after `onCreate` or `onNewIntent`, which means the `route_type`, `remote_number` and
	 * `local_number` extras win. The first observed message of this conversation sets it false,
	 * and from then on the newest message decides the route and the addresses.
	 */
	boolean isRouteTypeReSet;
	
	MultiMediaChatAdapter adapter;
	IMessageMgr messageMgr;
	IContactMgr contactMgr;
	/**
	 * Raw list of `IMessage` kept oldest first by client date: `addMessage` inserts in date order
	 * and older pages are put in front. It stays null until a load finishes, and the observers
	 * treat null as "not loaded yet" and call `loadMessage`. It is replaced from background
	 * threads as well as from the main thread.
	 */
	List messages;	
	InputMethodManager inputMethodMgr;
	/**
	 * Conversation partner. It is null for a group chat opened with numbers only, and also while a
	 * single-address chat has not resolved its contact.
	 */
	IContactBase contact;
	VoiceMessageRecoder voiceMessageRecoder;	
	MediaOptionHandler mediaOptionHandler;
	private IProvMgr provMgr;
	
	ListView lv_sms_body;
	MessageButtonMenuView buttonMenuView;
	TextView tv_title;
	private ImageView iv_sms_status ,iv_sms_menu;
	HSAdBannerView adView;
	PreViewPhotoView preViewPhotoView;
	
	private EditText et_sms_content;
	private ShareManager shareManager;
	ProgressDialog progressDlg;
	/**
	 * Group addresses from the `message_numbers` extra. When this list is non-empty it is used
	 * instead of `contact` for queries and read marking, and `isSameContactMessage` compares it
	 * against email addresses as they are and against numbers passed through
	 * `Utils.getCompletedNumber`.
	 */
	List numbers;
	
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case REFRESH_UI:

				// A load that finishes always closes the creating-conversation dialog if it is
				// still up.
				if (progressDlg != null && progressDlg.isShowing()) {
					progressDlg.dismiss();
				}
				
				// The intent extras are the starting choice for the input hint. The block below
				// may replace them with the newest message's route and remote name.
				IPhoneMgr.RouteType routeType = (IPhoneMgr.RouteType) getIntent().getSerializableExtra("route_type");
				String remoteNumber = getIntent().getStringExtra("remote_number");
				String fatherActivity=getIntent().getStringExtra("father_activity");
				
				adapter.setMessageList(messages);

				int messagesCount = messages.size();
				// Passing the item count as the position scrolls the list to its newest message.
				lv_sms_body.setSelection(messagesCount);

				// When the extras have lost priority, or the chat was opened from
				// `MessageThreadActivity`, the newest message wins. For example, with 3 messages
				// loaded, the hint follows `messages.get(2)`.
				if (messagesCount > 0) {
					if (isRouteTypeReSet == false
							|| MessageThreadActivity.class.getSimpleName().equals(fatherActivity)) {
						routeType = ((IMessage) messages.get(messagesCount - 1)).getRouteType();
						remoteNumber = ((IMessage) messages.get(messagesCount - 1)).getRemoteName();
					}
				}

				setMessageTypeHint(routeType, remoteNumber);
				setContactInfo();

				break;
			case GET_MORE_BEFORE:
				
				adapter.setMessageList(messages);
				// Keeps the previously top message in place after an older page is put in front,
				// with `arg1` holding the size before the merge. For example, with 50 old and 50
				// new messages the size is 100, and selecting 100 − 50 − 1 = 49 lands on the last
				// row of the older page, which sits just above the previous first row.
				lv_sms_body.setSelection(messages.size()-msg.arg1-1);
				
				break;
			}
		}

	};
	
	/**
	 * Inserts `msg` while keeping ascending client-date order. It scans from the newest end,
	 * because new messages usually belong there. The scan stops without adding if it meets the
	 * same id before it finds a strictly older message. For example, with dates [10, 20, 30] a
	 * message dated 25 is inserted at index 2, giving [10, 20, 25, 30]. A message older than all
	 * of them falls through to index 0, and a message with an equal date goes before the equal
	 * entries.
	 */
	private void addMessage(IMessage msg) {
		
		for(int i=messages.size()-1;i>=0;i--) {
			if(msg.getId()==((IMessage)messages.get(i)).getId()) return;
			if(msg.getClientDate()>((IMessage)messages.get(i)).getClientDate()) {
				messages.add(i+1,msg);
				return;
			}
		}
		messages.add(0,msg);
	}

	/**
	 * Works out route, local address and remote address in layers: intent extras (only while
	 * `isRouteTypeReSet` is true), then gaps filled from the newest message, then a default route
	 * from the accounts, then a local address from the sub-accounts. For `SIP_TO_SIP` it finally
	 * chooses the local address again. It returns null when there is no remote address or no
	 * account fits. Text, voice and image sends and the input focus listener all depend on it.
	 */
	final MessageSendingInfo getMessageSendingInfo() {

		MessageSendingInfo info = new MessageSendingInfo();
		
		if (isRouteTypeReSet) {
			info.routeType = (IPhoneMgr.RouteType) getIntent().getSerializableExtra("route_type");
			info.remoteNumber = getIntent().getStringExtra("remote_number");
			info.localNumber = getIntent().getStringExtra("local_number");
		} 

		// Only fields still empty are filled from the newest message, so an extra that is present
		// always beats message history.
		if(messages!=null && messages.size()>0) {
			if (info.routeType == null) {
				info.routeType = ((IMessage) messages.get(messages.size() - 1)).getRouteType();
			}

			if (TextUtils.isEmpty(info.localNumber)) {
				info.localNumber = ((IMessage) messages.get(messages.size() - 1)).getLocalName();
			}

			if (TextUtils.isEmpty(info.remoteNumber)) {
				info.remoteNumber = ((IMessage) messages.get(messages.size() - 1)).getRemoteName();
			}
		}
		
		// Without a remote address there is nothing to send to, so every caller skips sending.
		if (TextUtils.isEmpty(info.remoteNumber)) {
			Logger.debug("remote number is null");
			return null;
		}
		
		HSLionAccount lionAccount = provMgr.getLionAccount();
		
		// Default route: any GOOGLE or TEL sub-account gives `SIP_TO_SIP`. Otherwise a GTalk
		// account gives `XMPP_TO_NUMBER` for a known local address without '@' and `XMPP_TO_XMPP`
		// for an email-like or null one. With neither account the method gives up.
		if (info.routeType == null) {
			if (lionAccount != null
					&& (lionAccount.hasSubAccount(SubAccountType.GOOGLE) 
				 || lionAccount.hasSubAccount(SubAccountType.TEL))) {
				info.routeType = IPhoneMgr.RouteType.SIP_TO_SIP;
			} else if(provMgr.getGTalkAccount()!=null) {
				if (info.localNumber != null && !info.localNumber.contains("@")) {
					info.routeType = IPhoneMgr.RouteType.XMPP_TO_NUMBER;
				} else {
					info.routeType = IPhoneMgr.RouteType.XMPP_TO_XMPP;
				}
			} else {
				Logger.debug("gtalk account is null");
				return null;
			}
		}

		// A missing local address is picked by route. SIP routes prefer the GOOGLE sub-account
		// when the remote address holds '@' and the TEL sub-account when it does not, falling back
		// to the other kind. XMPP routes use the GTalk account's Gmail address.
		if (TextUtils.isEmpty(info.localNumber)) {
			
			if (IPhoneMgr.RouteType.SIP_TO_SIP == info.routeType
					|| IPhoneMgr.RouteType.SIP_TO_NUMBER == info.routeType) {
				
				if (info.remoteNumber.contains("@")) {
					if (lionAccount.hasSubAccount(SubAccountType.GOOGLE)) {
						info.localNumber = lionAccount.getSubAccounts(SubAccountType.GOOGLE).get(0).getAccountName();
					} else if(lionAccount.hasSubAccount(SubAccountType.TEL)) {
						info.localNumber = lionAccount.getSubAccounts(SubAccountType.TEL).get(0).getAccountName();
					} else {
						return null;
					}
				} else if (lionAccount.hasSubAccount(SubAccountType.TEL)) {
					info.localNumber = lionAccount.getSubAccounts(SubAccountType.TEL).get(0).getAccountName();
				} else if (lionAccount.hasSubAccount(SubAccountType.GOOGLE)) {
					info.localNumber = lionAccount.getSubAccounts(SubAccountType.GOOGLE).get(0).getAccountName();
				} else {
					return null;
				}
				
			} else if(IPhoneMgr.RouteType.XMPP_TO_XMPP == info.routeType
					|| IPhoneMgr.RouteType.XMPP_TO_NUMBER == info.routeType) {
				IGTalkAccount gtalkAccount = provMgr.getGTalkAccount();
				if(gtalkAccount!=null)
					info.localNumber = gtalkAccount.getGmail();
				else 
					return null;
			} else {
				return null;
			}
		}
		
		// For `SIP_TO_SIP` the local address is chosen again even when already set. An email-like
		// one is kept only if a GOOGLE sub-account exists and is otherwise swapped for the first
		// TEL sub-account. A number is always swapped for the first TEL sub-account, or the first
		// GOOGLE one when there is no TEL.
		if(info.routeType==IPhoneMgr.RouteType.SIP_TO_SIP) {
			Logger.debug("getMessagePart(), before from = " + info.localNumber);
			if (info.localNumber.contains("@")) {
				if (lionAccount.hasSubAccount(SubAccountType.GOOGLE)) {
				} else if(lionAccount.hasSubAccount(SubAccountType.TEL)) {
					info.localNumber = lionAccount.getSubAccounts(SubAccountType.TEL).get(0).getAccountName();
				} else {
					return null;
				}
			} else {
				if (lionAccount.hasSubAccount(SubAccountType.TEL)) {
					info.localNumber = lionAccount.getSubAccounts(SubAccountType.TEL).get(0).getAccountName();
				} else if (lionAccount.hasSubAccount(SubAccountType.GOOGLE)) {
					info.localNumber = lionAccount.getSubAccounts(SubAccountType.GOOGLE).get(0).getAccountName();
				} else {
					return null;
				}
			}
			Logger.debug("getMessagePart(), after from =" + info.localNumber);
		}
		
		return info;
	}
	
	/**
	 * Decides whether an observed message belongs to this conversation. With no group numbers it
	 * compares against the single contact, resolving that contact first if it is still null. With
	 * group numbers it checks membership in `numbers`.
	 */
	private boolean isSameContactMessage(IMessage msg) {
		
		boolean isSameContact = false;
		
		// single contact case
		if (numbers == null || numbers.isEmpty()) {
			// The single address comes from the `remote_number` extra, or from the newest loaded
			// message when the extra is absent.
			String mContact = getIntent().getStringExtra("remote_number");
			if (mContact == null && messages != null && messages.size() > 0)
				mContact = ((IMessage) messages.get(messages.size() - 1)).getRemoteName();
	
			Logger.debug("isSameContact(), contact =" + contact);
			
			// First message for an unresolved address: the contact is looked up by email when the
			// address holds '@' and by number otherwise. Messages are then reloaded on the calling
			// thread, and the adapter and title update is posted to the main thread before
			// returning true.
			if (contact == null && mContact.equals(msg.getRemoteName())) {
				
				if (mContact.contains("@")) {
					contact = contactMgr.searchContact(mContact, SearchType.BY_EMAIL_GTALK);
				} else {
					contact = contactMgr.searchContact(mContact, SearchType.BY_NUMBER);
				}
				
				messages = messageMgr.getMessages(contact,MSG_DISPLAY_COUNT,-1);
				handler.post(new Runnable () {

					@Override
					public void run() {
						adapter.setMessageList(messages);
						if(contact!=null) {
							tv_title.setText(contact instanceof IDummyContact ? PhoneNumberFormatter.getFormattedByRegion(contact.getDisplayName()) : contact.getDisplayName());
							adapter.setContact(contact);
						}
					}
					
				});

				isSameContact = true;
				return isSameContact;
			}
	
			// Phone contacts match against their email entries or their phone numbers. Numbers on
			// both sides go through `Utils.getCompletedNumber` before the comparison, so entries
			// written in different forms can still match.
			if (contact instanceof IPhoneContact) {
				
				IPhoneContact phoneContact = (IPhoneContact)contact;
	
				if(msg.getRemoteName().contains("@")) {
					for(IPhoneContact.HSContactContent content:phoneContact.getEmails()) {
						if(content.getValue().equals(msg.getRemoteName())) {
							return true;
						}
					}
				} else {
					for(IPhoneContact.HSContactContent content:phoneContact.getPhoneNumbers()) {
						Logger.debug("isSameContactMessage(), phone contact  = #"+content.getValue()+"#, message contact = #"
								+msg.getRemoteName()+"#");
						if(Utils.getCompletedNumber(content.getValue()).equals(Utils.getCompletedNumber(msg.getRemoteName()))) {
							return true;
						} 
					}
				}

				return false;
			} else if (contact instanceof IGmailContact) {
				
				// A Gmail contact needs an exact match with its Gmail address. With no match,
				// control falls through to the final `false`.
				IGmailContact gmailContact = (IGmailContact)contact;
				
				Logger.debug("isSameContactMessage(), gmail contact name = #"+gmailContact.getGmail()+"#, new message contact name = #"
						+msg.getRemoteName()+"#");
				
				if(msg.getRemoteName().equals(gmailContact.getGmail())) {
					Logger.debug("isSameContactMessage(), new message is same contact message");
					return true;
				}
				
			} else if (contact != null) {
				// Any other contact keeps its address in the display name: email-like names must
				// match exactly, and numbers are compared after completion.
				return contact.getDisplayName().contains("@") ? 
						contact.getDisplayName().equals(msg.getRemoteName()) :
						Utils.getCompletedNumber(contact.getDisplayName()).equals(Utils.getCompletedNumber(msg.getRemoteName()));
			}
		} else { // group messages case
			// The message address is converted the same way the group entries are expected to be
			// stored, completed numbers or raw emails, before `contains` is checked.
			return isSameContact = numbers.contains(msg.getRemoteName().contains("@") ? 
					msg.getRemoteName() : Utils.getCompletedNumber(msg.getRemoteName()));
		}
		
		return isSameContact;
	}
	
	/**
	 * Loads the newest page on a new thread, marks the received messages in it as read, refreshes
	 * a Gmail contact's presence and then posts `REFRESH_UI`. When a group exists, the group query
	 * is used instead of the contact query. With neither contact nor numbers it returns without
	 * posting, and the list stays as it was.
	 */
	private void loadMessage() {
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				if (contact == null && numbers == null)
					return;
				
				if (numbers == null || numbers.isEmpty()) {
					// The last argument is the client-date bound that the scroll listener fills
					// with the oldest loaded date; the first page passes -1 there.
					messages = messageMgr.getMessages(contact,MSG_DISPLAY_COUNT,-1);
					messageMgr.markReceivedMessageRead(contact);
				} else {
					messages = messageMgr.getMessages(numbers,MSG_DISPLAY_COUNT,-1);
					messageMgr.markReceivedMessageRead(numbers);
				}
				
				// A fresh Gmail contact object carries the current presence that `setContactInfo`
				// shows.
				if(contact instanceof IGmailContact) {
					contact = contactMgr.retrieveGmailContact(contact);
				}

				handler.sendEmptyMessage(REFRESH_UI);
			}
			
		}).start();
	}

	/**
	 * Asks for confirmation before deleting the conversation. The positive button carries the "no"
	 * label and only closes the dialog. The negative, "delete" button finishes the activity first
	 * and then deletes on a background thread. The dialog is added to the inherited `alerts` list
	 * before it is shown.
	 */
	final void onClickDeleteContextMenu () {

		AnalyticsTracker.logEvent("Chat_MenuDeleteButton_Clicked");
		Logger.info("ihsflurry", "Chat_MenuDeleteButton_Clicked = ");

		Builder myDialog = new AlertDialog.Builder(this);
		myDialog.setTitle(R.string.delete);
		myDialog.setItems(null, null);
		myDialog.setMessage(R.string.delete_conversation);
		myDialog.setPositiveButton(R.string.no,
								   new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog, int further) {
		
								dialog.dismiss();
							}
			
		});
		myDialog.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
				
				new Thread(new Runnable () {

					@Override
					public void run() {
						// A group chat opened without a contact deletes the messages of its
						// numbers one by one.
						if (contact != null) {
							messageMgr.delete(contact);
						} else {
							for (Object message : messageMgr.getMessages(numbers, -1, -1)) {
								messageMgr.delete((IMessage) message);
							}
						}
					}
					
				}).start();
			}
			
		});

		AlertDialog dialog = myDialog.create();
		alerts.add(dialog);
		dialog.show();
	}
	
	/**
	 * Runs on a click of the send button. The keyboard is hidden and the ad area shown before any
	 * check, so they change even when nothing is sent. The draft stays in the field when there is
	 * no contact, no sending info or no text, and it is cleared and shrunk back to one line only
	 * after the send call.
	 */
	private void onSendTextMessage() {
		
		Map<String, String> paras = new HashMap<String, String>();
		paras.put("From", "Chat");
		AnalyticsTracker.logEvent("Chat_SendButton_Clicked", paras);
		Logger.info("Chat_SendButton_Clicked = " + paras.toString());
		
		// hide inputMethod
		inputMethodMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
											   InputMethodManager.HIDE_NOT_ALWAYS, null);
		buttonMenuView.getRl_ad_area().setVisibility(View.VISIBLE);
		if (adView != null) {
			adView.setVisibility(View.VISIBLE);
		}
		
		if(contact==null) {
			Logger.debug("contact = null, cancel sending");
			return;
		}
		
		MessageSendingInfo msgSendingInfo = getMessageSendingInfo();

		if(msgSendingInfo==null) {
			Logger.debug("msgSendingInfo = null, cancel sending");
			return;
		}
		
		String content = et_sms_content.getText().toString();
		
		if(TextUtils.isEmpty(content)) {
			Logger.debug("content = null, cancel sending");
			return;
		}

		mediaOptionHandler.sendMessage(msgSendingInfo.localNumber, msgSendingInfo.remoteNumber,
									   msgSendingInfo.routeType,
				                       HSMessageContentFactory.createTextMessageContent(content));
		et_sms_content.setText("");
		et_sms_content.setMaxLines(1);
	}

    private void pressMenu(){
		Resources resource = getResources();
		String collectedStr = resource.getString(R.string.call_collect);
		String deleteStr = resource.getString(R.string.call_delete);
		String sms_detail = resource.getString(R.string.sms_messager_detail);
        String[] menuItems = new String[]{collectedStr, sms_detail, deleteStr};
        
        Builder myDialog = new AlertDialog.Builder(this);
        myDialog.setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog,int which) {
                switch (which) {
                case CONTEXT_MENU_ITEM_DELETE_CONVERSATION:
                	
                    onClickDeleteContextMenu();
                    
                    break;
                case CONTEXT_MENU_ITEM_CONTACT_INFO:
                	
                	AnalyticsTracker.logEvent("Chat_MenuContactButton_Clicked");
            		Logger.info("ihsflurry", "Chat_MenuContactButton_Clicked = ");
                    Intent contactinfo = new Intent(MultiMediaChatActivity.this,
                                                    ChatContactInfoActivity.class);
                    contactinfo.putExtra("contact", contact);
                    contactinfo.putExtra("father_activity", "MultimediaChatActivity");
                    
                    startActivity(contactinfo);
                    
                    break;
                case CONTEXT_MENU_ITEM_CALL:
                	
                	AnalyticsTracker.logEvent("Chat_MenuCallButton_Clicked");
            		Logger.info("ihsflurry", "Chat_MenuCallButton_Clicked = ");
					mediaOptionHandler.makeCall(contact);
                    break;
                }
            }
        });
        
        AlertDialog dialog = myDialog.create();
        alerts.add(dialog);
        dialog.show();
    }
    
    /**
     * Logs a notification-click analytics event only when the intent has `from_notification` set.
     * Both `onCreate` and `onNewIntent` call it.
     */
    private void recordNotificationFlurry() {
    	if(getIntent().getBooleanExtra("from_notification", false)) {
    		Map<String, String> paras = new HashMap<String, String>();
    		paras.put("Type", "NewMessage");
    		AnalyticsTracker.logEvent("Notification_Clicked", paras);
    	}
    }
    
	/**
	 * Sets the title and status icon by contact kind, and shows "Connecting..." while the contact
	 * is null. Gmail contacts get a presence icon, with any status not listed drawn as offline.
	 * Phone contacts show their name, and other contacts show their display name formatted by
	 * region, or the default SMS title when that name is empty.
	 */
	final void setContactInfo()
	{
        if(contact == null) {
        	iv_sms_status.setVisibility(View.GONE);
            tv_title.setText("Connecting...");
		} else if (contact instanceof IGmailContact) {
			switch (((IGmailContact) contact).getStatus()) {
			case ONLINE:
				iv_sms_status.setImageResource(R.drawable.chat_status_online);
				break;
			case AWAY:
				iv_sms_status.setImageResource(R.drawable.chat_status_away);
				break;
			case BUSY:
				iv_sms_status.setImageResource(R.drawable.chat_status_busy);
				break;
			case OFFLINE:
				iv_sms_status.setImageResource(R.drawable.chat_status_offline);
				break;
			default:
				iv_sms_status.setImageResource(R.drawable.chat_status_offline);
				break;
			}

			iv_sms_status.setVisibility(View.VISIBLE);
			tv_title.setText(contact.getDisplayName());
		} else if (contact instanceof IPhoneContact) {
			tv_title.setText(contact.getDisplayName());
			iv_sms_status.setVisibility(View.GONE);
		} else {
			tv_title.setText(!TextUtils.isEmpty(contact.getDisplayName()) ? 
					PhoneNumberFormatter.getFormattedByRegion(contact.getDisplayName())
					: getString(R.string.sms_title));
			iv_sms_status.setVisibility(View.GONE);
		}
	}
	
	final void setMessageTypeHint(IPhoneMgr.RouteType inRouteType, 
			                      String inRemoteNumber) {
		// Any missing input clears the hint rather than showing one for the wrong channel.
		if (inRouteType == null || contact == null || TextUtils.isEmpty(inRemoteNumber)) {
			et_sms_content.setHint("");
			return;
		}
		
		String sendSMSHint = getString(R.string.send_sms_hint);
		
		// Number routes and any route not listed get the SMS hint, and the two direct routes get
		// their own hints.
		switch (inRouteType) {
		case SIP_TO_NUMBER:
		case XMPP_TO_NUMBER:
			et_sms_content.setHint(sendSMSHint);
			break;
		case XMPP_TO_XMPP:
			et_sms_content.setHint(R.string.search_bat_hint);
			break;
		case SIP_TO_SIP:
			et_sms_content.setHint(R.string.send_belrino_hint);
			break;

		default:
			et_sms_content.setHint(sendSMSHint);
			break;
		}
	}
	
	/**
	 * Builds a new dialog only when none is showing, so repeated calls do not stack dialogs. It
	 * does not show the dialog once the activity is finishing. `REFRESH_UI` and `onStop` dismiss
	 * it.
	 */
	private void showProgressDialog() {
		if(progressDlg == null || !progressDlg.isShowing()) {
			progressDlg = new ProgressDialog(this);
			progressDlg.setMessage(getString(R.string.creating_conversation));
			progressDlg.setCanceledOnTouchOutside(false);
			progressDlg.setCancelable(true);
			
			if (!isFinishing())
				progressDlg.show();
		}
	}
	
	/**
	 * Binds the views and wires this activity as the click listener for the ad area, the send
	 * button, the menu icon and the back button. `rl_recoder_tips` and `buttonMenuView` must be
	 * found before the `VoiceMessageRecoder` is built, because both are passed to its constructor.
	 */
	protected void findViewById() {
		
	
		lv_sms_body = (ListView)findViewById(R.id.lv_sms_body);
		lv_sms_body.setDivider(null);
		lv_sms_body.setAnimationCacheEnabled(false);
		lv_sms_body.setDrawingCacheEnabled(false);
		iv_sms_status = (ImageView)findViewById(R.id.iv_sms_status);
		iv_sms_menu=(ImageView)findViewById(R.id.iv_sms_menu);
		rl_recoder_tips = ((AudioRecordPromptView) findViewById(R.id.rl_recoder_tips));
		buttonMenuView = (MessageButtonMenuView)findViewById(R.id.ll_bottom_all_active_bar);
		buttonMenuView.setListeners(this);
		buttonMenuView.getRl_ad_area().setVisibility(View.VISIBLE);
		buttonMenuView.getRl_ad_area().setOnClickListener(this);
		buttonMenuView.getBt_sms_send().setOnClickListener(this);
		et_sms_content = buttonMenuView.getEt_sms_content();
		// When the input gains focus, the signature check runs for the route the next send would
		// use, and it is skipped when no route can be resolved.
		et_sms_content.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					MessageSendingInfo info = getMessageSendingInfo();
					
					if (info != null) {
						mediaOptionHandler.checkSignatureSet(info.routeType);
					}
				}
			}
			
		});
		inputMethodMgr = buttonMenuView.getInputMethodManager();

		// set banner view
		adView = new HSAdBannerView(this);

		// The banner is put into the ad area only on its first successful load, anchored to the
		// bottom centre, and the area's placeholder background is removed.
		adView.setListener(new BannerViewListener() {

			@Override
			public void bannerViewDidLoadAd() {

				if (!isAdShown) {
					RelativeLayout rl_ad_area = buttonMenuView.getRl_ad_area();
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

					rl_ad_area.addView(adView, lp);
					
					// clear back ground resource
					rl_ad_area.setBackgroundDrawable(null);
					
					isAdShown = true;
				}
			}

		});
		
		iv_sms_menu.setOnClickListener(this);

		voiceMessageRecoder = new VoiceMessageRecoder(this, rl_recoder_tips, 
								buttonMenuView);
		voiceMessageRecoder
				.setOnVoiceRecoderCallBack(new VoiceRecoderCallBack() {

					@Override
					public void onAudioRecodeFinish(String audioPath,
													float duration) {

						MessageSendingInfo info = getMessageSendingInfo();
						
						if (info != null) {

							if(TextUtils.isEmpty(info.remoteNumber)) {
								rl_recoder_tips.setVisibility(View.GONE);
								return;
							}
							
							mediaOptionHandler.sendMessage(info.localNumber, info.remoteNumber,
										   		           info.routeType,
										   		           HSMessageContentFactory.createAudioMessageContent(
												                                   audioPath, duration));
						}
					}

					@Override
					public void onAudioRecodeCancel() {
					}
				});

		tv_title = (TextView) findViewById(R.id.tv_sms_contact_name);
		findViewById(R.id.btn_header_back_button).setOnClickListener(this);
		preViewPhotoView = (PreViewPhotoView)findViewById(R.id.pp_pre_view);
	}

	protected void loadViewLayout() {
	}
	
	/**
	 * The voice button forwards every touch to the recorder after closing the extra buttons. It
	 * returns false, so the button still gets its own touch handling.
	 */
	protected void setListener(){
		buttonMenuView.getIv_send_voice().setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				buttonMenuView.hideMultiButtons();
				buttonMenuView.getRl_ad_area().setVisibility(View.VISIBLE);
				voiceMessageRecoder.onSendVoiceMessage(v, event);
				return false;
			}
		});
		lv_sms_body.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
		});
		lv_sms_body.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scrolling by hand or flinging closes the keyboard and the extra buttons.
				// Stopping at the top may load an older page.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_FLING:
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					buttonMenuView.hideMultiButtons();
					buttonMenuView.getRl_ad_area().setVisibility(View.VISIBLE);
					inputMethodMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
														   InputMethodManager.HIDE_NOT_ALWAYS, null);
					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					// An older page is fetched only when at least a full page is loaded, a contact
					// is set, the newest row is off screen, the first row is at the top and the
					// list exists.
					if(lv_sms_body.getCount()>=MSG_DISPLAY_COUNT && contact!=null && lv_sms_body.getLastVisiblePosition()!=lv_sms_body.getCount()-1 &&
					   lv_sms_body.getFirstVisiblePosition()==0 && messages!=null) {
						// The oldest loaded date is read on the main thread before the fetch and
						// becomes the bound for the older query.
						final long before = ((IMessage)messages.get(0)).getClientDate();
						
						new Thread(new Runnable () {

							@Override
							public void run() {
								final List msgs;
								
								if (numbers == null || numbers.isEmpty()) {
									msgs = messageMgr.getMessages(contact,MSG_DISPLAY_COUNT,before);
								} else {
									msgs = messageMgr.getMessages(numbers,MSG_DISPLAY_COUNT,before);
								}
								
								// The older page goes in front of the current list on the main
								// thread, and only while its oldest message is still the one the
								// page was loaded before. arg1 records the old size for the
								// selection fix in the handler.
								handler.post(new Runnable () {

									@Override
									public void run() {
										if (messages == null || messages.isEmpty()
												|| ((IMessage)messages.get(0)).getClientDate() != before) {
											return;
										}
										msgs.addAll(messages);
										Message m = handler.obtainMessage();
										m.what = GET_MORE_BEFORE;
										m.arg1 = messages.size();
										messages = msgs;
										handler.sendMessage(m);
									}
								});
							}
							
						}).start();
					}
					
					break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {
				
			}
		});
	}	

	AudioRecordPromptView rl_recoder_tips;
	
	/**
	 * Activity results, such as a picked or captured photo, go to the button menu view together
	 * with the photo preview view.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("onActivityResult(), requestCode =" + requestCode + 
				",resultCode=" + resultCode + ",Intent =" + data);
		
		buttonMenuView.onActivityResult(requestCode, resultCode, data, preViewPhotoView, this);
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		// The ad area works as an add-friend button only until an ad is shown. It passes the GTalk
		// user level, which is `UNKNOWN_LEVEL` when there is no GTalk account.
		if (id == R.id.rl_ad_area) { 
			if (!isAdShown) {
	            IGTalkAccount.UserLevel accountType = IGTalkAccount.UserLevel.UNKNOWN_LEVEL;
	    		IGTalkAccount gmailAccount = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
	    		if (gmailAccount != null) {
	    			accountType = gmailAccount.getUserLevel();
	    		} 

				Intent intent = new Intent(MultiMediaChatActivity.this, AddFriendActivity.class);
				intent.putExtra("father_activity", "Other");
				intent.putExtra("iHSAccountLevel", accountType);
				startActivity(intent);
			}
		} else if (id == R.id.btn_header_back_button) {
			Map<String, String> paras = new HashMap<String, String>();
			paras.put("From", "UI");
			AnalyticsTracker.logEvent("Chat_BackButton_Clicked", paras);
    		Logger.info("ihsflurry", "Chat_BackButton_Clicked = " + paras.toString());
			ActivityTreeManager.backSuperActivity(this);
		} else if (id == R.id.iv_sms_menu) {
			// The menu stays closed while a photo preview covers the screen.
			if(preViewPhotoView.getVisibility() != View.VISIBLE) {
				Map<String, String> paras = new HashMap<String, String>();
				paras.put("From", "UI");
				AnalyticsTracker.logEvent("Chat_MenuButton_Clicked", paras);
	    		Logger.info("ihsflurry", "Chat_MenuButton_Clicked = " + paras.toString());
				pressMenu();
			}	
		} else if(id == R.id.bt_sms_send) {			
			onSendTextMessage();
		}
	}

	@Override
	public void onContactUpdated(Set updatedIds) {
	}

	/**
	 * `isRouteTypeReSet` is set before anything loads, so the intent extras win until the first
	 * message of this conversation arrives. The adapter starts with the current `messages`, which
	 * is still null on a fresh start, and loading begins only when a contact or group numbers were
	 * passed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		recordNotificationFlurry();

		// On API levels above 9 the main thread gets a StrictMode policy that detects network
		// access.
		if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
            StrictMode.setThreadPolicy(policy);
        }
		
		// launch the call activity if needed
		UIUtils.checkToLaunchCallActivity(this);
		shareManager = new ShareManager(this);
		mediaOptionHandler = new MediaOptionHandler(this, "Messages");
		isRouteTypeReSet = true;
		super.onCreate(savedInstanceState);
		messageMgr = HSEngineTiger.getInstance().getMessageMgr();
		contactMgr = HSEngineTiger.getInstance().getContactMgr();
		provMgr = HSEngineTiger.getInstance().getProvMgr();
		messageMgr.addMessageObserver(this);
		ContactManager.addContactUpdateListener((ContactUpdateListener) this);
		HSGmailContactMgr.addObserver(this);
		setContentView(R.layout.activity_messagechat);
		findViewById();
		setListener();
		
		contact=(IContactBase) getIntent().getParcelableExtra("contact");
		Logger.debug("onCreate(), contact = " + contact);
		numbers=getIntent().getStringArrayListExtra("message_numbers");
		
		adapter=new MultiMediaChatAdapter(this, messages, contact);
		adapter.setOnImageItemClickListener(this);
		lv_sms_body.setAdapter(adapter);

		// A chat with a contact or with group numbers loads here.
		if(contact!=null || (numbers!=null && !numbers.isEmpty())) {
			if(messages==null) {
			}
			
			loadMessage();
		}
	}

	/**
	 * Stops adapter playback, closes the adapter's dialog, removes the three observers, releases
	 * the button menu, removes the recorder callback and destroys the banner.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adapter!=null) {
			adapter.stopAudioPlay();
			adapter.dismissDialog();
		}
		messageMgr.removeMessageObserver(this);
		ContactManager.removeContactUpdateListener(this);
		HSGmailContactMgr.removeObserver(this);
		buttonMenuView.release();
		if(voiceMessageRecoder!=null) {
			voiceMessageRecoder.setOnVoiceRecoderCallBack(null);
		}
		voiceMessageRecoder = null;
		
		adView.destroy();
	}

	/**
	 * Reloads a Gmail contact on the calling thread so its presence is current, then posts the
	 * title and status redraw to the main thread. It does nothing while the contact is null.
	 */
	@Override
	public void onGmailContactsUpdated(List gmailContacts) {
		
		if(contact!=null) {
			if(contact instanceof IGmailContact) {
				contact = contactMgr.retrieveGmailContact(contact);
			}
			handler.post(new Runnable() {

				@Override
				public void run() {
					setContactInfo();
				}
				
			});
		}
	}

	@Override
	public void onImageItemSelected(IMessage msg) {
		preViewPhotoView.displayMessagePhoto(msg, null);
	}

	/**
	 * Back is always consumed: it closes a visible photo preview, or otherwise returns to the
	 * parent activity. Menu opens the options dialog and is still passed to the base class.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean isKeyUsed = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Map<String, String> paras = new HashMap<String, String>();
			paras.put("From", "Hardware");
			AnalyticsTracker.logEvent("Chat_BackButton_Clicked", paras);
    		Logger.info("ihsflurry", "Chat_BackButton_Clicked = " + paras);
    		if(preViewPhotoView.getVisibility() == View.VISIBLE) {
    			preViewPhotoView.hidePhotoView();
    		} else {
    			ActivityTreeManager.backSuperActivity(this);
    		}
		} else {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				Map<String, String> paras = new HashMap<String, String>();
				paras.put("From", "Hardware");
				AnalyticsTracker.logEvent("Chat_MenuButton_Clicked", paras);
	    		Logger.info("ihsflurry", "Chat_MenuButton_Clicked = " + paras.toString());
				pressMenu();
			}
			isKeyUsed = super.onKeyUp(keyCode, event);
		}
		
		return isKeyUsed;
	}

	/**
	 * Returns true only when the message belongs to this chat and the activity is visible; before
	 * the first load it returns visibility after starting `loadMessage`. Incoming messages that
	 * arrived successfully are marked read on a new thread while visible. A non-text message shows
	 * a download warning when external storage is not mounted. Adding the message and updating the
	 * hint run on the main thread.
	 */
	@Override
	public boolean onMessageCreated(final IMessage msg) {
		
		boolean isMsgObserved = false;

		Logger.debug("onMessageCreated()" + msg);

		if(messages==null) { 
			loadMessage();
			isMsgObserved = isActivityVisible;
		}
		else if (isSameContactMessage(msg)) {
			// From now on the newest message, not the intent extras, decides the route for
			// sending.
			isRouteTypeReSet = false;
			
			if(!msg.isOutgoing()) {
				if (isActivityVisible 
						&& IMessage.MessageState.SUCCESS == msg.getMessageState()) {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							messageMgr.markReceivedMessageRead(msg);
						}
						
					}).start();
				}
				
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
				   msg.getContent().getContentType()!=IMessage.ContentType.TEXT) {
					Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
				}
				if(isActivityVisible) {
					MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.MESSAGE_RECEIVED_FORE);
				}
			}

			handler.post(new Runnable() {

				@Override
				public void run() {
					addMessage(msg);
					if (adapter != null){
						adapter.notifyDataSetChanged();
					}
					
					if(!msg.isOutgoing()) {
						// After an incoming message, the hint follows the newest message in the
						// list, not necessarily `msg`.
						setMessageTypeHint(((IMessage)messages.get(messages.size() - 1)).getRouteType(), 
							       		   ((IMessage)messages.get(messages.size() - 1)).getRemoteName());
					}
				}
			});
			
			isMsgObserved = isActivityVisible;
		} else {
			Logger.debug("onMessageCreated(), havent match contact end." + msg + "!=contact=" + contact);
		}
		
		return isMsgObserved;
	}

	/**
	 * Removes the message with the same id on the main thread. If several entries share that id,
	 * only the last one found is removed.
	 */
	@Override
	public void onMessageDeleted(final IMessage msg) {
		
		Logger.debug("onMessageDeleted(), message = " + msg);
		
		if(messages==null) {
			loadMessage();
		} else if (isSameContactMessage(msg)) {
			
			handler.post(new Runnable() {

				@Override
				public void run() {
					IMessage removeMsg = null;
					
					for(IMessage im:(List<IMessage>)messages) {
						if(im.getId()==msg.getId()) {
							removeMsg = im;
						}
					}
					
					if (removeMsg != null) {
						messages.remove(removeMsg);
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
			});
			
		}
	}

	/**
	 * Updates the media info of every loaded message with that id on the main thread and then
	 * redraws.
	 */
	@Override
	public void onMessageMediaInfoUpdated(final long msgId,final IMessageContent content) {
		
		Logger.debug("onMessageContentChanged(), msg id = " + msgId + ", content = " + content);
		
		if(messages==null) {
			loadMessage();
		} else {

			handler.post(new Runnable() {

				@Override
				public void run() {
					
					for(IMessage msg:(List<IMessage>)messages) {
						if(msg.getId()==msgId) {
							msg.updateMediaInfo(content);
						}
					}

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	/**
	 * Read states are changed on the calling thread, and only the redraw is posted, and only when
	 * at least one loaded message matched.
	 */
	@Override
	public void onMessageReadStateChanged(List msgIds, final int readState) {
		
		Logger.debug("onMessageRead()");
		
		if(messages==null) {
			loadMessage();
		} else {
			boolean isMsgChanged = false;
			for(IMessage msg:(List<IMessage>)messages) {
				if(msgIds.contains(msg.getId())) {
					msg.setReadState(readState);
					isMsgChanged = true;
				}
			}

			if (isMsgChanged) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	/**
	 * On the main thread, sets the new state on the matching message and redraws. An outgoing
	 * failure shows a reason: invalid number, no credit, unsupported country or unreachable
	 * contact. An incoming message that arrived successfully is marked read while visible. An open
	 * photo preview of that message is refreshed.
	 */
	@Override
	public void onMessageStatusChanged(final long msgId, final boolean isStatusSync, 
				                       final IPhoneMgr.RouteType routeType, final MessageState messageStatus) {

		if(messages==null) {
			loadMessage();
		} else {
			
			handler.post(new Runnable() {
	
				@Override
				public void run() {
					Logger.debug("onMessageStatusChanged(), messageStatus = " + messageStatus + " msgId = " + msgId);
					for(final IMessage msg:(List<IMessage>)messages) {
						if(msg.getId() == msgId) {
							msg.setMessageState(messageStatus);
	
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
	
							if(msg.isOutgoing() && msg.getMessageState() == MessageState.FAIL_INVALID_REMOTE_NUMBER) {
								String countryCode;
								
								// The number shown in the error keeps a leading '+' as it is, and
								// otherwise gets the virtual operator country prefix in front.
								if(msg.getRemoteName().startsWith("+")) {
									countryCode = msg.getRemoteName();
								}
								else {
									countryCode = Utils.getVirtualOperatorCountryPrefix() + msg.getRemoteName();
								}
								
								Toast.makeText(getApplicationContext(), 
										getString(R.string.phone_number_error, countryCode), Toast.LENGTH_LONG).show();
							}
							else if(msg.isOutgoing() && msg.getMessageState() == MessageState.FAIL_NOT_ENOUGH_CREDIT) {
								mediaOptionHandler.showNoCreditsAlertDialog();
							}
							else if(msg.isOutgoing() && msg.getMessageState() == MessageState.FAIL_NOT_SUPPORT_COUNTRY) {
								Toast.makeText(getApplicationContext(), 
									           R.string.country_not_support, Toast.LENGTH_LONG).show();
							} 
							else if(msg.isOutgoing() && msg.getMessageState() == MessageState.FAIL_REMOTE_USER_INVALID) {
								Toast.makeText(getApplicationContext(), 
									           R.string.message_contact_not_reachable, Toast.LENGTH_LONG).show();
							} 
							else if (!msg.isOutgoing() && isActivityVisible 
									  && IMessage.MessageState.SUCCESS == msg.getMessageState()) {
								
								new Thread(new Runnable() {
									@Override
									public void run() {
										messageMgr.markReceivedMessageRead(msg);
									}
								}).start();
							}
						}
					}
					
					if (msgId == preViewPhotoView.getCurrentShowMesssageId()) {
						preViewPhotoView.update();
					}
				}
				
			});
		}
	}

	/**
	 * Reused for a new chat: an intent with extras replaces the current one, gives the extras
	 * priority again, and reloads for the new contact or numbers. The old list stays until that
	 * load finishes.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// launch the call activity if needed
		UIUtils.checkToLaunchCallActivity(this);
		
		if(intent.getExtras()!=null) {
			recordNotificationFlurry();
			setIntent(intent);
			
			isRouteTypeReSet = true;
			this.numbers = intent.getStringArrayListExtra("message_numbers");
			this.contact = (IContactBase) intent.getParcelableExtra("contact");
			if(this.contact!=null)  {
				Logger.debug("onNewIntent() contact = " + this.contact.getDisplayName());
				tv_title.setText(this.contact instanceof IDummyContact ? 
						PhoneNumberFormatter.getFormattedByRegion(this.contact.getDisplayName()) : this.contact.getDisplayName());
				adapter.setContact(this.contact);
				loadMessage();
			} else if (numbers != null && !numbers.isEmpty()) {
				loadMessage();
			}
			
			setMessageTypeHint((IPhoneMgr.RouteType) intent.getSerializableExtra("route_type"), 
					           intent.getStringExtra("remote_number"));
		}
	}

	/**
	 * An unsent draft is saved under the contact's display name, and `onResume` restores it.
	 */
	@Override
	protected void onPause() {
		isActivityVisible = false;
		
		String content = et_sms_content.getText().toString();

		if(contact!=null && !TextUtils.isEmpty(content)) {
			shareManager.saveSharedString(contact.getDisplayName(), content);
		}
		
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Restores and then clears the saved draft, and marks every received message that arrived
	 * successfully and still has read state 0 as read on a new thread.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.logEvent("Chat_Viewed", new HashMap<String, String>());
		Logger.info("Chat_Viewed");
		isActivityVisible = true;

		if(contact!=null) {
			String sharedMsg = shareManager.getSharedString(contact.getDisplayName());
			
			if(shareManager != null) {
				et_sms_content.setText(sharedMsg);
				shareManager.saveSharedString(contact.getDisplayName(), ""); // clear
			}
		}
		
		if(messages != null) {
			new Thread(new Runnable () {

				@Override
				public void run() {
					for(IMessage msg : (List<IMessage>)messages) {
						// mark unread received messages as read
						if(msg.getReadState() == 0 && 
						   !msg.isOutgoing() && MessageState.SUCCESS == msg.getMessageState()) {
							HSEngineTiger.getInstance().getMessageMgr().markReceivedMessageRead(msg);
						}
					}
				}
				
			}).start();
		}
	}

	/**
	 * Sends the previewed image and closes the preview. When no route can be resolved, nothing is
	 * sent and the preview stays open.
	 */
	@Override
	public void onSendClick(Uri uri) {
		
		MessageSendingInfo info = getMessageSendingInfo();
		
		if (info != null) {
			mediaOptionHandler.sendMessage(info.localNumber, info.remoteNumber,
				  	   		               info.routeType,
				  	   		               HSMessageContentFactory.createImageMessageContent(uri));
			preViewPhotoView.hidePhotoView();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Volume keys control the music stream, the stream that voice playback uses here.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		adView.updateAdState();
	}

	/**
	 * Stops recording and playback only when the audio manager reports `PLAYING`. It also closes
	 * the progress dialog and updates the banner's state.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mediaOptionHandler.onStop();
		
		if (HSAudioManager.getInstance().getCurrentStatus() == 
									AudioContext.RecordStatus.PLAYING) {
			HSAudioManager.getInstance().stopRecord();
			HSAudioManager.getInstance().stopPlay();
		}
		
		if (progressDlg != null && progressDlg.isShowing()) progressDlg.dismiss();
		adView.updateAdState();
	}
	
}
