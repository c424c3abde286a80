/*
 * Dialog button listener that logs the XMPP phone in. It uses the account name of the first GOOGLE
 * sub-account of the lion account and the text typed into the dialog's entry field.
 */
package com.belrino.moplusapp.prov;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;

class XmppLoginClickListener implements android.content.DialogInterface.OnClickListener{

	private final ProvBaseActivity activity;
	private final EditText textEntry;
	
	XmppLoginClickListener(final ProvBaseActivity activity, EditText textEntry){
		this.activity = activity;
		this.textEntry = textEntry;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The activity is removed as a status observer and added again, so it is registered before
        // login is called.
        activity.phoneMgr.removeStatusObserver(PhoneType.XMPP_PHONE, activity);
        activity.phoneMgr.addStatusObserver(PhoneType.XMPP_PHONE, activity);
        // This call needs a lion account with at least one GOOGLE sub-account; if there is none,
        // get(0) throws.
        activity.phoneMgr.login(activity.provMgr.getLionAccount().getSubAccounts(SubAccountType.GOOGLE).get(0).getAccountName(),
        		textEntry.getText().toString());
    }
}
