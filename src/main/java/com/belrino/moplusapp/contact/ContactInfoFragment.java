/*
 * Shows one contact handed over in the host activity's intent and lets the user call it, message
 * it, mark it as a favorite or invite it. onCreate reads the contact and the launching screen's
 * name, registers for phone-contact and Gmail-contact change callbacks, and logs a view event.
 * onCreateView builds the views, wires the listeners and draws the contact, plus a call-log slice
 * when opened from the call log. Reloads run on plain background threads and post their result
 * through a shared Handler, where contactBase is replaced and updateContactData redraws the
 * screen. onDestroy removes both change listeners.
 */
package com.belrino.moplusapp.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.contacts.PhoneContact;
import com.tormerio.contacts.api.ContactManager;
import com.tormerio.contacts.api.ContactUpdateListener;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.call.CallContactListActivity;
import com.belrino.moplusapp.calllog.CallLogActivity;
import com.belrino.moplusapp.calllog.CallLogTimeAdapter;
import com.belrino.moplusapp.message.MultiMediaChatActivity;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.MediaOptionHandler;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.moplusapp.view.AutoGrayImageView;
import com.belrino.moplusapp.view.AutoGrayImageView.ColorMode;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSGmailContactMgr;
import com.belrino.tiger.api.HSGmailContactMgr.IGmailContactChangeObserver;
import com.belrino.tiger.api.ICallLogMgr;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IDummyContact;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.contacts.ContactMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactInfoFragment extends Fragment implements View.OnClickListener, ContactUpdateListener ,IGmailContactChangeObserver {
	
	/**
	 * Sends one analytics event saying whether the contact is a friend and which screen opened it.
	 * The "From" value comes from the first from() test that matches the launcher's simple class
	 * name, and it is "Other" when the name is missing or matches none of the four. This must run
	 * after onCreate has set contactBase and fromActivityName.
	 */
	private void recordContactInfoFlurry(){
		HashMap<String, String> params = new HashMap<String, String>();
        // A null contact is logged as "No" rather than failing here.
        params.put("isMo+User", (contactBase != null && contactBase.isFriend())?"Yes":"No");
		if(from(CallContactListActivity.class)){
		    params.put("From", "Call");
		} else if (from(MultiMediaChatActivity.class)){
		    params.put("From", "Chat");
		} else if (from(CallLogActivity.class)){
		    params.put("From", "Calllogs");
		} else if (from(ContactListActivity.class)){
		    params.put("From", "Contacts");
		}else {
		    params.put("From", "Other");
		}
		AnalyticsTracker.logEvent("Contacts_ContactInfo_Viewed", params);
	}


	/**
	 * Both adapters are created on the first draw and refreshed with setData on later draws, so
	 * each list keeps one adapter across reloads.
	 */
	TelContactInfoAdapter phoneAdapter;
	EmailContactInfoAdapter emailAdapter;
	/**
	 * Request code for the system contact editor started from iv_status; onActivityResult matches
	 * it to reload the contact.
	 */
	private static final int LOCALCONTACT_EDIT = 11;
	/**
	 * The contact on screen. It starts as the "contact" intent extra and is replaced only inside
	 * Runnables posted to handler after a background reload. When it is null, updateContact
	 * finishes the activity.
	 */
	IContactBase contactBase;	
	ICallLogMgr callLogMgr;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info("onCreate()");
		
		// Only on API levels above 9. This sets the calling thread's policy to detect network
		// access.
		if(Build.VERSION.SDK_INT > 9) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().build());
        }
		
		// Both registrations are undone in onDestroy; each callback reloads the contact by its id.
		ContactManager.addContactUpdateListener(this);
		HSGmailContactMgr.addObserver(this);
		contactMgr = HSEngineTiger.getInstance().getContactMgr();
		callLogMgr = HSEngineTiger.getInstance().getCallLogMgr();
		optionHandler = new MediaOptionHandler(getActivity(),"Contacts");
		// May be null; updateContact handles that case by finishing the activity.
		contactBase = (IContactBase) getActivity().getIntent().getParcelableExtra("contact");
		// Holds a simple class name of the launching activity, which from() compares against.
		fromActivityName = getActivity().getIntent().getStringExtra("father_activity");
		recordContactInfoFlurry();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// initUI must run first, because setListener and updateContact dereference the view fields
		// it assigns.
		View rootView = initUI(inflater, container);
		setListener();
		updateContact();
		// The call-log list is filled only when the launcher was CallLogActivity, whose intent
		// supplies "start_time" and "end_time".
		if(from(CallLogActivity.class)){
		    updateCallLog();
		}
		return rootView;
	}

	@Override
	public void onContactUpdated(Set updatedContacts) {
		// Only phone contacts reload here, keyed by getContactId. The set of updated contacts is
		// not examined, so any update triggers a reload.
		if(contactBase!=null && contactBase instanceof IPhoneContact){
		String phoneNum = contactBase.getContactId();
		updateContact(phoneNum);
		}

		
	}
	
 
	public void onDestroy() {
		super.onDestroy();
		Logger.info("onDestroy()");
		// Closes an invite dialog that is still showing so it does not outlive the fragment; the
		// same field is reused by both invite dialogs.
		if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
		ContactManager.removeContactUpdateListener(this);
		HSGmailContactMgr.removeObserver(this);
	}

	public void onResume() {
		super.onResume();
		Logger.info("onResume()");
		// A contact sync starts each time the fragment resumes.
		ContactMgr.getInstance().startSync();
	}

	public void onPause() {
		super.onPause();
		Logger.info("onPause()");
		
	}

	/**
	 * Inflates the layout, caches every view in fields, and sets the title bar for the launching
	 * screen. The action menu and its cover start hidden and are opened later by item taps in
	 * setListener.
	 */
	protected View initUI(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.activity_contactinfo_fragment,
        		container, false);
		iv_contactHead = (ImageView) rootView.findViewById(R.id.iv_contactHead);
		tv_contactName = (TextView) rootView.findViewById(R.id.tv_contactName);
		lv_calllog_times = (ListView) rootView.findViewById(R.id.lv_calllog_times);
		lv_contactinfo_number = (ListView)rootView.findViewById(R.id.lv_contactinfo_number);
		lv_contactinfo_email = (ListView) rootView.findViewById(R.id.lv_contactinfo_email);
		ll_item_email = rootView.findViewById(R.id.ll_item_email);
		ll_item_unknown = rootView.findViewById(R.id.ll_item_unknown);
		tv_numberInfo = (TextView) rootView.findViewById(R.id.tv_numberInfo);
		tv_numberType = (TextView) rootView.findViewById(R.id.tv_numberType);
		tv_gtalk_type = (TextView) rootView.findViewById(R.id.tv_gtalk_type);
		
		iv_gtalk_invite = (AutoGrayImageView) rootView.findViewById(R.id.iv_gtalk_invite);
		iv_gtalk_invite.setColorMode(ColorMode.Color);
		tv_gtalk_invite = (TextView) rootView.findViewById(R.id.tv_gtalk_invite);

		iv_contact_call = rootView.findViewById(R.id.iv_contact_call);
		iv_contact_message = rootView.findViewById(R.id.iv_contact_message);
		iv_contact_favorites = (ImageView)rootView.findViewById(R.id.iv_contact_favorites);
		rl_lionButton = rootView.findViewById(R.id.rl_lionButton);
		bt_lionFreeText = rootView.findViewById(R.id.bt_lionFreeText);
		bt_lionFreeCall = rootView.findViewById(R.id.bt_lionFreeCall);
		rl_hide_menu1 = rootView.findViewById(R.id.rl_hide_menu1);
		rl_hide_menu1.setVisibility(View.INVISIBLE);
		
		// Slides the menu up from 100 pixels below its place over 300 ms; the one instance is
		// reused each time the menu opens.
		menuAnim = new TranslateAnimation(0, 0, 100, 0);
		menuAnim.setDuration(300);
		
		iv_back = rootView.findViewById(R.id.iv_back);
		iv_edit_favorites = rootView.findViewById(R.id.iv_edit_favorites);
		iv_edit_favorites.setVisibility(View.VISIBLE);
		iv_edit_favorites.setOnClickListener(this);
		iv_status = rootView.findViewById(R.id.iv_status);
		iv_status.setOnClickListener(this);
		// The generic edit button in the title bar is never used on this screen.
		rootView.findViewById(R.id.iv_edit).setVisibility(View.GONE);
		TextView titleView = (TextView)rootView.findViewById(R.id.tv_title);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(R.string.contact_title);
		
		this.iv_xmpp_call_icon = rootView.findViewById(R.id.iv_xmpp_call_icon);
        this.iv_xmpp_msg_icon = rootView.findViewById(R.id.iv_xmpp_msg_icon);
		
		
		// The status and star buttons are shown only when the contact list opened this screen. A
		// PhoneContact gets the add icon, which opens the system editor in onClick. Any other
		// contact loses the status button, and the star is moved to the right edge, vertically
		// centered, with a 10 pixel right margin.
		if(from(ContactListActivity.class)){
		    if(contactBase instanceof PhoneContact){
                iv_status.setVisibility(View.VISIBLE);
                iv_status.setBackgroundResource(R.drawable.ic_status_phoneadd);
            }else{
                iv_status.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.setMargins(0, 0, 10, 0);
                iv_edit_favorites.setLayoutParams(params);
            }
		    // A favorite shows ic_unstar and a non-favorite shows ic_star, the same mapping used
		    // by onAddFavorites and updateContactData.
		    if(contactBase.isFavorite()){
                iv_edit_favorites.setBackgroundResource(R.drawable.ic_unstar);
            }else{
                iv_edit_favorites.setBackgroundResource(R.drawable.ic_star);
            }
		}else{
		    iv_status.setVisibility(View.GONE);
		    iv_edit_favorites.setVisibility(View.GONE);
		}
		
		
		rl_click_cover = rootView.findViewById(R.id.rl_click_cover);
        // Any touch on the cover closes the menu; returning false leaves the event unconsumed.
        rl_click_cover.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) { 
                hideCover();  
                return false;
            }
        });
        
		return rootView;
	}
	View rl_click_cover;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.info("onActivityCreated()");

	}

	/**
	 * Bound to the looper of the thread that constructs the fragment; background threads post
	 * their view updates through it.
	 */
	Handler handler = new Handler();
	View iv_xmpp_call_icon;
	View iv_xmpp_msg_icon;
	/**
	 * Loads call logs for the intent's time range on a worker thread, then posts the list setup to
	 * handler. getActivity is checked before posting and again inside the Runnable, because the
	 * fragment can detach between the two.
	 */
	private void updateCallLog() {
		new Thread(new Runnable() {
			public void run() {
				Bundle extras = ContactInfoFragment.this.getActivity().getIntent().getExtras();
				
				final List callLogs = callLogMgr.getCallLogs(extras.getLong("start_time"),extras.getLong("end_time"));
				if (getActivity() != null) {
					handler.post(new Runnable() {
						public void run() {
							if (getActivity() == null) {
								return;
							}
							lv_calllog_times.setAdapter(new CallLogTimeAdapter(getActivity(),callLogs));
							// The invite button becomes focusable and clickable once the call logs
							// are shown.
							iv_gtalk_invite.setFocusable(true);
							iv_gtalk_invite.setClickable(true);
							CommonUtils.setListViewHeightBasedOnChildren(lv_calllog_times);
							// The separator is looked up through the activity rather than the
							// fragment's root view.
							getActivity().findViewById(R.id.call_logs_separator).setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}).start();
	}
	
	Animation menuAnim;
	/**
	 * Draws the contact from the intent right away, then reloads it on a worker thread and draws
	 * it again. Only Gmail contacts are fetched anew through retrieveGmailContact. Other types are
	 * posted back unchanged, so they are drawn twice. A null result finishes the activity.
	 */
	private void updateContact() {
		if(contactBase==null){
			getActivity().finish();
			return;
		}else{
		updateContactData(contactBase);
		// reload a gmail contact in the background and refresh the view
		
		new Thread(new Runnable() {
			public void run() {
				Logger.debug("getParcelContact(), retrive before contactBase = "+contactBase);
				// Works on a local copy so contactBase itself is replaced only on the main thread.
				IContactBase loaded = contactBase;
				if(loaded instanceof IGmailContact)
				loaded = contactMgr.retrieveGmailContact(loaded);
				final IContactBase contact = loaded;
				if(contact == null){
					Activity activity = getActivity();
					if (activity != null) {
						activity.finish();
					}
					return;
				}
				Logger.debug("getParcelContact(), retrive after contactBase = "+contact);
				handler.post(new Runnable() {
					public void run() {
					// Replacing contactBase before redrawing keeps later clicks and invites acting
					// on the reloaded contact.
					contactBase = contact;
					updateContactData(contactBase);
					}
				});
			}
		}).start();
		
		}
	}

	/**
	 * Reloads by contact id through retrieveContact for any contact type; both change callbacks
	 * use it. The early exit here finishes the activity when nothing is shown yet.
	 */
	private void updateContact(final String phoneNum) {
		if(contactBase==null){
			getActivity().finish();
			return;
		}
		
		new Thread(new Runnable() {
			public void run() {
				final IContactBase contact = contactMgr.retrieveContact(phoneNum);
				if(contact == null){
					Activity activity = getActivity();
					if (activity != null) {
						activity.finish();
					}
					return;
				}
				handler.post(new Runnable() {
					public void run() {
					contactBase = contact;
					updateContactData(contactBase);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Chooses how to invite. A Gmail contact gets an email invite to its Gmail address. A phone
	 * contact with exactly one number and no email gets an SMS, and one with exactly one email and
	 * no number gets an email invite. Any other mix opens a list dialog. Example: 2 numbers and 1
	 * email give 3 rows, and row 2 maps to email index 0. Other contact types get an SMS sent to
	 * the display name.
	 */
	private void onInviteButtonClicked(){
		
		if(contactBase!=null && contactBase instanceof IGmailContact){
			IGmailContact gmailContactBase = (IGmailContact)contactBase;
			sentEmailInvitation(gmailContactBase.getGmail(), contactBase.getDisplayName());
			Map<String,String> map = new HashMap<String, String>();
			map.put("Number", "1");
			map.put("From", "ContactInfo");
			AnalyticsTracker.logEvent("Invite_Sent ", map);
		}else if(contactBase!=null && contactBase instanceof IPhoneContact){
			IPhoneContact phoneContactBase = (IPhoneContact)contactBase;
			final ArrayList<IPhoneContact.HSContactContent> numberList = phoneContactBase.getPhoneNumbers();
			final ArrayList<IPhoneContact.HSContactContent> emailList = phoneContactBase.getEmails();
			// Zero numbers and zero emails also fall through to the dialog, which then has no
			// rows.
			if(1 == numberList.size() && emailList.isEmpty()) {
				sendSmsInvitation(String.valueOf(numberList.get(0).getContent()));
				Map<String,String> map = new HashMap<String, String>();
				map.put("Number", "1");
				AnalyticsTracker.logEvent("Invite_SMS_Sent", map);
				map.put("From", "ContactInfo");
				AnalyticsTracker.logEvent("Invite_Sent ", map);
			} else if(1 == emailList.size() && numberList.isEmpty()) {
				sentEmailInvitation(emailList.get(0).getContent(), contactBase.getDisplayName());
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getActivity().getString(R.string.multi_method_to_invite));
				builder.setAdapter(new InviteListAdapter(numberList, emailList), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Map<String,String> map = new HashMap<String, String>();
						map.put("Number", "1");
						// The rows list numbers first and then emails, matching InviteListAdapter,
						// so an index at or past the number count is shifted into the email list.
						if(which < numberList.size()) {
							sendSmsInvitation(String.valueOf(numberList.get(which).getContent()));
							AnalyticsTracker.logEvent("Invite_SMS_Sent ", map);
						} else {
							sentEmailInvitation(emailList.get(which - numberList.size()).getContent(), contactBase.getDisplayName());
							AnalyticsTracker.logEvent("Invite_Email_Sent ", map);
						}
						
						map.put("From", "ContactInfo");
						AnalyticsTracker.logEvent("Invite_Sent ", map);
					}
				});
				// Only one dialog is shown at a time: a visible one is dismissed before the field
				// is reassigned.
				if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
				dialog = builder.create();
				dialog.show();
			}
		}else {
			// The display name itself is passed as the SMS destination.
			sendSmsInvitation(contactBase.getDisplayName());
		}
		
	}
	
	/**
	 * Redraws the screen from contact on the main thread. The invite area shows the lion buttons
	 * and a status text for friends. For non-friends it shows either the invite icon or a status
	 * text chosen by the Gmail app tag. The method then fills the number and email lists, the
	 * Gmail address, or the formatted display name. Finally it locks every action when the call
	 * contact list is the launcher, or else syncs the star icon.
	 */
	final void updateContactData(IContactBase contact){
	    HSEngineTiger.getInstance().getContactMgr().loadThumbnail(iv_contactHead, contact, -1);
	    if(contact.isFriend()){
		    rl_lionButton.setVisibility(View.VISIBLE);
        	iv_gtalk_invite.setVisibility(View.INVISIBLE);
        	// The status text comes from the configuration entry
        	// Application/StatusSignature/ShowInMo.
        	tv_gtalk_invite.setText(ConfigReader.getString("Application", "StatusSignature", "ShowInMo"));
        	tv_gtalk_invite.setVisibility(View.VISIBLE);
        }else{
        	rl_lionButton.setVisibility(View.GONE);
        	if(!(contact instanceof IGmailContact)){
        		iv_gtalk_invite.setVisibility(View.VISIBLE);
				tv_gtalk_invite.setVisibility(View.INVISIBLE);
        	}else{
        		String appTag = ((IGmailContact)contact).getAppTag();
        		if(appTag == null){
        			iv_gtalk_invite.setVisibility(View.VISIBLE);
    				tv_gtalk_invite.setVisibility(View.INVISIBLE);
        		} else {
        			// The GVPhone pattern is tested first, so a tag matching both patterns shows
        			// the GVPhone text. A tag matching neither shows the invite icon.
        			if(UIConstant.GVPHONE_CLIENT_PATTERN.matcher(appTag).matches()){
        				iv_gtalk_invite.setVisibility(View.INVISIBLE);
        				tv_gtalk_invite.setText(ConfigReader.getString("Application", "StatusSignature", "ShowInGVPhone"));
        				tv_gtalk_invite.setVisibility(View.VISIBLE);
        			}else if(UIConstant.BELRINO_CLIENT_PATTERN.matcher(appTag).matches()){
        				iv_gtalk_invite.setVisibility(View.INVISIBLE);
        				tv_gtalk_invite.setText(ConfigReader.getString("Application", "StatusSignature", "ShowInMo"));
        				tv_gtalk_invite.setVisibility(View.VISIBLE);
        			}else{
	        			iv_gtalk_invite.setVisibility(View.VISIBLE);
	    				tv_gtalk_invite.setVisibility(View.INVISIBLE);
        			}
        		}
        	}
        
        }
	    
	    String contactName = contact.getDisplayName();
		tv_contactName.setText(contactName);
		if(contact instanceof IPhoneContact){
			IPhoneContact phoneContact = (IPhoneContact)contact;
			final ArrayList<IPhoneContact.HSContactContent> numberList = phoneContact.getPhoneNumbers();
			final ArrayList<IPhoneContact.HSContactContent> emailList = phoneContact.getEmails();
			tv_numberType.setText(R.string.contactinfo_number);
			// A phone contact with no numbers finishes the activity. The return also skips the
			// read-only lockdown below.
			if(numberList.isEmpty()) {
				Logger.debug("phone contact without phonenumber, finish");
				getActivity().finish();
				return;
			}
			
			if (phoneAdapter == null) {
				// If the fragment is detached, no adapter is created and phoneAdapter stays null,
				// so the next draw tries creating it again.
				if (getActivity() != null) {
					phoneAdapter = new TelContactInfoAdapter(getActivity(),numberList);
					lv_contactinfo_number.setAdapter(phoneAdapter);
				}
			} else {
				phoneAdapter.setData(numberList);
			}
			CommonUtils.setListViewHeightBasedOnChildren(lv_contactinfo_number);
			lv_contactinfo_number.setVisibility(View.VISIBLE);
			ll_item_unknown.setVisibility(View.GONE);
			
			// The email section is hidden when there are no emails, leaving any existing
			// emailAdapter untouched.
			if (emailList.isEmpty()) {
				ll_item_email.setVisibility(View.GONE);
			} else {
				if (emailAdapter == null) {
					if (getActivity() != null) {
						emailAdapter = new EmailContactInfoAdapter(getActivity(),emailList);
						lv_contactinfo_email.setAdapter(emailAdapter);
					}
				} else {
					emailAdapter.setData(emailList);
				}
				CommonUtils.setListViewHeightBasedOnChildren(lv_contactinfo_email);
				ll_item_email.setVisibility(View.VISIBLE);
			}
			
		} else if (contact instanceof IGmailContact){
			ll_item_unknown.setVisibility(View.VISIBLE);
			lv_contactinfo_number.setVisibility(View.GONE);
			tv_numberType.setText(R.string.contactinfo_gmail);
			tv_numberInfo.setText(((IGmailContact)contact).getGmail());
			tv_gtalk_type.setVisibility(View.VISIBLE);
			
		}else{
			ll_item_unknown.setVisibility(View.VISIBLE);
			lv_contactinfo_number.setVisibility(View.GONE);
			tv_gtalk_type.setVisibility(View.GONE);
			tv_numberType.setText(R.string.contactinfo_unknown_name);
			// For a contact of any other type, a display name containing "@" is shown as is;
			// anything else is passed through PhoneNumberFormatter for both the info line and the
			// name.
			tv_numberInfo.setText(contactName.contains("@") ? contactName : PhoneNumberFormatter.getFormattedNumber(contact.getDisplayName()));
			tv_contactName.setText(contactName.contains("@") ? contactName : PhoneNumberFormatter.getFormattedNumber(contact.getDisplayName()));
		}
		
		// When the call contact list is the launcher, the screen becomes view-only: invite views
		// are hidden and every action view is disabled. This runs after the invite visibility set
		// above, so it overrides it.
		if (from(CallContactListActivity.class)) {
			rl_lionButton.setVisibility(View.GONE);
			iv_gtalk_invite.setVisibility(View.INVISIBLE);
			tv_gtalk_invite.setVisibility(View.INVISIBLE);
			iv_gtalk_invite.setEnabled(false);
			
			bt_lionFreeText.setEnabled(false);
			bt_lionFreeCall.setEnabled(false);
			iv_contact_call.setEnabled(false);
			iv_contact_message.setEnabled(false);
			iv_contact_favorites.setEnabled(false);
			ll_item_unknown.setEnabled(false);
			lv_contactinfo_email.setEnabled(false);
			lv_contactinfo_number.setEnabled(false);
			iv_edit_favorites.setEnabled(false);
		} else {
			if(contact.isFavorite()){
				iv_edit_favorites.setBackgroundResource(R.drawable.ic_unstar);
			}else{
				iv_edit_favorites.setBackgroundResource(R.drawable.ic_star);
			}
		}		
	}
	
	/**
	 * Wires the click and touch handlers and must follow initUI. Tapping the unknown item or a
	 * number opens the slide-up menu with its cover, and tapping an email opens an invite or email
	 * choice.
	 */
	protected void setListener() {
		iv_back.setOnClickListener(this);
		iv_gtalk_invite.setOnClickListener(this);
		bt_lionFreeText.setOnClickListener(this);
		bt_lionFreeCall.setOnClickListener(this);
		iv_contact_call.setOnClickListener(this);
		iv_contact_message.setOnClickListener(this);
		iv_contact_favorites.setOnClickListener(this);
		// Acts only on ACTION_UP; returning false leaves the event unconsumed.
		ll_item_unknown.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP: {					
						rl_click_cover.setVisibility(View.VISIBLE);
						rl_hide_menu1.setVisibility(View.VISIBLE);
						rl_hide_menu1.setAnimation(menuAnim);
						rl_hide_menu1.startAnimation(menuAnim);
						
						// For a dummy contact, the favorites button becomes unclickable with the
						// ic_undo_bg background, and the message button shows the SMS icon. The
						// xmpp icons are hidden in both branches.
						if(contactBase instanceof IDummyContact){
						    //只显示短信
						    iv_contact_favorites.setClickable(false);
		                    iv_contact_favorites.setBackgroundResource(R.drawable.ic_undo_bg);
		                    iv_xmpp_call_icon.setVisibility(View.INVISIBLE);
		                    iv_xmpp_msg_icon.setVisibility(View.INVISIBLE);
		                    iv_xmpp_call_icon.setVisibility(View.INVISIBLE);
                            iv_xmpp_msg_icon.setVisibility(View.INVISIBLE);
                            
                            iv_contact_message.setClickable(true);
                            iv_contact_message.setBackgroundResource(R.drawable.ic_sms);
		                }else{
		                    iv_xmpp_call_icon.setVisibility(View.INVISIBLE);
		                    iv_xmpp_msg_icon.setVisibility(View.INVISIBLE); 
		                }
					}
					break;
				}
				return false;
			}
		});
		
		lv_contactinfo_email.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// These values must match the order of the two strings passed to setItems below.
			private static final int DIALOG_ITEM_SEND_EMAIL = 0;
			private static final int DIALOG_ITEM_INVITE_TO_USE_MO_PLUS = 1;
			
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int position,
					long arg3) {
				// In view-only mode, taps are ignored even though the list is also disabled.
				if (from(CallContactListActivity.class)) {
					return;
				}
				final IPhoneContact.HSContactContent item = (IPhoneContact.HSContactContent) 
						emailAdapter.getItem(position);
				// A non-friend gets a choice between a device email and an invite email. A friend
				// goes straight to a device email using the configured subject and body.
				if(!contactBase.isFriend()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(item.getContent());
					builder.setItems(
							new String[] {
									getString(R.string.send_email),
									getString(R.string.invite_to_use_mo_plus)
									}, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Map<String,String> map = new HashMap<String, String>();
											map.put("Number", "1");
											switch(which) {
											 case DIALOG_ITEM_SEND_EMAIL: {
												   String body = ConfigReader.getString("Application", "Invitation", "ViaDeviceEmail", "Body");
												   String subject = ConfigReader.getString("Application", "Invitation", "ViaDeviceEmail", "Subject");
												   UIUtils.sendEmail(getActivity(),new String[]{item.getContent()}, subject, body, null, null);
												   AnalyticsTracker.logEvent("Invite_SysEmail_Sent ", map);
											 }
											 break;
											 case DIALOG_ITEM_INVITE_TO_USE_MO_PLUS: {
												   sentEmailInvitation(item.getContent(), contactBase.getDisplayName());
												   AnalyticsTracker.logEvent("Invite_Email_Sent ", map);
											 }
											 break;
											}
											
											map.put("From", "ContactInfo");
											AnalyticsTracker.logEvent("Invite_Sent", map);
										}
									});
					if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
					dialog = builder.create();
					dialog.show();
				} else {
				    String body = ConfigReader.getString("Application", "Invitation", "ViaDeviceEmail", "Body");
				    String subject = ConfigReader.getString("Application", "Invitation", "ViaDeviceEmail", "Subject");
					UIUtils.sendEmail(getActivity(),new String[]{item.getContent()}, subject, body, null, null);
					Map<String,String> map = new HashMap<String, String>();
					map.put("Number", "1");
					AnalyticsTracker.logEvent("Invite_SysEmail_Sent ", map);
					map.put("From", "ContactInfo");
					AnalyticsTracker.logEvent("Invite_Sent ", map);
				}
			}
		});

		lv_contactinfo_number.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int position,long arg3) {
				if (from(CallContactListActivity.class)) {
					return;
				}
				// The chosen number is stored as the tag of the three menu buttons; onClick reads
				// it back through getTag, so the menu acts on that number.
				IPhoneContact.HSContactContent item = (IPhoneContact.HSContactContent) phoneAdapter.getItem(position);
				String phoneNumber = item.getContent();
				iv_contact_call.setTag(phoneNumber);
				iv_contact_message.setTag(phoneNumber);
				iv_contact_favorites.setTag(phoneNumber);
				rl_hide_menu1.setVisibility(View.VISIBLE);
				rl_click_cover.setVisibility(View.VISIBLE);
				rl_hide_menu1.setAnimation(menuAnim);
				rl_hide_menu1.startAnimation(menuAnim);
				iv_xmpp_call_icon.setVisibility(View.INVISIBLE);
				iv_xmpp_msg_icon.setVisibility(View.INVISIBLE);
				iv_contact_message.setClickable(true);
				iv_contact_message.setBackgroundResource(R.drawable.ic_sms);
			}
		});
	}
	
	/**
	 * True only when the launcher name is present and equals the class's simple name, so the
	 * package of the class is not compared.
	 */
	final boolean from(Class c){
		return fromActivityName!=null &&fromActivityName.equals(c.getSimpleName());
	}
	private String fromActivityName;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.info("request code = " + requestCode + ", result code = " + resultCode
				+ ", data = " + data);
		// LOCALCONTACT_EDIT reloads the contact whatever the result code is; other request codes
		// are ignored.
		switch (requestCode) {
		case LOCALCONTACT_EDIT:
			// update even if nothing was changed
			updateContact();
			break;

		default:
			break;
		}
	}

	/**
	 * Dispatches by view id. Each clicked view's tag is read as a String and is null when no
	 * number was tagged. For message and call, an empty tag falls back to the Gmail address or,
	 * for a dummy contact, the display name; otherwise it is passed on unchanged.
	 */
	@Override
	public void onClick(View v) {
		String tagValue;
	    tagValue = (String)v.getTag();
	    Logger.debug("contactinfo phoneNumber = "+ tagValue);
		int clickId = v.getId();
		if (clickId == R.id.iv_back) {
			getActivity().finish();

		}	else if (clickId == R.id.iv_edit_favorites) {
			onAddFavorites();
		} else if (clickId == R.id.bt_lionFreeText) {
		    AnalyticsTracker.logEvent("Contact_FreeText_Button_Clicked");
		    optionHandler.startActivityToSendSipMessage(contactBase,RouteType.SIP_TO_SIP);
		} else if (clickId == R.id.bt_lionFreeCall) {
		    AnalyticsTracker.logEvent("Contact_FreeCall_Button_Clicked");
		    optionHandler.makeCall(contactBase, RouteType.SIP_TO_SIP);
		} else if (clickId == R.id.iv_status) {
            // Only phone contacts open the system editor, using a contacts content URI built from
            // getContactId. Its result comes back through LOCALCONTACT_EDIT.
            if(contactBase instanceof IPhoneContact){
                Intent intent = new Intent(Intent.ACTION_EDIT, Uri
                        .parse("content://com.android.contacts/contacts/"
                                + ((IPhoneContact)contactBase).getContactId()));
                startActivityForResult(intent, LOCALCONTACT_EDIT);
            }
        } else if(clickId == R.id.iv_gtalk_invite){
        	AnalyticsTracker.logEvent("Invite_ContactInfoInviteButton_Clicked");
        	onInviteButtonClicked();
		} else if (clickId == R.id.ll_item_unknown) {

		}
		else if(clickId == R.id.iv_contact_message){
		    if(contactBase!=null){
		        if(TextUtils.isEmpty(tagValue)){
		            if(contactBase instanceof IGmailContact){
		                tagValue = ((IGmailContact)contactBase).getGmail();
		            }else if(contactBase instanceof IDummyContact){
		                tagValue = contactBase.getDisplayName();
		            }
		            Logger.debug("belrino", "contactinfo unknowmNumber = " + tagValue);
		        }
		        optionHandler.startActivityToSendMessage(tagValue, contactBase);
		        hideCover();
		    }
		}else if(clickId == R.id.iv_contact_call){
		    if(contactBase!=null){
		        if(TextUtils.isEmpty(tagValue)){
		            if(contactBase instanceof IGmailContact){
		                tagValue = ((IGmailContact)contactBase).getGmail();
		            }else if(contactBase instanceof IDummyContact){
		                tagValue = contactBase.getDisplayName();
		            }
		        }
                optionHandler.makeCall(tagValue, contactBase);
                hideCover();
            }
		}else if(clickId == R.id.iv_contact_favorites){
		    onAddFavorites(); 
		    hideCover();
		}
		
	}
	
	/**
	 * Hides both the cover and the menu. It is used by the cover touch and after each menu action;
	 * onKeyUp repeats the same two steps.
	 */
	final void hideCover() {
		rl_click_cover.setVisibility(View.INVISIBLE);
		rl_hide_menu1.setVisibility(View.INVISIBLE);
	}
	
    /**
     * Toggles the favorite flag on contactBase and swaps the star icon to match. The star in the
     * title bar and the favorites button in the menu both route here.
     */
    private void onAddFavorites(){
        if(contactBase.isFavorite()){
            contactBase.markFavorite(false);
            iv_edit_favorites.setBackgroundResource(R.drawable.ic_star);
        }else{
            contactBase.markFavorite(true);
            iv_edit_favorites.setBackgroundResource(R.drawable.ic_unstar);
        }
    }
	
	/**
	 * Presents the numbers followed by the emails as one list for the invite dialog. Example: 2
	 * numbers and 3 emails give a count of 5, and position 3 maps to email index 1.
	 */
	class InviteListAdapter extends BaseAdapter {
		InviteListAdapter(ArrayList<IPhoneContact.HSContactContent> l1, ArrayList<IPhoneContact.HSContactContent> l2) {
			numberList = l1;
			emailList = l2;
		}
		
		ArrayList<IPhoneContact.HSContactContent> numberList;
		ArrayList<IPhoneContact.HSContactContent> emailList;
		public int getCount() {
			return numberList.size() + emailList.size();
		}

		public Object getItem(int position) {
			return position < numberList.size() ? numberList.get(position)  : emailList.get(position - numberList.size());
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given. Each row uses 20 pixel padding and 24sp black text;
		 * numbers are formatted, and emails are shown as is.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v;
			if(convertView == null) {
				v = new TextView(getActivity());
			} else {
				v = (TextView)convertView;
			}
			
			v.setPadding(20, 20, 20, 20);
			v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			v.setTextColor(Color.BLACK);
			if(position < numberList.size()) {
				v.setText(PhoneNumberFormatter.getFormattedNumber(numberList.get(position).getContent()));
			} else {
				v.setText(String.valueOf(emailList.get(position - numberList.size()).getContent()));
			}
			return v;
		}
		
	}

	/**
	 * Shared by both invite dialogs and dismissed in onDestroy.
	 */
	Dialog dialog;
	
	/**
	 * The parameter is used as the SMS destination; callers pass either a phone number or a
	 * display name. The message body comes from configuration.
	 */
	final void sendSmsInvitation(String displayName) {
	    String body = ConfigReader.getString("Application", "Invitation", "ViaSMS", "InvitationContentViaSMS");
		UIUtils.sendSMS(getActivity(), displayName, body);
	}
	/**
	 * Wraps one INVITE message in a single-item list and sends it on a worker thread. The success
	 * or failure toast is posted to the UI thread only while the fragment is still attached, and
	 * getActivity is checked again inside the Runnable.
	 */
	final void sentEmailInvitation(final String email,final String displayName) {
		final IContactMgr.HSInviteMessage inviteMsg = new IContactMgr.HSInviteMessage();
		inviteMsg.invitee = email;
		inviteMsg.inviteeName = displayName;
		
		inviteMsg.type = IContactMgr.HSInviteMessage.InviteType.INVITE;
		final ArrayList<IContactMgr.HSInviteMessage> inviteMsgList = new ArrayList<IContactMgr.HSInviteMessage>();
		inviteMsgList.add(inviteMsg);
		
		// send the invitation in a background thread
		new Thread(new Runnable() {
			public void run() {
				final boolean success = HSEngineTiger.getInstance().getContactMgr().sendEmailInvitation(inviteMsgList);
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (getActivity() == null) {
								return;
							}
							Toast.makeText(
									getActivity().getApplicationContext(),
									success ? R.string.invite_email_success : R.string.invite_email_failed,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

    /**
     * Created in onCreate with the activity; onStop forwards to it.
     */
    private MediaOptionHandler optionHandler;
    View rl_hide_menu1;
    private View iv_status;
    private View iv_back;
    private View iv_edit_favorites;
    private View ll_item_unknown;
    private ImageView iv_contactHead;
    private TextView tv_contactName;
    ListView lv_calllog_times;
    private ListView lv_contactinfo_number;
    private TextView tv_numberInfo;
    private TextView tv_numberType;
    AutoGrayImageView iv_gtalk_invite;
    
    private TextView tv_gtalk_invite;
    private TextView tv_gtalk_type;
    View iv_contact_call;
    View iv_contact_message;
    ImageView    iv_contact_favorites;
    private ListView lv_contactinfo_email;
    private View rl_lionButton;
    private View bt_lionFreeText;
    private View bt_lionFreeCall;

    private View ll_item_email;
    /**
     * Set in onCreate from the engine; used by both reload paths.
     */
    IContactMgr contactMgr;

	/**
	 * Reloads a Gmail contact by its contact id through retrieveContact, the same path that
	 * phone-contact updates take. The changed list is not examined.
	 */
	@Override
	public void onGmailContactsUpdated(List<IGmailContact> changedContacts) {
		if(contactBase!=null && contactBase instanceof IGmailContact){
			String phoneNum = contactBase.getContactId();
			updateContact(phoneNum);
			}
	}

	/**
	 * Fragment has no key callback of its own, so this runs only if the host activity forwards key
	 * events. It returns true when back closed an open menu, and false otherwise, so the host can
	 * then run its default back handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (rl_hide_menu1.getVisibility() == View.VISIBLE) {
				rl_click_cover.setVisibility(View.INVISIBLE);
				rl_hide_menu1.setVisibility(View.INVISIBLE);
			} else {
				handled = false;
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	@Override
	public void onStop() {
		// optionHandler is stopped before the fragment's own onStop runs.
		this.optionHandler.onStop();
		super.onStop();
	}
}
