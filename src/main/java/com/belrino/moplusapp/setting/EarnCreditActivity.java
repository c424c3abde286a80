/*
 * Shows the screen where the user earns or buys call credit, with its balance, offer-wall, video
 * and purchase buttons. onCreate reads the entry point from the intent, registers with
 * VirtualCurrencyMgr and requests a refresh, and onCreditUpdated later fills in the balance and
 * picks the top panel. Reward callbacks only record an outcome in rewardResult, and onResume turns
 * it into a follow-up dialog and a delayed credit refresh. One shared dialog field holds whichever
 * alert is current, so each new alert first dismisses the old one.
 */
package com.belrino.moplusapp.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.tormerio.rewards.RewardListener;
import com.tormerio.rewards.RewardType;
import com.tormerio.rewards.RewardsManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IProvMgr;

public class EarnCreditActivity extends BaseActivity
		implements VirtualCurrencyMgr.IVirtualCurrencyListener {

	enum RewardResult {
		VIDEO_SUCCESS, VIDEO_FAILED, OFFER_WALL_SUCCESS, OFFER_WALL_FAILED, NONE,
	}

	public enum FromWhere {
		kFrom_Alert, kFrom_Keypad, kFrom_Settings, kFrom_Notification, kFrom_Main,
		kFrom_Testcall;// opened after the first test call ends

		/**
		 * Maps each entry point to the label passed to CreditFlurryRecorder; all six constants
		 * have a case, so "other" is returned only if a constant is added without one.
		 */
		public String getFlurryDescription() {
			String description = "other";
			switch (this) {
			case kFrom_Alert:
				description = "Alert";
				break;
			case kFrom_Keypad:
				description = "Keypad";
				break;
			case kFrom_Notification:
				description = "Notification";
				break;
			case kFrom_Settings:
				description = "Setting";
				break;
			case kFrom_Main:
				description = "Main";
				break;
			case kFrom_Testcall:
				description = "FirstCallEnd";
				break;
			}
			return description;
		}
	}

	/**
	 * Intent extra key whose value must be a FromWhere; onCreate casts it and calls a method on it
	 * straight away.
	 */
	public static final String FromWhereKey = "fromWhere";


	TextView tv_credit;
	ProgressBar pb_reflesh_credit;

	/**
	 * Set by the reward callbacks and read in onResume, which decides from it whether to show the
	 * video dialog and schedule a credit refresh.
	 */
	RewardResult rewardResult = RewardResult.NONE;

	private IProvMgr provMgr;

	private FromWhere from;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Logger.info(EarnCreditActivity.class.getSimpleName()
				+ ": should show rate alert? "
				+ UIConstant.bShouldShowRateAlert);

		super.onCreate(savedInstanceState);

		// Stored before anything else because every button handler checks provMgr.getLionAccount()
		// to decide between the login hint and the reward flow.
		provMgr = HSEngineTiger.getInstance().getProvMgr();

		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		from = (FromWhere) extra.get(FromWhereKey);

		CreditFlurryRecorder.recordGetCreditsViewed(from
				.getFlurryDescription());
		CreditFlurryRecorder.recordGetCreditsEntered(from
				.getFlurryDescription());

		setContentView(R.layout.activity_earncredit);
		initView();
		// The listener is added before refreshCredit so the update that the request produces
		// reaches onCreditUpdated; onDestroy removes it again.
		VirtualCurrencyMgr.getInstance().addListener(this);
		VirtualCurrencyMgr.getInstance().refreshCredit();

		HSLionAccount account = provMgr.getLionAccount();
		// The rewards manager is initialised only for a logged-in account; without one the buttons
		// show the login hint instead of using it.
		if (account != null) {
			RewardsManager.getInstance().initialize(account.getMainId());
		}
	}

	private void initView() {
		findViewById(R.id.leftButton).setOnClickListener(this);

		findViewById(R.id.rightButton).setVisibility(View.INVISIBLE);
		findViewById(R.id.title_credit_imageview).setVisibility(View.GONE);
		((TextView) findViewById(R.id.titleTextView))
				.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.titleTextView))
				.setText(R.string.get_credit_title);

		((TextView) findViewById(R.id.tv_first_get_credit))
				.setText(UIUtils.getLocalizedRemoteString(
								"Application",
								"FirstCallGetCreditContent"));
		tv_credit = (TextView) findViewById(R.id.tv_credit);
		// Sizes the coin image from the screen height before the buttons and progress bar are set
		// up.
		setTopFreeCoinImageSize();

		initializeGetCreditButtons();

		pb_reflesh_credit = (ProgressBar) findViewById(R.id.pb_refresh_credit);
		// Stays visible until onCreditUpdated hides it, so a spinner shows while the first refresh
		// is pending.
		pb_reflesh_credit.setVisibility(View.VISIBLE);

		float credit = VirtualCurrencyMgr.getInstance().getCredit();
		// Picks the top panel from the cached credit straight away; onCreditUpdated calls it again
		// with the refreshed value.
		switchTopPanelView(credit);
	}

	private void initializeGetCreditButtons() {
		((ImageView) findViewById(R.id.btn_offer_wall))
				.setOnClickListener(this);
		TextView offerWallButtonName = ((TextView) findViewById(R.id.tv_offer_wall_button_name));
		String createdOfferWallButtonName = ConfigReader.getString(
				"iHandyVC", "OfferWall", "ButtonName");
		// Remote config labels replace the layout's button text only when non-empty, so a missing
		// key keeps the default label.
		if (!TextUtils.isEmpty(createdOfferWallButtonName)) {
			offerWallButtonName.setText(createdOfferWallButtonName);
		}

		TextView watchVideoButtonName = ((TextView) findViewById(R.id.tv_watch_video_button_name));
		((ImageView) findViewById(R.id.btn_watch_video))
				.setOnClickListener(this);
		String createdWatchVideoButtonName = ConfigReader.getString(
				"iHandyVC", "Video", "ButtonName");
		if (!TextUtils.isEmpty(createdWatchVideoButtonName)) {
			watchVideoButtonName.setText(createdWatchVideoButtonName);
		}
		((ImageView) findViewById(R.id.btn_buy_credit))
				.setOnClickListener(this);
	}

	Dialog dialog;

	private void onOfferWallClicked() {
		Logger.debug("onOfferWallClicked()");
		if (provMgr.getLionAccount() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.get_credit_login_hint);
			builder.setPositiveButton(android.R.string.ok, null);
			// Any dialog still showing is dismissed before the field is replaced, and show is
			// skipped once the activity is finishing.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = builder.create();
			if (!isFinishing()) {
				dialog.show();
			}
		} else {
			RewardsManager.getInstance().showOfferWall(this,
					new RewardListener() {
						@Override
						public void onRewardsResult(com.tormerio.rewards.RewardResult result,
								RewardType adType) {
							Logger.debug("onRewardsResult(), result = " + result
									+ ", ad type = " + adType);
							// Only offer-wall results are recorded; any result other than
							// RESULT_SUCCESS counts as failed. The credit refresh happens later in
							// onResume.
							if (RewardType.OFFER_WALL == adType) {
								switch (result) {
								case RESULT_SUCCESS:
									rewardResult = RewardResult.OFFER_WALL_SUCCESS;
									break;
								default:
									rewardResult = RewardResult.OFFER_WALL_FAILED;
									break;
								}
							}
						}
					});
		}
	}

	private void onPurchaseClicked() {
		Logger.debug("onPurchaseClicked()");
		AnalyticsTracker.logEvent("GetCredits_PurchaseBtn_Clicked");
		if (provMgr.getLionAccount() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.get_credit_login_hint);
			builder.setPositiveButton(android.R.string.ok, null);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = builder.create();
			if (!isFinishing()) {
				dialog.show();
			}
		} else {
			Intent purchaseActivity = new Intent(this,
					TeleFundPurchaseActivity.class);
			// Tells the purchase screen it was opened from this screen, using its own FromWhere
			// enum.
			purchaseActivity.putExtra("FromWhere",
					TeleFundPurchaseActivity.FromWhere.FromWhere_GetCredits);
			startActivity(purchaseActivity);
		}
	}

	final void onWatchVideoClicked() {
		Logger.debug("onWatchVideoClicked()");
		if (provMgr.getLionAccount() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.get_credit_login_hint);
			builder.setPositiveButton(android.R.string.ok, null);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = builder.create();
			if (!isFinishing()) {
				dialog.show();
			}
		} else {
			RewardsManager.getInstance().showVideo(this, new RewardListener() {
				@Override
				public void onRewardsResult(final com.tormerio.rewards.RewardResult result,
						final RewardType adType) {
					Logger.debug("onRewardsResult(), result = " + result
							+ ", ad type = " + adType);
					// The callback switches to the UI thread before touching the dialog, since it
					// builds and shows an AlertDialog.
					runOnUiThread(new Runnable() {
						public void run() {
							if (adType == RewardType.VIDEO) {
								switch (result) {
								case RESULT_SUCCESS:
									rewardResult = RewardResult.VIDEO_SUCCESS;
									break;
								// A video that cannot be loaded gets its own non-cancelable alert;
								// other failures are only recorded as VIDEO_FAILED.
								case RESULT_RESOURCE_LOAD_FAIL:
									if (dialog != null && dialog.isShowing()) {
										dialog.dismiss();
									}
									// R.string.ok: app string resource used as the button label
									dialog = new AlertDialog.Builder(
													EarnCreditActivity.this)
											.setMessage(
													R.string.video_is_not_playable)
											.setCancelable(false)
											.setNeutralButton(
													R.string.ok, null)
											.create();
									if (!isFinishing()) {
										dialog.show();
									}
									rewardResult = RewardResult.VIDEO_FAILED;
									break;
								default:
									rewardResult = RewardResult.VIDEO_FAILED;
									break;
								}
							}
						}
					});
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Handles any reward outcome first, then shows the cached credit with two decimals, e.g.
		// 3.5 becomes "3.50", until a refresh delivers a new value.
		refreshCredit();
		tv_credit.setText(String.format("%.2f", VirtualCurrencyMgr
				.getInstance().getCredit()));
	}

	private void refreshCredit() {
		// A VIDEO_SUCCESS has no break, so after its dialog control falls into OFFER_WALL_SUCCESS
		// and also schedules the delayed refresh; every other value resets to NONE.
		switch (rewardResult) {
		case VIDEO_SUCCESS:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.video_is_played_successfully)
					.setCancelable(false)
					.setNeutralButton(
							R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Only the neutral button resets the result to NONE; "watch
									// more" starts another video instead, whose callback
									// overwrites the result.
									rewardResult = RewardResult.NONE;
								}
							})
					.setPositiveButton(R.string.watch_more,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									onWatchVideoClicked();
								}
							})
					.create();
			if (!isFinishing()) {
				dialog.show();
			}
		case OFFER_WALL_SUCCESS:
			// The refresh is delayed by 2000 ms and the spinner shown until onCreditUpdated hides
			// it.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					VirtualCurrencyMgr.getInstance().refreshCredit();
				}
			}, 2000);
			pb_reflesh_credit.setVisibility(View.VISIBLE);
			break;
		default:
			rewardResult = RewardResult.NONE;
			break;
		}
	}

	private void setTopFreeCoinImageSize() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the drawable's width and height, without loading its
		// pixels, to get its aspect ratio.
		opts.inJustDecodeBounds = true;
		Resources r = getResources();
		BitmapFactory.decodeResource(r,
				R.drawable.settings_earncredit_coins, opts);
		float ratio = opts.outWidth / (float) opts.outHeight;

		int[] screenSize = new int[2];
		UIUtils.getScreenSizeInPixel(this, screenSize);
		// The target height is 35% of the screen height and the width follows the ratio; for a
		// 1920-pixel-high screen and a 400x300 image that gives 672 by 896. Both are then capped
		// at the drawable's intrinsic size, so the image is never enlarged beyond it.
		int scaledHeight = (int) Math.round(screenSize[1] * 0.35);
		int scaledWidth = Math.round(scaledHeight * ratio);
		ImageView freeCoinImg = (ImageView) findViewById(R.id.img_top_coin);
		int origHeight = freeCoinImg.getDrawable().getIntrinsicHeight();
		int origWidth = freeCoinImg.getDrawable().getIntrinsicWidth();
		freeCoinImg.getLayoutParams().height = Math.min(origHeight,
				scaledHeight);
		freeCoinImg.getLayoutParams().width = Math
				.min(origWidth, scaledWidth);
	}

	final void switchTopPanelView(float credit) {
		LinearLayout normalTopLayout = (LinearLayout) findViewById(R.id.topcredit_layout);
		LinearLayout creditZeroTopLayout = (LinearLayout) findViewById(R.id.no_enough_credit_topcredit_layout);
		TextView firstCallEarCredit = (TextView) findViewById(R.id.get_credit_decription);

		// The low-credit panel is used only when the balance is exactly zero and the screen was
		// opened after the first test call; in every other case the normal panel and the
		// description are shown.
		if (credit == 0f && from == FromWhere.kFrom_Testcall) {
			normalTopLayout.setVisibility(View.GONE);
			creditZeroTopLayout.setVisibility(View.VISIBLE);
		} else {
			firstCallEarCredit.setVisibility(View.VISIBLE);
			normalTopLayout.setVisibility(View.VISIBLE);
			creditZeroTopLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed here because a dialog still showing when its activity is
		// destroyed would leak its window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
		VirtualCurrencyMgr.getInstance().removeListener(this);
	}

	@Override
	public void onPurchaseResult(boolean iSsuCcess, String message,
			double amount, int credit) {

	}

	@Override
	public void onCreditUpdated(final float credit) {
		// Credit updates may arrive off the UI thread, so the view changes are posted to it; the
		// spinner is hidden and the panel re-chosen from the new value.
		EarnCreditActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				tv_credit
						.setText(String
								.format("%.2f", credit));
				pb_reflesh_credit.setVisibility(View.GONE);
				switchTopPanelView(credit);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After the first test call, Back replaces the task with a fresh MainActivity and finishes
		// this one; the event is still passed on to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && from == FromWhere.kFrom_Testcall ) {
			Logger.info("EarnCreditActivity, finish current and launch main");
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btn_offer_wall) {
			onOfferWallClicked();
		} else if (viewId == R.id.btn_watch_video) {
			onWatchVideoClicked();
		} else if (viewId == R.id.btn_buy_credit) {
			onPurchaseClicked();
		} else if (viewId == R.id.leftButton) {
			// The title bar's left button does the same as Back: after a test call it starts
			// MainActivity in a cleared task, and in every case it finishes this screen.
			if (from == FromWhere.kFrom_Testcall) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
			finish();
		}
	}


}
