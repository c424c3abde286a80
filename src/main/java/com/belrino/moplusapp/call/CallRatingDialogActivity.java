/*
 * Shows a four-level call quality rating dialog over a host activity, logs the user's choice as an
 * analytics event named after the call type, and then finishes. onCreate sets callQualityFlurryKey
 * from the call-type extra before the dialog exists, and each click or back handler in the dialog
 * reads that field through the outer instance. The dialog's dismiss listener finishes the
 * activity, so any path that dismisses the dialog also ends the host.
 */
package com.belrino.moplusapp.call;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.view.View;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.belrino.moplusapp.R;
import com.belrino.tiger.api.IPhoneMgr.RouteType;

import java.util.HashMap;
import java.util.Map;

public class CallRatingDialogActivity extends Activity {

	private CallRatingDialog dialog;
	/**
	 * Analytics event name, set once in onCreate to one of three keys and read by every rating
	 * handler.
	 */
	String callQualityFlurryKey;
	
	class CallRatingDialog extends Dialog {
		private Button bt_qa_level1, bt_qa_level2, bt_qa_level3, bt_qa_level4;
		
		public CallRatingDialog(Context context, int theme) {
			super(context, theme);
		}
		
		/**
		 * Each of the four buttons logs the same event with a different UserEvaluation value
		 * (Excellent, Good, Fair, Poor), then dismisses and finishes the activity. The buttons
		 * must already be bound by onCreate before this runs.
		 */
		private void setClick() {
			bt_qa_level1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("UserEvaluation", "Excellent");
					AnalyticsTracker.logEvent(CallRatingDialogActivity.this.callQualityFlurryKey, params);
					
					dismiss();
					CallRatingDialogActivity.this.finish();
				}
			});

			bt_qa_level2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("UserEvaluation", "Good");
					AnalyticsTracker.logEvent(CallRatingDialogActivity.this.callQualityFlurryKey, params);
					
					dismiss();
					CallRatingDialogActivity.this.finish();
				}
			});

			bt_qa_level3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("UserEvaluation", "Fair");
					AnalyticsTracker.logEvent(CallRatingDialogActivity.this.callQualityFlurryKey, params);
					
					dismiss();
					CallRatingDialogActivity.this.finish();
				}
			});

			bt_qa_level4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("UserEvaluation", "Poor");
					AnalyticsTracker.logEvent(CallRatingDialogActivity.this.callQualityFlurryKey, params);
					
					dismiss();
					CallRatingDialogActivity.this.finish();
				}
			});
		}		
		

		@Override
		public void onBackPressed() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("UserEvaluation", "NoRate");
			AnalyticsTracker.logEvent(CallRatingDialogActivity.this.callQualityFlurryKey, params);
			
			dismiss();
			CallRatingDialogActivity.this.finish();
			
			super.onBackPressed();
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.call_rating_dialog_layout);

			bt_qa_level1 = (Button) findViewById(R.id.bt_qa_level1); //qua satisfied
			bt_qa_level2 = (Button) findViewById(R.id.bt_qa_level2); //satisfied
			bt_qa_level3 = (Button) findViewById(R.id.bt_qa_level3); //neutral
			bt_qa_level4 = (Button) findViewById(R.id.bt_qa_level4); //unsatisfied

			setClick();
		}
	}

	@Override
	public void onBackPressed() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserEvaluation", "NoRate");
		AnalyticsTracker.logEvent(callQualityFlurryKey, params);
		
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing extra gives 0, which falls to the paid-call key unless one of the two route
		// values is itself 0. For example, the SIP_TO_SIP value selects CallRating_SipCall.
		int intCallType = getIntent().getIntExtra("extra_call_type_key", 0);
		if (intCallType == RouteType.XMPP_TO_XMPP.get()) {
			callQualityFlurryKey = "CallRating_GTalkCall";
		} else if (intCallType == RouteType.SIP_TO_SIP.get()) {
			callQualityFlurryKey = "CallRating_SipCall";
		} else {
			callQualityFlurryKey = "CallRating_PayCall";
		}

		setContentView(R.layout.activity_call_rating_dialog_activity);

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = new CallRatingDialog(CallRatingDialogActivity.this, R.style.dialog);
		// Finishing on dismiss ties the activity's lifetime to the dialog, whatever dismissed it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				CallRatingDialogActivity.this.finish();
			}
		});
		// The dialog's own onCreate sets this same layout again when shown and looks up the
		// buttons in it.
		dialog.setContentView(R.layout.call_rating_dialog_layout);
		
		dialog.show();		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing a dialog that is still showing on destroy keeps its window from outliving the
		// activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
