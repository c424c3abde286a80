/*
 * A debug screen for the SIP phone's online status: it shows that status, toggles SIP registration
 * and fills the message store with random test conversations. It also starts a contact sync, runs
 * GoogleNotFreeMgr's check and clears a bulletin preference flag. onCreate points every button at
 * onClick and registers the activity as a SIP status observer, and onDestroy removes it. Status
 * changes come in through onStatusChanged, which posts them to the UI thread before updateStatus
 * changes the button and the label.
 */
package com.belrino.moplusapp.test;

import app.config.ResourceIds;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.activity.AppContext;
import com.tormerio.app.activity.base.AppActivity;
import com.tormerio.app.push.PushManager;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.database.LocalContentStore;
import com.belrino.moplusapp.ui.BuyOneGetOne;
import com.belrino.moplusapp.ui.GoogleNotFreeMgr;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.message.MessageBase;
import com.belrino.tiger.message.MessageMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class TestActivity extends AppActivity implements View.OnClickListener, IPhoneMgr.IOnlineStatusObserver {

	private IPhoneMgr phoneMgr;
	private Button bt_unregister;
	private TextView tv_current_status;
	/**
	 * Builds test data on a new thread: up to 100 rounds, each inserting one message from the
	 * account and one message to it, so at most 200 rows. Rounds alternate between XMPP (even i)
	 * and SIP (odd i). Nothing is inserted if either account is missing or if the type-0 local
	 * content list is empty.
	 */
	private void insertMessage(){
		Logger.log("insert messsage start");
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// the account address is kept across iterations
				String accountAddr = null;
				String chatterAddr;
				
				IPhoneMgr.PhoneType phoneType;
				IPhoneMgr.RouteType routeType;
				
				HSLionAccount lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
				IGTalkAccount gmailAccount = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
				if(lionAccount == null){
					Logger.log("lionAccount is null");
					return;
				}
				if(gmailAccount == null){
					Logger.log("gmailAccount is null");
					return;
				}
				ArrayList<IPhoneContact.HSContactContent> simContactList = LocalContentStore.getInstance().getContentsByType(0);
				if (!simContactList.isEmpty()) 
				{
					ArrayList<String> phones = new ArrayList<String>();
					for(IPhoneContact.HSContactContent hsContactContent : simContactList)
					{
						phones.add(hsContactContent.getValue());
					}
					
					List<IContactBase> gmailContactList = HSEngineTiger.getInstance().getContactMgr().getGmailContacts();
					List<String> gmails = new ArrayList<String>();
					for(IContactBase contactBase : gmailContactList)
					{
						gmails.add(((IGmailContact)contactBase).getGmail());
					}
					
					Random random = new Random();
					for(int i = 0;i<100;i++){
						// The emptiness check above guarantees phones is non-empty, so
						// nextInt(size) always gives a valid index from 0 to size - 1.
						chatterAddr = phones.get(random.nextInt(phones.size()));
						
						if(i % 2 == 1){
							phoneType = IPhoneMgr.PhoneType.SIP_PHONE;
							routeType = IPhoneMgr.RouteType.SIP_TO_SIP;
							// If both sub-accounts exist, the GOOGLE name on the next line
							// overwrites the TEL name. If neither exists at i = 1, accountAddr
							// still holds the XMPP address set at i = 0.
							accountAddr = lionAccount.hasSubAccount(HSLionAccount.SubAccountType.TEL) ? lionAccount.getSubAccounts(HSLionAccount.SubAccountType.TEL).get(0).getAccountName() : accountAddr;
							accountAddr = lionAccount.hasSubAccount(HSLionAccount.SubAccountType.GOOGLE) ? lionAccount.getSubAccounts(HSLionAccount.SubAccountType.GOOGLE).get(0).getAccountName() : accountAddr;
						} else {
							phoneType = IPhoneMgr.PhoneType.XMPP_PHONE;
							routeType = IPhoneMgr.RouteType.XMPP_TO_XMPP;
							accountAddr = gmailAccount.getGmail();
							// For XMPP rounds the peer becomes a random XMPP contact; if there are
							// none, the phone number drawn above is kept.
							if(!gmails.isEmpty()){
								chatterAddr = gmails.get(random.nextInt(gmails.size()));
							}
						}
						
						// This returns from run(), so the remaining rounds and the end log line
						// are skipped, not just this round.
						if (accountAddr == null || chatterAddr ==null) {
							return;
						}
						// The second message swaps the two addresses and flips the boolean flag,
						// giving both directions of one conversation.
						MessageBase s2t = new MessageBase(phoneType,routeType
								,accountAddr,chatterAddr,
								IMessageContent.HSMessageContentFactory.createTextMessageContent(UUID.randomUUID().toString())
								,true,IMessage.MessageState.SUCCESS,0);
							// Backdates by a whole number of days from 0 to 29. Casting to long
							// before multiplying matters: 29 * 86,400,000 = 2,505,600,000 ms,
							// which is more than an int can hold.
							s2t.setReceivedTime(System.currentTimeMillis() - (long)random.nextInt(30) * 24L * 3600L * 1000L);
							MessageMgr.getInstance().insertMessage(s2t);
							
							MessageBase t2s = new MessageBase(phoneType,routeType
									,chatterAddr,accountAddr,
									IMessageContent.HSMessageContentFactory.createTextMessageContent(UUID.randomUUID().toString())
									,false,IMessage.MessageState.SUCCESS,0);
							t2s.setReceivedTime(System.currentTimeMillis() - (long)random.nextInt(30) * 24L * 3600L * 1000L);
							MessageMgr.getInstance().insertMessage(t2s);
					}
					
					Logger.log("insert messsage end");
				} else {
					Logger.log("contact is null");
				}
			}
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.layouts.test_layout);
		phoneMgr = HSEngineTiger.getInstance().getPhoneMgr();
		
		tv_current_status = (TextView) findViewById(ResourceIds.ids.tv_current_status);
		bt_unregister = (Button) findViewById(ResourceIds.ids.bt_unregister);
		findViewById(ResourceIds.ids.bt_inser).setOnClickListener(this);
		bt_unregister.setOnClickListener(this);
		tv_current_status.setOnClickListener(this);
		findViewById(ResourceIds.ids.bt_reflash_delta).setOnClickListener(this);
		// The current status is shown once here; later changes reach the screen only through
		// onStatusChanged.
		phoneMgr.addStatusObserver(IPhoneMgr.PhoneType.SIP_PHONE, this);
		updateStatus(phoneMgr.getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE));

		findViewById(ResourceIds.ids.bulletin).setOnClickListener(this);

        findViewById(ResourceIds.ids.bt_google_not_free_check).setOnClickListener(this);

        ((TextView) findViewById(ResourceIds.ids.registration_id)).setText(PushManager.getRegistrationId());
	}

	/**
	 * Must run on the UI thread because it changes views. ONLINE and OFFLINE enable the button
	 * with the opposite action as its label. CONNECTING disables it and leaves its text as is, and
	 * the label always shows the status name.
	 */
	final void updateStatus(IPhoneMgr.OnlineStatus status) {
		switch (status) {
		case ONLINE:
			bt_unregister.setEnabled(true);
			bt_unregister.setText("UnRegister");
			break;
		case OFFLINE:
			bt_unregister.setEnabled(true);
			bt_unregister.setText("Register");
			break;
		case CONNECTING:
			bt_unregister.setEnabled(false);
			break;

		}
		tv_current_status.setText(status.toString());
	}

	@Override
	public void onClick(View v) {
		// Registration only toggles between ONLINE and OFFLINE; a click in any other state, such
		// as CONNECTING, does nothing.
		if (v.getId() == ResourceIds.ids.bt_unregister) {
			IPhoneMgr.OnlineStatus nowStatus = phoneMgr.getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE);
			if (IPhoneMgr.OnlineStatus.ONLINE == nowStatus) {
				phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, IPhoneMgr.OnlineStatus.OFFLINE);
			} else if (IPhoneMgr.OnlineStatus.OFFLINE == nowStatus) {
				phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE, IPhoneMgr.OnlineStatus.ONLINE);
			}
		} else if (v.getId() == ResourceIds.ids.bt_reflash_delta) {
			HSEngineTiger.getInstance().getContactMgr().startSync();
			Toast.makeText(getApplicationContext(), "start reflesh delta...", Toast.LENGTH_SHORT).show();
		} else if (v.getId() == ResourceIds.ids.bt_inser){
			insertMessage();
		} else if (v.getId() == ResourceIds.ids.bt_google_not_free_check){
            GoogleNotFreeMgr.getInstance().check();
        } else if (v.getId() == ResourceIds.ids.bulletin){
            // Writes an empty string to that key in the preferences file named after the package;
            // commit saves it synchronously before the bulletin flag is cleared.
            SharedPreferences sharedPreferences = getSharedPreferences(AppContext.getContext().getPackageName(),MODE_PRIVATE);
            sharedPreferences.edit().putString("google_unavailable_earn_credit_alert_was_shown","").commit();
            BuyOneGetOne.getInstance().setNeedShowBulletin(this, false);
        }
	}

    @Override
	protected void onDestroy() {
        super.onDestroy();
        // Removing the observer stops the phone manager from calling back into this destroyed
        // activity.
        phoneMgr.removeStatusObserver(IPhoneMgr.PhoneType.SIP_PHONE, this);
    }

    /**
     * oldStatus and errorCode are ignored. runOnUiThread makes sure updateStatus touches the views
     * on the main thread.
     */
    @Override
    public void onStatusChanged(final IPhoneMgr.OnlineStatus newStatus, IPhoneMgr.OnlineStatus oldStatus,int errorCode) {
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatus(newStatus);
            }
        });
    }

}
