/*
 * Shows an invitation prompt for a remote party and can send an invite by email or SMS. onCreate
 * reads the contact and number from the intent extras. Each onResume builds and shows a fresh
 * dialog, and the dialog's invite button, a cancel, or the close button ends the activity.
 * onDestroy dismisses any dialog still held so it does not outlive its window.
 */
package com.belrino.moplusapp.call;

import app.config.ResourceIds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.IContactBase;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.IGmailContact;

public class CallInviteAlertActivity extends BaseActivity implements View.OnClickListener {
	private AlertDialog dialog;
	
	String number;
	IContactBase contact;
	
	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceIds.ids.ib_close) {
			Logger.debug("onClick()");
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("onCreate()");
		Window win = getWindow();
		// These window flags let the prompt appear over the lock screen, dismiss the keyguard, and
		// turn on and keep on the screen.
		win.addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_TURN_SCREEN_ON);
		
		setContentView(ResourceIds.layouts.activity_call_invite_alert);
		
		super.onCreate(savedInstanceState);
		
		findViewById(ResourceIds.ids.ib_close).setOnClickListener(this);
		// Both extras may be absent. A null contact sends the invite by SMS, and in that case the
		// SMS number can also be null.
		contact = getIntent().getParcelableExtra("contact");
		number = getIntent().getStringExtra("remote_number");

	}
	
	@Override
	protected void onDestroy() {
		Logger.debug("onDestroy()");
		
		super.onDestroy();
		
		// An open dialog whose activity is destroyed leaks its window, so it is dismissed here.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Logger.debug("onPause()");
	}
	
	@Override
	protected void onResume() {
		Logger.debug("onResume()");

		super.onResume();
		
		// This runs on every resume, not only the first, so the prompt reappears after the
		// activity returns to the foreground.
		showAlertDialog();
	}

	private void showAlertDialog() {
		Logger.debug("showDialog()");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(ResourceIds.strings.dialog_invite_message);
		// The OK button has no listener: the dialog closes, but the activity is not finished.
		builder.setPositiveButton(ResourceIds.strings.common_dialog_ok, null);
		builder.setNegativeButton(ResourceIds.strings.dialog_invite_btn_invite, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only Gmail-type contacts get email, with the subject and body read from the
				// ViaDeviceEmail configuration. All other cases, including a null contact, fall to
				// SMS using the remote_number extra.
				if(contact != null && contact instanceof IGmailContact){
					IGmailContact gmailcontact = (IGmailContact)contact;
					String messageBody = ConfigReader.getString("Application",
							"Invitation", "ViaDeviceEmail", "Body");
					String messageSubject = ConfigReader.getString("Application",
							"Invitation", "ViaDeviceEmail", "Subject");
					UIUtils.sendEmail(CallInviteAlertActivity.this, new String[]{gmailcontact.getGmail()}, messageSubject, messageBody, null, null);
				} else{
					String messageBody = ConfigReader.getString("Application",
							"Invitation", "ViaSMS", "InvitationContentViaSMS");
					UIUtils.sendSMS(CallInviteAlertActivity.this, number, messageBody);
				}
				dialog.dismiss();
				finish();
			}
		});
		// A cancel, such as pressing back or touching outside the dialog, also ends the activity.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Logger.debug("onCancel()");
				finish();
			}
		});
		// Because this runs on each onResume, an already showing dialog is closed first so the two
		// do not stack.
		if (dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}
	
}
