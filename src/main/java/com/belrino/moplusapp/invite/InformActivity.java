/*
 * Shows the contacts the user can notify after account setup, and sends them invitations. onCreate
 * starts InformUpdateTask, which filters the engine's inform list in the background: it keeps
 * email addresses, and phone numbers whose region is in a configured country list. The task then
 * gives the adapter the kept contacts with at most the first two preselected. The buttons toggle
 * the selection, send invitations on a worker thread split into Google Voice and email batches, or
 * skip; both send and skip finish through confirmNumberOrCongratulation, which picks the next
 * screen. Analytics events tag every action as coming from Login or Bind, using the
 * "previous_function" intent extra.
 */
package com.belrino.moplusapp.invite;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.ContactItem;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.prov.ConfirmNumberActivity;
import com.belrino.moplusapp.prov.CongratulationActivity;
import com.belrino.moplusapp.prov.ProvBaseActivity;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.moplusapp.utils.UIConstant.PreviousFunction;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IContactMgr.HSInviteMessage;
import com.belrino.tiger.api.IContactMgr.HSInviteMessage.InviteType;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGTalkAccount.UserLevel;
import com.belrino.tiger.api.IProvMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InformActivity extends ProvBaseActivity {

	ListView lv_inviteList;

	/**
	 * Holds the filtered contacts and one selection flag per row; the count, select-all label and
	 * send list all read from it.
	 */
	InviteListAdapter adapter;

	private TextView tv_title;
	private TextView tv_invite_title;

	/**
	 * Shows how many rows are selected; it is rewritten after every change to the selection.
	 */
	TextView selected_number;
	TextView bt_select_all;

	private View bt_notify_now;

	/**
	 * Created lazily on the first send that has something to send, then reused; it is dismissed
	 * after the sends finish.
	 */
	ProgressDialog progressDlg;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inform);

		// Must run before the adapter is attached, because it is what assigns lv_inviteList.
		findViewById();

		adapter = new InviteListAdapter(this);

		lv_inviteList.setAdapter(adapter);
		
		UserLevel userLevel = HSEngineTiger.getInstance().getProvMgr()
				.getGTalkAccount().getUserLevel();
		
		InformUpdateTask updateTask = new InformUpdateTask(this);
		// GTALK_AND_GVOICE_CALL_MSG users are queried as GTALK_AND_GVOICE_CALL, and every other
		// level passes unchanged; the analytics switch below still uses the original userLevel.
		UserLevel informUserLevel = userLevel == UserLevel.GTALK_AND_GVOICE_CALL_MSG ? UserLevel.GTALK_AND_GVOICE_CALL : userLevel;
		updateTask.execute(informUserLevel);

		/**
		 * flurry: Login_Inform_Viewed
		 */
		Map<String, String> params = new HashMap<String, String>();
		UIConstant.PreviousFunction previousFunction = (PreviousFunction) getIntent()
				.getSerializableExtra("previous_function");
		// A PROVISION extra maps to From=Login; any other value, or a missing extra, maps to Bind.
		if (previousFunction != null
				&& previousFunction == PreviousFunction.PROVISION) {
			params.put("From", "Login");
		} else {
			params.put("From", "Bind");
		}
		switch (userLevel) {
		case GTALK_AND_GVOICE_CALL_MSG:
			params.put("AccountType", "FreeText");
			break;
		case GTALK_AND_GVOICE_CALL:
			params.put("AccountType", "FreeCall");
			break;
		case GTALK_CALL_MSG:
			params.put("AccountType", "Gtalk");
			break;

		default:
			params.put("AccountType", "Unknown");
			break;
		}
		AnalyticsTracker.logEvent("Login_Inform_Viewed", params);
		Logger.debug("Login_Inform_Viewed = " + params.toString());
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Loads the contacts for the given level off the UI thread; onPreExecute shows progress, and
	 * onPostExecute fills the adapter and hides progress.
	 */
	class InformUpdateTask extends AsyncTask<UserLevel, Void, List> {

	    final InformActivity owner;
		InformUpdateTask(InformActivity owner) {
			this.owner = owner;
		}

		@Override
		protected List doInBackground(UserLevel... params) {
			IContactMgr contactMgr = HSEngineTiger.getInstance()
					.getContactMgr();
			// Only the first level passed to execute is used.
			UserLevel lastLevel = params[0];

			List<ContactItem> returnResult = new ArrayList<ContactItem>();

			List<ContactItem> informList = contactMgr.getInformList(lastLevel);

			// Both country lists are read from config on each run; a region only needs to be in
			// one of them.
			List<String> googleFreeTextCountry = (List<String>) ConfigReader
					.getList("Application", "GoogleSupportCountry", "FreeText",
							"Country");
			List<String> googleFreeCallCountry = (List<String>) ConfigReader
					.getList("Application", "GoogleSupportCountry", "FreeCall",
							"CanReceiveSMSCountry");

			for (ContactItem searchResultItem : informList) {
				String number = searchResultItem.getContent();
				Logger.debug("getInformList searchResultItem::content:" + number);

				// Content with "@" is treated as an email address and is kept without any region
				// check.
				if (number.contains("@")) {
					returnResult.add(searchResultItem);
					continue;
				}

				String regionISO = PhoneNumberFormatter.getRegionCode(number);
				Logger.debug("getInformList searchResultItem::regionCode:"
						+ regionISO);

				// A number whose region can't be resolved is dropped; for example, a number whose
				// region code is in the FreeCall list is kept even if the FreeText list lacks it.
				if (regionISO != null
						&& (googleFreeTextCountry.contains(regionISO) || googleFreeCallCountry
								.contains(regionISO))) {
					returnResult.add(searchResultItem);					
				}
			}

			return returnResult;
		}

		@Override
		protected void onPostExecute(final List list) {
			int size = list.size();
			final ArrayList<Boolean> selectionList = new ArrayList<Boolean>(size);

			Logger.debug("resultSize:" + size);

			// Every flag starts false, then up to the first two are set; for example, size 5 gives
			// [true, true, false, false, false], and size 0 leaves an empty list and a count of 0.
			for (int i = 0; i < size; i++) {
				selectionList.add(i, false);
			}
			if (size >= 2) {
				selectionList.set(0, true);
				selectionList.set(1, true);
			} else if (size == 1) {
				selectionList.set(0, true);
			}

			// onPostExecute already runs on the UI thread, so this Runnable runs at once.
			owner.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.setData(list, selectionList);
					adapter.notifyDataSetChanged();

					selected_number.setText(String.valueOf(adapter
							.getSelectedCount()));
					owner.dismissProgress();
				}
			});
		}

		@Override
		protected void onPreExecute() {
			// Progress is skipped if the activity is already finishing, so no dialog is opened
			// over a closing window.
			if (!owner.isFinishing()) {

				owner.displayProgress(R.string.progress_bar_message);
			}
		}
	};

	/**
	 * Binds the views, sets fixed title texts, and routes the three buttons to this activity's
	 * onClick.
	 */
	protected void findViewById() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_invite_title = (TextView) findViewById(R.id.tv_invite_title);

		HSEngineTiger.getInstance().getProvMgr();

		tv_title.setText(R.string.inform_title_desc);
		tv_invite_title.setText(R.string.inform_title_text);

		selected_number = (TextView) findViewById(R.id.inviteTip);
		bt_select_all = (TextView) findViewById(R.id.bt_select_all);
		bt_select_all.setOnClickListener(this);
		bt_notify_now = this.findViewById(R.id.bt_notify_now);
		bt_notify_now.setOnClickListener(this);
		this.findViewById(R.id.bt_skip).setOnClickListener(this);

		lv_inviteList = (ListView) findViewById(R.id.inviteList);
		// Sets a white cache hint and removes row dividers.
		lv_inviteList.setCacheColorHint(Color.rgb(0xff, 0xff, 0xff));
		lv_inviteList.setDividerHeight(0);
		lv_inviteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Flips the tapped row, then refreshes the count and the select-all label, which
                // reads "select none" once every row is selected.
                adapter.toggleSelectedContacts(position);
                selected_number.setText(String.valueOf(adapter.getSelectedCount()));
                bt_select_all
                        .setText(adapter.isAllSelected() ? R.string.btn_select_none : R.string.btn_select_all);
                // Redraws the visible rows so their checked state matches the adapter's flags.
                lv_inviteList.invalidateViews();
            }
        });
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bt_notify_now)
			onInformButtonClicked();
		else if (id == R.id.bt_skip) {
			/**
			 * flurry: Login_Inform_Skip_Clicked
			 */
			Map<String, String> params = new HashMap<String, String>();
			UIConstant.PreviousFunction previousFunction = (PreviousFunction) getIntent()
					.getSerializableExtra("previous_function");
			if (previousFunction != null
					&& previousFunction == PreviousFunction.PROVISION) {
				params.put("From", "Login");
			} else {
				params.put("From", "Bind");
			}
			AnalyticsTracker.logEvent("Login_Inform_Skip_Clicked", params);

			// Skip moves on without sending anything.
			confirmNumberOrCongratulation();
		} else if (id == R.id.bt_select_all) {
			// The select-all button toggles: if every row is selected it clears all, otherwise it
			// selects all, and its label then offers the opposite action.
			if (adapter.isAllSelected()) {
				adapter.deSelectAll();
				bt_select_all.setText(R.string.btn_select_all);
			} else {
				adapter.selectAll();
				bt_select_all.setText(R.string.btn_select_none);
			}
			selected_number.setText(String.valueOf(adapter.getSelectedCount()));
			lv_inviteList.invalidateViews();
		}
	}

	private void onInformButtonClicked() {
		// Disabled to block a second send while one is running; it is enabled again only when
		// nothing qualifies to send, since the other paths leave the screen.
		bt_notify_now.setClickable(false);

		IProvMgr provMgr = HSEngineTiger.getInstance().getProvMgr();
		IGTalkAccount account = provMgr.getGTalkAccount();

		// With no account there is no sender name, so the flow moves on without sending.
		if (account == null) {
			confirmNumberOrCongratulation();
			return;
		}
		List<ContactItem> selectedList = adapter.getSelectedContacts();

		// Logs the number of selected contacts, counted before any contact is dropped for lack of
		// a template.
		recordInformButtonClickedFlurry(selectedList.size());

		ArrayList<HSInviteMessage> inviteList = new ArrayList<HSInviteMessage>();
		final ArrayList<HSInviteMessage> emailInviteList = new ArrayList<HSInviteMessage>();
		for (ContactItem contactItem : selectedList) {
			HSInviteMessage inviteMessage = new HSInviteMessage();
			inviteMessage.invitee = contactItem.getContent();

			inviteMessage.type = InviteType.INFORM;
			String number = contactItem.getContent();
			// Email contacts carry only the display name and go to the email batch; they get no
			// message text here.
			if (number.contains("@")) {
				inviteMessage.inviteeName = contactItem.getContact()
						.getDisplayName();
				emailInviteList.add(inviteMessage);
				continue;
			}
			inviteMessage.invitee = contactItem.getContent();
			// A template is drawn at random for each contact; if it is empty the contact is
			// dropped and gets no invitation.
			String messageFormat = UIUtils.pickConfigStringRandomly(
					"Application", "Invitation", "ViaGoogleVoice", "InformContents");

			if (!TextUtils.isEmpty(messageFormat)) {
				inviteMessage.message = messageFormat
						.replace("$InviteeName", contactItem
								.getContact().getDisplayName())
						.replace("$MyPhoneNumber", contactItem.getContent())
						.replace(
								"$InviterName",
								TextUtils.isEmpty(account.getFormattedName()) ? account
										.getGmail().split("\\@")[0] : account
										.getFormattedName());

				inviteList.add(inviteMessage);
			}
		}
		// Goes ahead only if at least one batch has entries.
		if (!inviteList.isEmpty() || !emailInviteList.isEmpty()) {
			if (progressDlg == null) {
				progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.please_wait));
			}
			
			final ArrayList<HSInviteMessage> gvoiceInviteList = inviteList;
			
			// Both sends run on a worker thread, Google Voice first, then email; sendEmailResult
			// stays null when there was no email batch.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!gvoiceInviteList.isEmpty()) {
						HSEngineTiger.getInstance().getContactMgr().sendGVoiceInvitation(gvoiceInviteList);
					}
					final Boolean sendEmailResult = emailInviteList.isEmpty() ? null 
							: HSEngineTiger.getInstance().getContactMgr().sendEmailInvitation(emailInviteList);
					// Results are shown back on the UI thread: a toast and analytics only for the
					// email batch, then the dialog is dismissed and the next screen opens.
					runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (null != sendEmailResult) {
                                Toast.makeText(getApplicationContext(), (sendEmailResult
                                		? R.string.invitation_send_succeed
                                		: R.string.invitation_send_failed), Toast.LENGTH_SHORT)
                                		.show();
                                recordResultOfSendEmailFlurry(sendEmailResult, emailInviteList.size());
                            }
                            
                            if(progressDlg != null){
                                progressDlg.dismiss();
                            }
							confirmNumberOrCongratulation();
                        }
                        
                    });
				}
			}).start();
		} else {
			bt_notify_now.setClickable(true);
		}
	}

	final void confirmNumberOrCongratulation() {
	    
	    // For this package name the number check is skipped and the signature screen comes next.
	    if(getPackageName().equals("com.belrino.gvphone")){
            UIUtils.startOrPassSignatureUI(this, (UIConstant.PreviousFunction) getIntent()
                    .getSerializableExtra("previous_function"));
            finish();
            return;
	    }

		boolean goConfirmNumber = false;

		IProvMgr provMgr = HSEngineTiger.getInstance().getProvMgr();
		if (provMgr != null) {
			HSLionAccount lionAccount = provMgr.getLionAccount();

			Logger.info("confirmNumberOrCongratulation(), lion account = "
					+ lionAccount);

			// No Lion account leads straight to the congratulation screen.
			if (lionAccount == null) {
				Intent intent = new Intent(InformActivity.this,
						CongratulationActivity.class);
				startActivity(intent);
				finish();
				return;
			}

			// The number-confirmation screen is used only when there is no TEL sub-account and the
			// level is GTALK_AND_GVOICE_CALL_MSG; if provMgr is null, the flow falls through to
			// the signature screen.
			if (!lionAccount.hasSubAccount(SubAccountType.TEL)
					&& provMgr.getGTalkAccount() != null
					&& provMgr.getGTalkAccount().getUserLevel() == UserLevel.GTALK_AND_GVOICE_CALL_MSG)
				goConfirmNumber = true;
		}

		if (goConfirmNumber) {
			Intent intent = new Intent(InformActivity.this,
					ConfirmNumberActivity.class);
			// Passes previous_function on, so the next screen keeps the Login or Bind origin.
			intent.putExtra("previous_function", getIntent()
					.getSerializableExtra("previous_function"));
			startActivity(intent);
		} else {
			UIUtils.startOrPassSignatureUI(this, (UIConstant.PreviousFunction) getIntent()
					.getSerializableExtra("previous_function"));
		}

		// Each branch finishes this activity, so back can't return to it.
		finish();
	}

	private void recordInformButtonClickedFlurry(int size) {
        Map<String, String> params = new HashMap<String, String>();
        UIConstant.PreviousFunction previousFunction = (PreviousFunction) getIntent()
                .getSerializableExtra("previous_function");
        if (previousFunction != null && previousFunction == PreviousFunction.PROVISION) {
            params.put("From", "Login");
        } else {
            params.put("From", "Bind");
        }
        // Buckets the selected count; for example, 10 gives "6-10" and 11 gives "10-20", while 0
        // adds no Number key at all.
        if (size >= 1 && size <= 5) {
            params.put("Number", "1-5");
        } else if (size >= 6 && size <= 10) {
            params.put("Number", "6-10");
        } else if (size > 10 && size <= 20) {
            params.put("Number", "10-20");
        } else if (size > 20 && size <= 50) {
            params.put("Number", "20-50");
        } else if (size > 50) {
            params.put("Number", "50+");
        }
        AnalyticsTracker.logEvent("Login_Inform_InformButton_Clicked", params);
        Logger.debug("Login_Inform_InformButton_Clicked = " + params.toString());
    }
    
    final void recordResultOfSendEmailFlurry(boolean sentSuccess, int size) {
        Map<String, String> flurryParam = new HashMap<String, String>();
        // Uses buckets different from the button event; for example, 6 falls in "2-6". It is only
        // called for a non-empty email batch.
        if (size == 1) {
            flurryParam.put("Number", "1");
        } else if (size > 1 && size <= 6) {
            flurryParam.put("Number", "2-6");
        } else if (size > 6 && size <= 10) {
            flurryParam.put("Number", "6-10");
        } else if (size > 10 && size <= 20) {
            flurryParam.put("Number", "10-20");
        } else if (size > 20 && size <= 50) {
            flurryParam.put("Number", "20-50");
        } else if (size > 50) {
            flurryParam.put("Number", "50+");
        }
        flurryParam.put("Succeed", sentSuccess ? "YES" : "NO");
        AnalyticsTracker.logEvent("Friends_Inform_Sent", flurryParam);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent replaces the current one only if it has extras, so previous_function isn't
		// lost to a bare intent.
		if (intent.getExtras() != null) {
			setIntent(intent);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key is consumed on release when tracked and not canceled, so back does nothing
		// on this screen; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
				&& !event.isCanceled()) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}
