/*
 * Shows what the signed-in account's user level makes available, and moves the setup flow onward
 * when Next is pressed. In initView, the level from the provisioning manager picks the portrait,
 * icons and texts of up to three rows. In onBtNextClicked, the same level plus the
 * "previous_function" extra select the next screen. Both opening the screen and pressing Next log
 * an analytics event recording where the user came from and the account type.
 */
package com.belrino.moplusapp.prov;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.invite.InformActivity;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IGTalkAccount.UserLevel;

import java.util.HashMap;

public class CapabilityActivity extends ProvBaseActivity implements android.view.View.OnClickListener {

	private TextView tv_first_grade;
	private TextView tv_second_grade;
	private TextView tv_third_grade;

	/**
	 * Builds the analytics parameters: From is "Login" only when previous_function is PROVISION
	 * and "Bind" otherwise, including when the extra is missing; AccountType is left out for any
	 * level not checked here.
	 */
	private HashMap getDetailedFlurry() {
		HashMap map = new HashMap<>();
		Intent intent = getIntent();
		UIConstant.PreviousFunction previous_function = (UIConstant.PreviousFunction) intent
				.getSerializableExtra("previous_function");
		if (previous_function == null || previous_function != UIConstant.PreviousFunction.PROVISION) {
			map.put("From", "Bind");
		} else {
			map.put("From", "Login");
		}
		UserLevel level = provMgr.getGTalkAccount().getUserLevel();
		if (level == UserLevel.UNKNOWN_LEVEL || level == UserLevel.GTALK_CALL_MSG) {
			map.put("AccountType", "GTalk");
		} else if (level == UserLevel.GTALK_AND_GVOICE_CALL) {
			map.put("AccountType", "FreeCall");
		} else if (level == UserLevel.GTALK_AND_GVOICE_CALL_MSG) {
			map.put("AccountType", "FreeText");
		}
		return map;
	}

	private void onBtNextClicked() {
		Logger.log("onBtNextClicked()");
		Intent intent = getIntent();
		UIConstant.PreviousFunction previous_function = (UIConstant.PreviousFunction) intent
				.getSerializableExtra("previous_function");
		// Only the provisioning and settings flows continue to another screen; any other caller
		// just closes this one.
		if (UIConstant.PreviousFunction.PROVISION.equals(previous_function)
				|| UIConstant.PreviousFunction.SETTING.equals(previous_function)) {
			UserLevel level = provMgr.getGTalkAccount().getUserLevel();
			boolean needImportInvitedContacts;
			// At the messaging level, either Gmail or phone contacts are enough to offer inviting;
			// at other levels only Gmail contacts count. For example, no Gmail contacts but three
			// phone contacts leads to the invite screen only at GTALK_AND_GVOICE_CALL_MSG.
			if (level == UserLevel.GTALK_AND_GVOICE_CALL_MSG) {
				needImportInvitedContacts = !(contactMgr.getGmailContacts().isEmpty()
						&& contactMgr.getPhoneContacts().isEmpty());
			} else {
				needImportInvitedContacts = !contactMgr.getGmailContacts().isEmpty();
			}

			if (needImportInvitedContacts) {
				Intent intent2 = new Intent(this, InformActivity.class);
				// Each branch forwards previous_function so the next screen knows which flow it
				// belongs to, and calls finish so this screen is not returned to.
				intent2.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
				startActivity(intent2);
				finish();
			} else if (getPackageName().equals("com.belrino.moplusapp")
					&& provMgr.getLionAccount() != null
					&& !provMgr.getLionAccount().hasSubAccount(HSLionAccount.SubAccountType.TEL)
					&& level == UserLevel.GTALK_AND_GVOICE_CALL_MSG) {
				// Reached only in the com.belrino.moplusapp package, with a Lion account that has
				// no TEL sub-account, at the messaging level.
				Intent intent2 = new Intent(this, ConfirmNumberActivity.class);
				intent2.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
				startActivity(intent2);
				finish();
			} else {
				// Fallback when there is nothing to invite and no number to confirm.
				UIUtils.startOrPassSignatureUI(this,
						(UIConstant.PreviousFunction) getIntent().getSerializableExtra("previous_function"));
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Must run after setContentView, since the views are looked up in the loaded layout.
	 */
	protected void initView() {
		findViewById(R.id.bt_next).setOnClickListener(this);

		ImageView headPortraitView = (ImageView) findViewById(R.id.iv_head_portrait);
		tv_first_grade = (TextView) findViewById(R.id.tv_first_grade);
		tv_second_grade = (TextView) findViewById(R.id.tv_second_grade);
		tv_third_grade = (TextView) findViewById(R.id.tv_third_grade);

		ImageView iv_exp_green_one = (ImageView) findViewById(R.id.iv_exp_green_one);
		ImageView iv_exp_green_two = (ImageView) findViewById(R.id.iv_exp_green_two);
		ImageView iv_exp_green_three = (ImageView) findViewById(R.id.iv_exp_green_three);

		UserLevel level = provMgr.getGTalkAccount().getUserLevel();
		// Lower levels show two rows and hide the third; a level matched by none of these branches
		// keeps the layout's default images and texts.
		if (level == UserLevel.UNKNOWN_LEVEL || level == UserLevel.GTALK_CALL_MSG) {
			// head portrait
			headPortraitView.setImageResource(R.drawable.head_portrait_google);
			// green
			iv_exp_green_one.setImageResource(R.drawable.double_mail_chat_green);
			tv_first_grade.setText(R.string.free_google_chat_and_voice);
			iv_exp_green_two.setImageResource(R.drawable.complete);
			tv_second_grade.setText(R.string.all_free_google_chats);
			iv_exp_green_three.setVisibility(View.INVISIBLE);
			tv_third_grade.setVisibility(View.INVISIBLE);
		} else if (level == UserLevel.GTALK_AND_GVOICE_CALL) {
			// head portrait
			headPortraitView.setImageResource(R.drawable.head_portrait_google);
			// green
			iv_exp_green_one.setImageResource(R.drawable.complete);
			tv_first_grade.setText(R.string.g_voice_is_activated);
			iv_exp_green_two.setImageResource(R.drawable.complete);
			tv_second_grade.setText(R.string.all_free_google_chats_and_voice);
			iv_exp_green_three.setVisibility(View.INVISIBLE);
			tv_third_grade.setVisibility(View.INVISIBLE);
		} else if (level == UserLevel.GTALK_AND_GVOICE_CALL_MSG) {
			// head portrait
			headPortraitView.setImageResource(R.drawable.head_portrait_gtexter);
			// green
			iv_exp_green_one.setImageResource(R.drawable.complete);
			tv_first_grade.setText(R.string.g_texter_is_activated);
			iv_exp_green_two.setImageResource(R.drawable.complete);
			tv_second_grade.setText(R.string.send_free_texts_to_invited_contacts);
			iv_exp_green_three.setImageResource(R.drawable.complete);
			tv_third_grade.setText(R.string.text_from_belrino_instead_of_from_google);
		}
	}

	@Override
	public void onClick(View v) {
		Logger.log("onClick()" + v.getId());
		int id = v.getId();
		if (id == R.id.bt_next) {
			HashMap map = getDetailedFlurry();
			if (map != null) {
				AnalyticsTracker.logEvent("Login_GoogleLogIn_NowYouCan_Next_Clicked", map);
			}
			onBtNextClicked();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The viewed event is logged before the layout is set, since it needs only the intent and
		// the account level.
		HashMap map = getDetailedFlurry();
		if (map != null) {
			AnalyticsTracker.logEvent("Login_GoogleLogIn_NowYouCan_Viewed", map);
		}

		/* Load layout */
		setContentView(R.layout.activity_capability);
		/* Init data */
		initView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
		// Returning true consumes the back key, so this screen can only be left through Next;
		// other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, keyevent);
		}
	}
}
