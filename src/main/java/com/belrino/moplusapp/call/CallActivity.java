/*
 * Runs the in-call screen for the one active HSCall that phoneMgr reports. onCreate builds the
 * views, wakelocks, keyguard lock, headset receiver and telephony listener, then
 * initForCurrentCall registers the class's handler on the active call. Call events come back
 * through that handler as messages 100, 101 and 102 and go to update, onNetworkStateChanged and
 * onMediaStateRefreshed. update switches on the call state to pick the ringing, dialing,
 * connecting or active layout and to take or release the wakelocks. On IDLE, handleDisconnectCall
 * plays an end sound and may redial or show an alert, and finish(HSCall) may open one follow-up
 * screen before closing; mute, hold and speaker state is shared by the buttons, the headset
 * receiver and the cellular-call listener.
 */
package com.belrino.moplusapp.call;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.api.IPhoneContact.HSContactContent;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.setting.EarnCreditActivity.FromWhere;
import com.belrino.moplusapp.setting.VirtualCurrencyMgr;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.utils.CallTime;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.MediaSoundManager;
import com.belrino.moplusapp.utils.MediaSoundManager.SoundType;
import com.belrino.moplusapp.utils.NotificationMgr;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.moplusapp.utils.ShareManager;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.moplusapp.utils.WallPaperHolder;
import com.belrino.moplusapp.view.AutoAlphaImageView;
import com.belrino.moplusapp.view.AutoGrayImageView;
import com.belrino.moplusapp.view.DialOutRingCircle;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.HSCall.CallState;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IContactMgr.SearchType;
import com.belrino.tiger.api.IDummyContact;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IPhoneMgr.RouteType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The inner Handler holds a reference to the activity, and the annotation silences the lint
 * warning for that. The class implements OnTickListener so callTime reports elapsed seconds to
 * onTickForCallTimeElapsed, and IWallPaperObserver so a wallpaper change repaints the root layout.
 */
@SuppressLint("HandlerLeak")
public class CallActivity extends BaseActivity implements CallTime.OnTickListener, WallPaperHolder.IWallPaperObserver {
	/**
	 * Proximity wakelock level: while it is held and the sensor is covered, the platform turns the
	 * screen off during the call.
	 */
	private static final int PROXIMITY_WAKELOCK_LEVEL_AND_FLAG = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;

	/**
	 * Intent extra key that finish(HSCall) uses to pass the call's raw route type value to
	 * CallRatingDialogActivity; it is package-private, so classes in the same package can read it.
	 */
	static final String EXTRA_CALL_TYPE_KEY = "extra_call_type_key";

	/**
	 * ShareManager key under which finish(HSCall) keeps a running total of XMPP-routed call
	 * durations, in the same units as getDuration.
	 */
	private static final String SHARE_PREF_KEY_ACCUMULATED_XMPP_CALL_DURATION = "AccumulatedXMPPCallTime";

	/**
	 * Delay in milliseconds for postDelayed in updateCreditAfterCall, so a balance refresh runs
	 * two seconds after the call goes IDLE.
	 */
	private static final long TIME_REFRESH_DELAY = 2000;
	/**
	 * Tag for the KeyguardLock made in onCreate, e.g. "CallActivity keyguard".
	 */
	private static final String KEYGUARD_LOCK_TAG = CallActivity.class.getSimpleName() + " keyguard";

	/**
	 * Contact shown for the remote party. It comes from the "contact" intent extra or from the
	 * background search in initForCurrentCall, and it stays null when neither finds one.
	 */
	IContactBase contact;
	/**
	 * Engine managers fetched in onCreate; most methods reach the live call through
	 * phoneMgr.getActiveCall() rather than holding their own reference.
	 */
	IPhoneMgr phoneMgr;
	IContactMgr contactMgr;
	/**
	 * Whether a wired headset is plugged in. onCreate sets it from the sticky ACTION_HEADSET_PLUG
	 * broadcast and receiver keeps it current; it is used to keep the speaker off.
	 */
	boolean isHeadsetPluggedIn;
	private TextView callstatehint, tv_call_time, tv_mediastats;

	private RelativeLayout rl_calling, rl_endcall, receiveBottom, rl_answer_content, rl_decline_content, rl_hideSmallKeypad;
	private RelativeLayout rl_sixcircle_content, sixCircleBottom, smallkeypad_content, rl_bottomSmallKeypad, rl_netSta;
	private TextView tv_netSta;

	private ImageView iv_call_end, netBg;
	private AutoGrayImageView iv_Favorites_dial, iv_Keypad_dial, iv_Contact_dial, iv_Mute, iv_Hold;

	private TextView tv_tele_number;
	private ImageView iv_head_dial;

	/**
	 * Speaker toggle. Its background shows the speaker state and is refreshed by
	 * onSpeakerButtonClicked, receiver and update.
	 */
	AutoGrayImageView iv_Speaker;

	/**
	 * Ticking timer created in onCreate. update starts it on ACTIVE and cancels it on DIALING,
	 * CONNECTING, incoming RINGING and IDLE, and onDestroy releases it.
	 */
	private CallTime callTime;

	/**
	 * True between onResume and onPause. The two acquire methods take a wakelock only while it is
	 * true, so neither lock is taken through them while the screen is hidden.
	 */
	private boolean isVisible;

	/**
	 * Ring animation, started on DIALING and incoming RINGING and stopped on ACTIVE and IDLE.
	 */
	private DialOutRingCircle iv_dail_circle;

	private ImageView iv_dail_circle_phone;

	private AutoAlphaImageView small_keypad0, small_keypad1, small_keypad2, small_keypad3, small_keypad4, small_keypad5, small_keypad6, small_keypad7, small_keypad8,
			small_keypad9, small_keypad_star, small_keypad_sharp;
	
	/**
	 * Made in onCreate. onStart disables the keyguard when it is showing, and update re-enables it
	 * when the call ends or is gone.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Full wake lock with ACQUIRE_CAUSES_WAKEUP, taken on DIALING, on incoming RINGING and in
	 * onResume for a live call, so the screen lights up for a starting or ringing call.
	 */
	private PowerManager.WakeLock screenLightWakeLock;
	
	// Wake lock used to control the proximity sensor when the user is on the in-call screen.
	private PowerManager.WakeLock proximityWakeLock;
	/**
	 * Set once a DTMF key is pressed on the small keypad. While it is set, tv_tele_number shows
	 * the typed digits and updateContactDisplay leaves that field alone; hiding the keypad clears
	 * it.
	 */
	private boolean isInputInSmallDialpad;
	/**
	 * Whether the keyguard was up at the last onStart; only finish(HSCall) reads it, for its log
	 * line.
	 */
	private boolean isKeyguardShown;

	/**
	 * Holds the last disconnect alert. handleDisconnectCall dismisses a showing one before
	 * replacing it, and onStop and onNewIntent also dismiss it, which runs its dismiss listener.
	 */
	private Dialog dialog; // For re-usage of dialog

	/**
	 * Saves and restores the VoIP call's audio around a cellular call. On RINGING or OFFHOOK it
	 * records hold, mute and speaker, then holds the VoIP call, unmutes it and turns the speaker
	 * off. Only the first of them records, so the restore uses the state from before the cellular call.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		
		// Snapshot of the VoIP call's hold, mute and speaker state, taken when a cellular call
		// starts.
		class AudioState{
			public boolean isHoldOn;
			public boolean isMute;
			public boolean isSpeakerOn;
		}
		
		// Null means no snapshot is held. It is reset to null on IDLE, so the next cellular call
		// takes a fresh one.
		private AudioState audioState = null;
		
		// Does nothing when phoneMgr or its active call is null, so a cellular call with no VoIP
		// call leaves the audio untouched.
		public void onCallStateChanged(int state, String incomingNumber) {
			Logger.debug("PhoneStateListener, onCallStateChanged(), state = " + state);
			if(phoneMgr != null){
				HSCall call = phoneMgr.getActiveCall();
				if(call != null){
					switch(state){						
						case TelephonyManager.CALL_STATE_RINGING:
						case TelephonyManager.CALL_STATE_OFFHOOK:
							// Without this check, OFFHOOK arriving after RINGING would record the
							// hold and speaker-off values forced below on RINGING, and IDLE would
							// then restore those instead of the user's settings.
							if(audioState == null){
								audioState = new AudioState();
								audioState.isHoldOn = call.getCallState().isHold();
								audioState.isMute = call.isMute();
								audioState.isSpeakerOn = isSpeakerOn();
							}
							
							call.hold(true);
							call.mute(false);
							turnOnSpeaker(false);
							break;
						case TelephonyManager.CALL_STATE_IDLE:
							if(audioState != null){
								call.hold(audioState.isHoldOn);
								call.mute(audioState.isMute);
								// The speaker is restored only if no headset is plugged in now, so
								// a headset inserted during the cellular call keeps the audio.
								turnOnSpeaker(isHeadsetPluggedIn ? false : audioState.isSpeakerOn);
							}
							audioState = null;
							break;
						default:
							break;
					}
				}
			}
		}
	};

	/**
	 * Handles events from the HSCall it is registered on: 100 carries the call for update, 101 a
	 * NetworkState and 102 a media statistics string. It is created during field setup on the
	 * activity's thread, so its messages run on the UI thread and can touch views directly.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Logger.debug("handleMessage(), message what = " + msg.what);
			switch (msg.what) {
			case 100:
				onCallStateChange((HSCall) msg.obj);
				break;

			case 101:
				onNetworkStateChanged((HSCall.NetworkState)msg.obj);
				break;

			case 102:
				onMediaStateRefreshed((String) msg.obj);
				break;
			}
		};
	};

	/**
	 * Keeps isHeadsetPluggedIn current and turns the speaker off when a headset is inserted.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_HEADSET_PLUG.equals(action)) {

				if (intent.hasExtra("state")) {// 0表示没有耳机
					if (intent.getIntExtra("state", 0) == 0)
						isHeadsetPluggedIn = false;
					else
						isHeadsetPluggedIn = true;

					// The speaker is left alone only while an incoming call is still RINGING. In
					// every other case, including no call at all, plugging in a headset turns the
					// speaker off and refreshes its button.
					if (phoneMgr == null || phoneMgr.getActiveCall() == null || phoneMgr.getActiveCall().isOutgoing() || HSCall.CallState.RINGING != phoneMgr.getActiveCall().getCallState()) {
						if (isHeadsetPluggedIn) {// 插入耳机
							turnOnSpeaker(false);
							iv_Speaker.setBackgroundResource(isSpeakerOn() ? R.drawable.in_call_dialpad_speaker_before : R.drawable.in_call_dialpad_speaker);
							iv_Speaker.enableAutoGray(isSpeakerOn());
						}
					}

				}
			}
		}
	};

	/**
	 * The isHeld check keeps the reference-counted lock at a single acquire, so a single release
	 * frees it. A hidden screen does not take the lock.
	 */
	private void acquireLightWakelock() {
		Logger.debug("acquireLightWakelock(), isVisible = " + isVisible);
		if (screenLightWakeLock != null && !screenLightWakeLock.isHeld() && isVisible)
			screenLightWakeLock.acquire();
	}

	/**
	 * Same rule as the light lock: one acquire at most, and only while visible.
	 */
	private void acquireProximityWakelock() {
		if (proximityWakeLock != null && !proximityWakeLock.isHeld() && isVisible)
			proximityWakeLock.acquire();
	}

	/**
	 * Greys out the favorite button and makes it unclickable; alpha 180 of 255 dims its
	 * background.
	 */
	private void disableFavorite() {
		iv_Favorites_dial.setClickable(false);
		iv_Favorites_dial.enableAutoGray(false);
		iv_Favorites_dial.getBackground().setAlpha(180);
	}

	private void disappearCirclePhone() {
		iv_dail_circle.setVisibility(View.INVISIBLE);
		iv_dail_circle_phone.setVisibility(View.INVISIBLE);
	}

	private void disappearSixButtonLayout() {
		rl_sixcircle_content.setVisibility(View.GONE);
		sixCircleBottom.setVisibility(View.GONE);
	}

	private void disappearSmallKeypadLayout() {
		smallkeypad_content.setVisibility(View.GONE);
		rl_bottomSmallKeypad.setVisibility(View.GONE);
	}

	/**
	 * Alpha 254 undoes the dimming from disableFavorite, and invalidate redraws the button with
	 * the new alpha.
	 */
	private void enableFavorite() {
		iv_Favorites_dial.setClickable(true);
		iv_Favorites_dial.enableAutoGray(true);
		iv_Favorites_dial.getBackground().setAlpha(254);
		iv_Favorites_dial.invalidate();
	}

	/**
	 * Mute and hold start disabled at alpha 180 in initUI, and update enables them here once the
	 * call is ACTIVE.
	 */
	private void enableHoldandMute() {
		iv_Mute.setClickable(true);
		iv_Mute.enableAutoGray(true);
		iv_Hold.setClickable(true);
		iv_Hold.enableAutoGray(true);
		iv_Mute.getBackground().setAlpha(254);
		iv_Hold.getBackground().setAlpha(254);
		iv_Mute.invalidate();
		iv_Hold.invalidate();
	}

	/**
	 * Closes the screen once the call is over and may open one follow-up screen. A test call leads
	 * to the credit page. Otherwise, for a call with positive duration, it may open the invite
	 * alert or, by chance, the rating dialog. The finally block runs on every way out of the try,
	 * including its early returns, so every path past the alive check finishes the activity.
	 */
	final void finish(HSCall call) {
		Logger.debug("finish(), call = " + call + ", isKeyguardShown = " + isKeyguardShown);
		
		// Guards callers such as the dialog's dismiss listener: while the call is still alive, the
		// screen stays open.
		if (call != null && call.getCallState().isAlive()) {
			Logger.debug("finish(), current call state is active, not call super.finish()");
			return;
		}

		// A test call is recognised by its remote name matching the app_me_testcall string
		// resource.
		if (call != null
				&& call.getRemoteName().equals(getString(R.string.app_me_testcall))) {
			recordTestCallEndedFlurry(call);
			UIUtils.startCreditPage(this);
			finish();
			return;
		}
		
		try {
			// A duration of 0 means the call never connected, so it adds nothing to the total and
			// gets no follow-up screen.
			if (call != null && call.getDuration() > 0) {
				ShareManager shareManager = new ShareManager(this);
				long totalTalkTime = 0;

				// For other routes totalTalkTime stays 0. With a non-negative configured
				// threshold, only XMPP-routed calls can pass the accumulated-time test below.
				if (IPhoneMgr.RouteType.XMPP_TO_NUMBER == call.getRouteType() || IPhoneMgr.RouteType.XMPP_TO_XMPP == call.getRouteType()) {
					totalTalkTime = shareManager.getSharedLong(SHARE_PREF_KEY_ACCUMULATED_XMPP_CALL_DURATION, 0);
					totalTalkTime += call.getDuration();
					shareManager.saveSharedLong(SHARE_PREF_KEY_ACCUMULATED_XMPP_CALL_DURATION, totalTalkTime);
				}

				// Both configured values are in seconds and multiplied by 1000 to match the
				// millisecond durations. E.g. MinimumCallTime 60 and AccumulatedCallTime 600: a
				// call longer than 60000 ms with a running total above 600000 ms shows the invite
				// alert for an unknown or non-friend contact.
				if ((contact == null || !contact.isFriend()) && call.getDuration() > ConfigReader.getInt(new String[] { "Application", "InviteAlert", "MinimumCallTime" }) * 1000
						&& totalTalkTime > ConfigReader.getInt(new String[] { "Application", "InviteAlert", "AccumulatedCallTime" }) * 1000) {
					Intent intent = new Intent(this, CallInviteAlertActivity.class);
					if (contact != null) {
						intent.putExtra("contact", contact);
					}
					intent.putExtra("remote_number", call.getRemoteName());
					startActivity(intent);
					// Returning here still runs finish() in the finally block, so the alert opens
					// and this screen closes.
					return;
				}

				// Here MinimumCallTime is in minutes: multiplied by 60 * 1000 to get ms, e.g. 5
				// gives 300000 ms.
				if (call.getDuration() > ConfigReader.getInt(new String[] { "Application", "CallRatingAlert", "MinimumCallTime" }) * 60 * 1000) {
					Random random = new Random();
					int probability = ConfigReader.getInt(new String[] { "Application", "CallRatingAlert", "Probability" });
					// nextInt(100) yields 0 to 99, so Probability acts as a percentage. E.g. 30
					// shows the rating dialog for about 30 of 100 qualifying calls; 0 never shows
					// it, and 100 or more always does.
					if (random.nextInt(100) < probability) {
						Intent intent = new Intent(this, CallRatingDialogActivity.class);
						intent.putExtra(EXTRA_CALL_TYPE_KEY, call.getRouteType().get());
						startActivity(intent);
						return;
					}
				}
			}
		} finally {
			finish();			
		}
	}

	// Maps a disconnect cause code of HSCall to the sound played when the call ends.
	private MediaSoundManager.SoundType getSoundByCause(int cause) {
		// Codes not listed leave this null, and handleDisconnectCall then plays no sound.
		MediaSoundManager.SoundType sound = null;

		switch (cause) {
		case 2:
			sound = MediaSoundManager.SoundType.CALL_END_NORMAL;
			break;
		case 3:
		case 18:
		case 19:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 31:
		case 32:
		case 35:
			sound = MediaSoundManager.SoundType.CALL_END_BUSY;
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 20:
		case 30:
		case 33:
		case 34:
			sound = MediaSoundManager.SoundType.CALL_END_NETWORK_PROBLEM;
			break;
		default:
			break;
		}

		return sound;
	}

	/**
	 * Maps the call's disconnect cause to an alert string resource, or -1 when no alert should be
	 * shown. Some causes also depend on the route: 25 yields a string only for SIP_TO_SIP or
	 * SIP_TO_NUMBER, and 27 picks the number-route or the other credit-balance string.
	 */
	private int getTextByCause(HSCall call) {
		int restr = -1;
		switch (call.getDisconnectCause()) {
		case 3:
		case 21:
			restr = R.string.app_callfailed_call_rejected;
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 20:
		case 26:
		case 30:
		case 33:
		case 34:
			restr = R.string.app_callfailed_network_busy;
			break;
		case 19:
		case 22:
		case 23:
			restr = R.string.app_callfailed_no_response;
			break;
		case 24:
			restr = R.string.app_callfailed_number_not_in_service;
			break;
		case 25:
			if (RouteType.SIP_TO_SIP == call.getRouteType()) {
				restr = R.string.app_callfailed_user_busy_to_tiger;
			} else if (RouteType.SIP_TO_NUMBER == call.getRouteType()) {
				restr = R.string.app_callfailed_user_busy_to_number;
			}
			break;
		case 27:
			if (RouteType.SIP_TO_NUMBER == call.getRouteType()) {
				restr = R.string.app_callfailed_SIP_credit_out_of_balance;
			} else {
				restr = R.string.app_callfailed_SIP_credit_out_of_balance_to_tiger;
			}
			break;
		case 32:
			restr = R.string.app_callfailed_forbidden_to_tiger;
			break;
		case 35:
			restr = R.string.app_callfailed_invalid_address;
			break;
		default:
			break;
		}
		return restr;
	}

	/**
	 * Handles a call that reached IDLE and returns whether a follow-up is now running, in which
	 * case update does not call finish(call) itself. It returns true after the SIP_TO_NUMBER
	 * redial or after showing an alert dialog, whose dismiss listener finishes later. It returns
	 * false for a null call, a cause with no string, or the toast case.
	 */
	private boolean handleDisconnectCall(final HSCall call) {
		Logger.debug("handleDisconnectCall(), call = " + call);
		
		boolean isShowIncomingCreditAlert = false;
		if (null != call) {
			// An outgoing XMPP_TO_NUMBER call ending with cause 27, which getTextByCause pairs
			// with a credit-balance message, is redialed over SIP_TO_NUMBER with the same local
			// and remote names. The handler moves to the new call before update, so the new call's
			// events drive this screen.
			if(call.isOutgoing() 
					&& RouteType.XMPP_TO_NUMBER == call.getRouteType() 
					&& 27 == call.getDisconnectCause()){
				call.unregister(handler);
				HSCall newCall = phoneMgr.dial(RouteType.SIP_TO_NUMBER, call.getLocalName(), call.getRemoteName());
				newCall.register(handler);
				update(newCall);
				isShowIncomingCreditAlert = true;
			}
			else{
				SoundType soundType = getSoundByCause(call.getDisconnectCause());
				if (null != soundType) {
					MediaSoundManager.getInstance().playSound(soundType, 0);
				}

				// Cause 36 maps to no sound and no string, so forcing the SIP phone online and
				// refreshing the account is its only effect here.
				if (36 == call.getDisconnectCause()) {
					phoneMgr.changeOnlineStatus(PhoneType.SIP_PHONE, OnlineStatus.ONLINE);// force sip login. 
					HSEngineTiger.getInstance().getProvMgr().refreshAccount();
				}

				int stringID = getTextByCause(call);
				if (stringID >= 0) {
					// For an XMPP_TO_NUMBER call with cause 35 the message appears as a long toast
					// instead of a dialog. The method then returns false, so update finishes the
					// screen at once.
					if (35 == call.getDisconnectCause() 
							&& RouteType.XMPP_TO_NUMBER == call.getRouteType()) {
						Toast.makeText(getApplicationContext(), stringID, Toast.LENGTH_LONG).show();
					} else {
						if(26 == call.getDisconnectCause() 
								|| 36 == call.getDisconnectCause()) {
							phoneMgr.changeOnlineStatus(PhoneType.SIP_PHONE, OnlineStatus.ONLINE);// force sip login. 
							HSEngineTiger.getInstance().getProvMgr().refreshAccount();
						}
						// Only a SIP_TO_NUMBER call ending with cause 27 gets the extra button
						// that opens EarnCreditActivity, and its negative button then reads cancel
						// instead of OK.
						isShowIncomingCreditAlert = (27 == call.getDisconnectCause() && RouteType.SIP_TO_NUMBER == call.getRouteType());
						
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getString(stringID));
						builder.setNegativeButton(isShowIncomingCreditAlert ? R.string.app_cancel : R.string.app_call_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						if (isShowIncomingCreditAlert) {
							builder.setPositiveButton(R.string.app_creditalert_incoming_credit, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(CallActivity.this, EarnCreditActivity.class).putExtra("fromWhere", FromWhere.kFrom_Alert));
									dialog.dismiss();
								}
							});
						}

						if (null != dialog && dialog.isShowing()) {// Avoid duplicate alert dialog
							dialog.dismiss();
						}
						
						dialog = builder.create();
						// The screen finishes when the alert is dismissed, unless a call became
						// alive in the meantime; finish(call) may still pick a follow-up screen.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								if (phoneMgr.getActiveCall() == null || phoneMgr.getActiveCall().getCallState().isAlive() == false) {
									finish(call);
								}
							}
						});
						dialog.show();
						// Set true on every dialog path, so update leaves finishing to the dismiss
						// listener.
						isShowIncomingCreditAlert = true;
					}
				}
			}
		}
		
		return isShowIncomingCreditAlert;
	}

	/**
	 * Reads the contact extra and attaches the handler to the active call if it is alive;
	 * otherwise it finishes. updateContactDisplay runs at the end either way, so the number shows
	 * until any contact search completes.
	 */
	private void initForCurrentCall() {
		// Get calling info
		contact = getIntent().getParcelableExtra("contact");
		Logger.debug("initForCurrentCall(), contact = " + contact);

		HSCall call = phoneMgr.getActiveCall();
		if (call != null && call.getCallState().isAlive()) {
			phoneMgr.getActiveCall().register(handler);
			final String number = phoneMgr.getActiveCall().getRemoteName();
			// The search runs on a new thread only when no contact was passed in, the number is
			// non-empty and it is not the test call. A number containing "@" is searched as an
			// email address. A found contact is stored and the UI refresh is posted to handler,
			// which runs it on the UI thread.
			if (contact == null && !TextUtils.isEmpty(number) && !getString(R.string.app_me_testcall).equals(number)) {
				Logger.debug("initForCurrentCall(), contact is null, start new thread to query contact info");
				new Thread(new Runnable() {
					@Override
					public void run() {
						SearchType searchType = SearchType.BY_NUMBER;
						if (number.contains("@")) {
							searchType = SearchType.BY_EMAIL_GTALK;
						}
						contact = contactMgr.searchContact(number, searchType);
						if (contact == null) {
							Logger.debug("initForCurrentCall(), searched contact is null");
						} else {
							handler.post(new Runnable() {
								public void run() {
									Logger.debug("initForCurrentCall(), searched contact finish, contact name = " + contact.getDisplayName());
									updateFavoriteButton();
									updateContactDisplay();
									setCallingHint();
								}
							});
						}
					}
				}).start();
			}
		} else {
			finish(call);
		}
		updateContactDisplay();		
	}

	private boolean isSmallKeypadShown() {
		return smallkeypad_content.getVisibility() == View.VISIBLE;
	}

	/**
	 * Reads the platform speakerphone flag rather than a stored value; a missing AudioManager
	 * counts as off.
	 */
	final boolean isSpeakerOn() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		boolean isSpeakerOn = true;
		if (audio == null) {
			Logger.debug("isSpeakerOn(), audio manager is null");
			isSpeakerOn = false;
		} else {
			isSpeakerOn = audio.isSpeakerphoneOn();
		}
		return isSpeakerOn;
	}

	private void jumpToSixCircle() {
		rl_sixcircle_content.setVisibility(View.VISIBLE);
		sixCircleBottom.setVisibility(View.VISIBLE);
	}

	private void onAnswerButtonClicked() {
		if (null != phoneMgr && null != phoneMgr.getActiveCall()) {
			phoneMgr.getActiveCall().accept();
		}
	}

	/**
	 * Entry point for handler message 100.
	 */
	final void onCallStateChange(HSCall call) {
		update(call);
	}

	/**
	 * Opens the contact list over the call screen, with extras marking that it was opened from a
	 * call and by this activity.
	 */
	private void onContactButtonClicked() {
		Intent intent = new Intent(this, CallContactListActivity.class);
		intent.putExtra("isFromCalling", "isFromCalling");
		intent.putExtra("father_activity", CallActivity.class.getSimpleName());
		startActivity(intent);
	}
	
	private void onEndButtonClicked(){
		Logger.debug("onClick(), end button is clicked, active call = "+phoneMgr.getActiveCall());
		if (phoneMgr != null && phoneMgr.getActiveCall() != null) {
			phoneMgr.getActiveCall().hangup();
		}
	}
	
	/**
	 * Toggles the favorite mark and updates the icon: the "_before" drawable with auto-gray off
	 * when the contact is now a favorite.
	 */
	private void onFavoriteButtonClicked(){
		if (contact != null) {
			contact.markFavorite(!contact.isFavorite());
			iv_Favorites_dial.setBackgroundResource(contact.isFavorite() ? R.drawable.in_call_favorite_before : R.drawable.in_call_favorite);
			iv_Favorites_dial.enableAutoGray(!contact.isFavorite());
		}
	}
	
	/**
	 * Returns to the six-button layout and clears isInputInSmallDialpad, so updateContactDisplay
	 * can replace the typed digits with the name or number again.
	 */
	private void onHideSmallKeypadButtonClicked(){
		disappearSmallKeypadLayout();
		jumpToSixCircle();
		
		isInputInSmallDialpad = false;
		updateContactDisplay();
	}

	/**
	 * Hold toggles only from ACTIVE or HOLD; in any other state the click is only logged. The icon
	 * changes when update receives the new HOLD or ACTIVE state.
	 */
	private void onHoldButtonClicked() {
		Logger.debug("onHoldButtonClicked()");
		if (phoneMgr != null && phoneMgr.getActiveCall() != null) {
			if (HSCall.CallState.ACTIVE == phoneMgr.getActiveCall().getCallState()) {// hold
				phoneMgr.getActiveCall().hold(true);
			} else if (HSCall.CallState.HOLD == phoneMgr.getActiveCall().getCallState()) {// unhold
				phoneMgr.getActiveCall().hold(false);
			} else {
				Logger.debug("try to hold or unhold when call state is not ACTIVE and HOLD");
			}
		}
	}

	/**
	 * The media statistics line starts GONE in initUI and becomes visible on the first non-null
	 * data; a null message leaves it as it is.
	 */
	final void onMediaStateRefreshed(String data) {
		if (null != data) {
			if (tv_mediastats.getVisibility() != View.VISIBLE)
				tv_mediastats.setVisibility(View.VISIBLE);
			tv_mediastats.setText(data);
		}
	}

	/**
	 * Flips mute, then reads the state back from the call, so the icon shows what the call reports
	 * rather than what was requested.
	 */
	private void onMuteButtonClicked() {
		if (phoneMgr != null && phoneMgr.getActiveCall() != null) {
			Logger.debug("onMuteButtonClicked(), mute state = " + phoneMgr.getActiveCall().isMute());
			phoneMgr.getActiveCall().mute(!phoneMgr.getActiveCall().isMute());
			boolean isMuted = phoneMgr.getActiveCall().isMute();
			iv_Mute.setBackgroundResource(isMuted ? R.drawable.in_call_dialpada_mute : R.drawable.in_call_dialpada_mutea_before);
			iv_Mute.enableAutoGray(isMuted);
		} else {
			Logger.debug("onMuteButtonClicked(), phone manager or active call is null");
		}
	}

	/**
	 * POOR and WEAK each show the banner with their own icon. Any other state, null included,
	 * hides it with INVISIBLE, which keeps its layout space.
	 */
	final void onNetworkStateChanged(HSCall.NetworkState networkState) {
		if(HSCall.NetworkState.POOR == networkState){
			netBg.setBackgroundResource(R.drawable.in_call_poor_signal);
			tv_netSta.setGravity(Gravity.CENTER);
			tv_netSta.setText("Network quality: Poor");
			rl_netSta.setVisibility(View.VISIBLE);
		} else if (HSCall.NetworkState.WEAK == networkState) {
			netBg.setBackgroundResource(R.drawable.in_call_weak_signal);
			tv_netSta.setGravity(Gravity.CENTER);
			tv_netSta.setText("Network quality: Weak");
			rl_netSta.setVisibility(View.VISIBLE);
		}
		else{
			rl_netSta.setVisibility(View.INVISIBLE);
		}
	}

	private void onRejectButtonClicked() {
		if (phoneMgr != null && phoneMgr.getActiveCall() != null)
			phoneMgr.getActiveCall().reject();
	}
	
	private void onShowSmallKeypadButtonClicked(){
		disappearSixButtonLayout();
		smallKeypadAppear();
	}

	/**
	 * The first key replaces the name or number on screen and later keys append, e.g. pressing 1
	 * then 2 shows "12". Each key also sends its code as DTMF to the active call if there is one.
	 */
	private void onSmallKeypadKeyClicked(String number, int digit) {
		if (isInputInSmallDialpad) {
			tv_tele_number.setText(tv_tele_number.getText() + number);
		} else {
			tv_tele_number.setText(number);
		}
		if (phoneMgr != null && phoneMgr.getActiveCall() != null) {
			phoneMgr.getActiveCall().sendDTMF(digit);
		}

		isInputInSmallDialpad = true;
	}

	/**
	 * isSpeakerOn is read back after the toggle, so the icon follows the speaker state the
	 * platform reports.
	 */
	private void onSpeakerButtonClicked() {
		turnOnSpeaker(!isSpeakerOn());
		iv_Speaker.setBackgroundResource(isSpeakerOn() ? R.drawable.in_call_dialpad_speaker_before : R.drawable.in_call_dialpad_speaker);
		iv_Speaker.enableAutoGray(!isSpeakerOn());
	}

	/**
	 * Logs a Notification_Clicked analytics event when the from_notification extra shows the
	 * screen was opened from the ongoing-call notification.
	 */
	private void recordNotificationFlurry() {
		Intent intent = getIntent();
		boolean isOngoingCallClicked = intent.getBooleanExtra("from_notification", false);
		if(isOngoingCallClicked) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("Type", "OngoingCall");
			AnalyticsTracker.logEvent("Notification_Clicked", data);
		}
	}
	
	/**
	 * Reports the ended test call's duration in whole seconds plus a network label. E.g. 65400 ms
	 * is sent as "65". Network class 2, 3 or 4 maps to 2G, 3G or 4G, and any other class on a
	 * connected device is reported as WiFi.
	 */
	private void recordTestCallEndedFlurry(HSCall call) {
		Integer callDuration = (int) (call.getDuration() / 1000);
		Map<String, String> data = new HashMap<String, String>();
		data.put("CallDuration", callDuration.toString());
		String network = "";
		if (!UIUtils.isNetworkConnected(this)) {
			network = "NotReachable";
		} else {
			int cls = UIUtils.getNetworkClass(this);
			switch (cls) {
			case 2:
				network = "2G";
				break;
			case 3:
				network = "3G";
				break;
			case 4:
				network = "4G";
				break;
			default:
				network = "WiFi";
			}
		}
		data.put("NetworkCondition", network);
		AnalyticsTracker.logEvent("Setup_TestCall_End", data);
	}

	/**
	 * Releases only a held lock, because releasing an unheld reference-counted WakeLock throws.
	 */
	private void releaseLightWakelock() {
		Logger.debug("releaseLightWakelock(), isVisible = " + isVisible);

		if (screenLightWakeLock != null && screenLightWakeLock.isHeld()) {
			screenLightWakeLock.release();
		}
	}

	private void releaseProximityWakelock() {
		if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
			proximityWakeLock.release();
		}
	}

	/**
	 * Sets the hint only for an outgoing call in DIALING or RINGING, or for a test call, which
	 * gets an empty label; other states leave it for update. SIP_TO_SIP and XMPP_TO_XMPP get fixed
	 * route labels, and number routes get the matched contact entry's type, if any, plus the route
	 * label.
	 */
	final void setCallingHint() {
		Logger.debug("updateCallHint()");
		if (phoneMgr != null && phoneMgr.getActiveCall() != null) {
			HSCall call = phoneMgr.getActiveCall();
			if (getString(R.string.app_me_testcall).equals(call.getRemoteName())) {
				callstatehint.setText(getResources().getString(R.string.app_callView_hint_calling, ""));
				Logger.debug("updateCallHint(), test call");
			} else {
				Logger.debug("CallState = " + call.getCallState());
				if (call.isOutgoing() && (CallState.RINGING == call.getCallState() || CallState.DIALING == call.getCallState())) {

					if (RouteType.SIP_TO_SIP == call.getRouteType()) {
						callstatehint.setText(getResources().getString(R.string.app_callView_hint_calling, "Mo+"));
					}
					else if(RouteType.XMPP_TO_XMPP == call.getRouteType()){
						callstatehint.setText(getResources().getString(R.string.app_callView_hint_calling, "GTalk"));
					}					
					else {
						String str = null;
						// For a phone contact, the dialed value is looked for in its emails or
						// numbers, and the type of the last match becomes the label. Emails are
						// compared exactly; numbers are compared after
						// PhoneNumberFormatter.getUnFormatted on both sides.
						if(contact != null && contact instanceof IPhoneContact){
							Logger.debug("updateCallHint(), contact is IPhoneContact");
							IPhoneContact phoneContact = (IPhoneContact)contact;
							String number = phoneMgr.getActiveCall().getRemoteName();
							if (number.contains("@")) {
								ArrayList<HSContactContent> emails = phoneContact.getEmails();
								Logger.debug("updateCallHint(), email list size = "+emails.size());
								for (HSContactContent email : emails) {
									if (email.getContent().equals(number)) {
										str = email.getType();
									}
								}
							} else {
								ArrayList<HSContactContent> numbers = phoneContact.getNumbers();
								Logger.debug("updateCallHint(), number list size = "+numbers.size());
								for (HSContactContent n : numbers) {		
									
									Logger.debug("updateCallHint(), content = "+n.getContent()+", type = "+n.getType());
									
									if (PhoneNumberFormatter.getUnFormatted(n.getContent()).equals(PhoneNumberFormatter.getUnFormatted(number))) {
										str = n.getType();
									}
								}
							}
							Logger.debug("updateCallHint(), hint = "+str);
							// With no matching type only the route label is shown; routes other
							// than the two number routes leave the hint unchanged.
							if(TextUtils.isEmpty(str)){
								if (RouteType.SIP_TO_NUMBER == call.getRouteType()) {
									callstatehint.setText(getString(R.string.app_callView_hint_calling, "via Mo+"));
								}
								else if(RouteType.XMPP_TO_NUMBER == call.getRouteType()){
									callstatehint.setText(getString(R.string.app_callView_hint_calling, "via Google Voice"));
								}
							}
							else{
								if (RouteType.SIP_TO_NUMBER == call.getRouteType()) {
									callstatehint.setText(getString(R.string.app_callView_hint_calling, str + " via Mo+"));
								}
								else if(RouteType.XMPP_TO_NUMBER == call.getRouteType()){
									callstatehint.setText(getString(R.string.app_callView_hint_calling,  str + " via Google Voice"));
								}
							}
						}
						else{
							if (RouteType.SIP_TO_NUMBER == call.getRouteType()) {
								callstatehint.setText(getString(R.string.app_callView_hint_calling, "via Mo+"));
							}
							else if(RouteType.XMPP_TO_NUMBER == call.getRouteType()){
								callstatehint.setText(getString(R.string.app_callView_hint_calling, "via Google Voice"));
							}
						}							
						
					}
				}
			}
		} else {
			Logger.debug("updateCallHint(), phone manager or active call is null");
		}
	}

	/**
	 * Shows the DTMF keypad with every key background fully transparent (alpha 0) and every key
	 * clickable.
	 */
	private void smallKeypadAppear() {
		smallkeypad_content.setVisibility(View.VISIBLE);
		rl_bottomSmallKeypad.setVisibility(View.VISIBLE);
		small_keypad1.getBackground().setAlpha(0);
		small_keypad2.getBackground().setAlpha(0);
		small_keypad3.getBackground().setAlpha(0);
		small_keypad4.getBackground().setAlpha(0);
		small_keypad5.getBackground().setAlpha(0);
		small_keypad6.getBackground().setAlpha(0);
		small_keypad7.getBackground().setAlpha(0);
		small_keypad8.getBackground().setAlpha(0);
		small_keypad9.getBackground().setAlpha(0);
		small_keypad0.getBackground().setAlpha(0);
		small_keypad_star.getBackground().setAlpha(0);
		small_keypad_sharp.getBackground().setAlpha(0);
		
		small_keypad1.setClickable(true);
		small_keypad2.setClickable(true);
		small_keypad3.setClickable(true);
		small_keypad4.setClickable(true);
		small_keypad5.setClickable(true);
		small_keypad6.setClickable(true);
		small_keypad7.setClickable(true);
		small_keypad8.setClickable(true);
		small_keypad9.setClickable(true);
		small_keypad0.setClickable(true);
		small_keypad_star.setClickable(true);
		small_keypad_sharp.setClickable(true);

	}

	/**
	 * Applies the speaker setting to the platform AudioManager and does nothing if it is
	 * unavailable. Callers read the result back through isSpeakerOn.
	 */
	final void turnOnSpeaker(boolean isOnSpeaker) {
		Logger.debug("setSpeakerphoneOn(), speaker on = " + isOnSpeaker);
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audio == null) {
			Logger.debug("setSpeakerphoneOn(), audio manager is null");
		} else {
			if (useSetModeToHackSpeaker()) {// set MODE_IN_CALL and reset to MODE_NORMAL
				audio.setMode(AudioManager.MODE_IN_CALL);
				audio.setSpeakerphoneOn(isOnSpeaker);
				audio.setMode(AudioManager.MODE_NORMAL);
			} else {
				audio.setSpeakerphoneOn(isOnSpeaker);
			}
		}
	}

	/**
	 * Central state handler, called from handler messages, onResume, onNewIntent and the redial. A
	 * null call means the call is gone: the UI is cleared, the keyguard and wakelocks are
	 * restored, and the screen finishes. Otherwise each state sets the layout, volume stream,
	 * timer and wakelocks.
	 */
	private void update(HSCall call) {
		if (null == call) {
			Logger.debug("update(), call is null");
			callstatehint.setText(getResources().getString(R.string.app_callView_hint_callover));
			callTime.cancelTimer();
			tv_call_time.setText("");
			if (null != keyguardLock) {
				keyguardLock.reenableKeyguard();
			}
			releaseLightWakelock();
			releaseProximityWakelock();
			
			finish(null);
		} else {
			Logger.debug("update(), call info = " + call);
			switch (call.getCallState()) {
			case ACTIVE:
				// From here the volume keys adjust the voice-call stream instead of the ring
				// stream set on DIALING or RINGING.
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				iv_dail_circle.stop();
				callstatehint.setText("");
				callTime.setActiveCallMode(call);
				// The timer is reset on each ACTIVE update to the call's own duration, so the
				// displayed time keeps counting from when the call connected.
				callTime.reset();
				callTime.periodicUpdateTimer();
				enableHoldandMute();
				disappearCirclePhone();
				if (!isSmallKeypadShown()){
					jumpToSixCircle();
				}
				iv_Hold.setBackgroundResource(R.drawable.in_call_dialpad_hold);
				iv_Hold.enableAutoGray(false);
				receiveBottom.setVisibility(View.GONE);
				updateFavoriteButton();
				// A headset present when the call connects forces the speaker off.
				if (isHeadsetPluggedIn) {
					turnOnSpeaker(false);
					iv_Speaker.setBackgroundResource(R.drawable.in_call_dialpad_speaker);
					iv_Speaker.enableAutoGray(false);
				}

				acquireProximityWakelock();
				break;
			case HOLD:
				iv_Hold.setBackgroundResource(R.drawable.in_call_dialpada_hold_before);
				iv_Hold.enableAutoGray(true);
				break;
			// Outgoing call start: the ring circle animates, the screen is kept lit, the proximity
			// sensor is armed and the route hint is shown.
			case DIALING:
				iv_dail_circle.start();
				callTime.cancelTimer();
				disableFavorite();
				tv_call_time.setText("");
				rl_sixcircle_content.setVisibility(View.VISIBLE);
				sixCircleBottom.setVisibility(View.VISIBLE);
				receiveBottom.setVisibility(View.GONE);
				jumpToSixCircle();
				setCallingHint();
				setVolumeControlStream(AudioManager.STREAM_RING);
				acquireLightWakelock();
				acquireProximityWakelock();
				jumpToSixCircle();
				break;
			case IDLE:
				// The credit refresh is scheduled and the speaker turned off before the disconnect
				// handling decides whether to finish now.
				updateCreditAfterCall(call);
				releaseLightWakelock();
				releaseProximityWakelock();
				iv_dail_circle.stop();
				callTime.cancelTimer();
				callstatehint.setText(getResources().getString(R.string.app_callView_hint_callover));
				if (null != keyguardLock) {
					keyguardLock.reenableKeyguard();
				}
				if (isSpeakerOn()) {
					turnOnSpeaker(false);
				}
								
				// finish(call) runs here only when handleDisconnectCall started nothing; otherwise
				// the redial or the dialog decides what happens next.
				if( !handleDisconnectCall(call) ) { 
					finish(call);
				}
				break;
			case CONNECTING:
				callTime.cancelTimer();
				tv_call_time.setText("");
				callstatehint.setText(getResources().getString(R.string.app_callView_hint_connecting));
				if (!isSmallKeypadShown()) {
					jumpToSixCircle();
				}
				disableFavorite();
				acquireProximityWakelock();
				break;
			// Outgoing RINGING only switches the volume stream and keeps the dialing layout.
			// Incoming RINGING lights the screen and swaps the six buttons for the answer and
			// decline bar.
			case RINGING:
				setVolumeControlStream(AudioManager.STREAM_RING);
				if (!call.isOutgoing()) {
					acquireLightWakelock();
					iv_dail_circle.start();
					callTime.cancelTimer();
					disableFavorite();
					tv_call_time.setText("");
					callstatehint.setText("");
					receiveBottom.setVisibility(View.VISIBLE);
					disappearSixButtonLayout();
				}

				break;
			}
		}
	}

	/**
	 * Shows the remote party unless the user is typing DTMF digits. With no contact it shows the
	 * fixed test number for a test call, an "@" address as it is, or the number formatted by
	 * region. With a contact it loads the thumbnail and shows the display name, or the formatted
	 * number for a dummy contact.
	 */
	final void updateContactDisplay() {
		if (null != phoneMgr && null != phoneMgr.getActiveCall() && !isInputInSmallDialpad) {
			if (null == contact) {
				String number = phoneMgr.getActiveCall().getRemoteName();
				if (getString(R.string.app_me_testcall).equals(number)) {
					number = getString(R.string.app_test_call_fixednumber);// show test call number
				} else {
					if (!number.contains("@")) {
						number = PhoneNumberFormatter.getFormattedByRegion(number);	//if not in contact, show as formatted number
					}
				}
				tv_tele_number.setText(number);
			} else {
				HSEngineTiger.getInstance().getContactMgr().loadThumbnail(iv_head_dial, contact, -1);
				// If the contact is a dummy one, show the formatted number.
				String name = contact instanceof IDummyContact ? PhoneNumberFormatter.getFormattedNumber(phoneMgr.getActiveCall().getRemoteName()) : contact.getDisplayName();
				tv_tele_number.setText(name);
			}
		}
	}

	/**
	 * After an outgoing call that connected, refreshes the balance for its route
	 * TIME_REFRESH_DELAY ms later: VirtualCurrencyMgr credit for SIP_TO_NUMBER, the
	 * getGTalkAccount credit for XMPP_TO_NUMBER. Other routes, or a duration of 0, refresh
	 * nothing.
	 */
	private void updateCreditAfterCall(HSCall call) {
		if(call.isOutgoing() && call.getDuration() > 0){
			if(call.getRouteType() == RouteType.SIP_TO_NUMBER){
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						VirtualCurrencyMgr.getInstance().refreshCredit();	
					}
				}, TIME_REFRESH_DELAY);
				
			}
			else if(call.getRouteType() == RouteType.XMPP_TO_NUMBER){
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						HSEngineTiger.getInstance().getProvMgr().getGTalkAccount().refreshCredit();		
					}
				}, TIME_REFRESH_DELAY);
			}
		}
	}

	/**
	 * Favorite is enabled only for an ACTIVE or HOLD call with a known contact; in every other
	 * case it is disabled.
	 */
	final void updateFavoriteButton() {
		if (null != phoneMgr && null != phoneMgr.getActiveCall()) {
			if (HSCall.CallState.ACTIVE == phoneMgr.getActiveCall().getCallState() || HSCall.CallState.HOLD == phoneMgr.getActiveCall().getCallState()) {
				if (null == contact) {
					disableFavorite();
				}else {
					if (contact.isFavorite()) {
						iv_Favorites_dial.setBackgroundResource(contact.isFavorite() ? R.drawable.in_call_favorite_before : R.drawable.in_call_favorite);
						iv_Favorites_dial.enableAutoGray(!contact.isFavorite());
					}
					enableFavorite();
				}
			} else {
				disableFavorite();
			}
		} else {
			disableFavorite();
		}
	}

	/**
	 * For a call that exists and is not IDLE, the in-call notification is updated on a new thread
	 * with the contact and remote name; otherwise it is cancelled.
	 */
	private void updateInCallNotification() {
		final HSCall activeCall = HSEngineTiger.getInstance().getPhoneMgr().getActiveCall();// find the active call to update InCallNotification
		if (null != activeCall && HSCall.CallState.IDLE != activeCall.getCallState()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					NotificationMgr.getInstance().updateInCallNotification(contact, activeCall.getRemoteName());
				}
			}).start();
		} else {
			NotificationMgr.getInstance().cancelInCallNotification();
		}
	}
	
	/**
	 * True for a fixed list of device models. Build.MODEL is lowercased with the English locale,
	 * so the match does not depend on the user's locale.
	 */
	private boolean useSetModeToHackSpeaker() {
		boolean ret = false;
		String modelName = Build.MODEL.toLowerCase(Locale.ENGLISH);
		if(modelName.equals("blade") || modelName.equals("htc_supersonic") || modelName.equals("u8110") || modelName.equals("u8150")){
			ret = true;
		}
		return ret;
	}

	/**
	 * Finds the views and sets the starting look: empty hint, hidden network banner, mute and hold
	 * disabled at alpha 180, favorite disabled, media stats gone. It must run after setContentView
	 * and before setListener, which uses these fields.
	 */
	protected void initUI() {
		rl_calling = (RelativeLayout) findViewById(R.id.rl_calling);
		callstatehint = (TextView) findViewById(R.id.txt_hint);
		callstatehint.setText("");
		tv_tele_number = (TextView) findViewById(R.id.txt_number);
		iv_head_dial = (ImageView) findViewById(R.id.iv_head_dial);
		netBg = (ImageView)findViewById(R.id.net_bg);
		rl_netSta = (RelativeLayout)findViewById(R.id.rl_netSta);
		tv_netSta = (TextView)findViewById(R.id.tv_netSta);
		rl_netSta.setVisibility(View.INVISIBLE);

		rl_sixcircle_content = (RelativeLayout) findViewById(R.id.rl_sixcircle_content);
		iv_Favorites_dial = (AutoGrayImageView) findViewById(R.id.iv_Favorites_dial);
		iv_Contact_dial = (AutoGrayImageView) findViewById(R.id.iv_Contact_dial);
		iv_Keypad_dial = (AutoGrayImageView) findViewById(R.id.iv_Keypad_dial);
		iv_Mute = (AutoGrayImageView) findViewById(R.id.iv_Mute);
		iv_Hold = (AutoGrayImageView) findViewById(R.id.iv_Hold);
		iv_Speaker = (AutoGrayImageView) findViewById(R.id.iv_Speaker);
		iv_dail_circle = (DialOutRingCircle) findViewById(R.id.iv_dail_circle);
		iv_dail_circle_phone = (ImageView) findViewById(R.id.iv_dail_circle_phone);
		tv_call_time = (TextView) findViewById(R.id.tv_call_time);

		iv_dail_circle.setVisibility(View.VISIBLE);
		iv_dail_circle_phone.setVisibility(View.VISIBLE);

		iv_Contact_dial.setClickable(true);
		iv_Keypad_dial.setClickable(true);
		iv_Mute.setClickable(false);
		iv_Hold.setClickable(false);
		iv_Mute.enableAutoGray(false);
		iv_Hold.enableAutoGray(false);
		iv_Mute.getBackground().setAlpha(180);
		iv_Hold.getBackground().setAlpha(180);
		disableFavorite();
		
		iv_Speaker.setClickable(true);

		smallkeypad_content = (RelativeLayout) findViewById(R.id.smallkeypad_content);
		small_keypad1 = (AutoAlphaImageView) findViewById(R.id.small_keypad1);
		small_keypad2 = (AutoAlphaImageView) findViewById(R.id.small_keypad2);
		small_keypad3 = (AutoAlphaImageView) findViewById(R.id.small_keypad3);
		small_keypad4 = (AutoAlphaImageView) findViewById(R.id.small_keypad4);
		small_keypad5 = (AutoAlphaImageView) findViewById(R.id.small_keypad5);
		small_keypad6 = (AutoAlphaImageView) findViewById(R.id.small_keypad6);
		small_keypad7 = (AutoAlphaImageView) findViewById(R.id.small_keypad7);
		small_keypad8 = (AutoAlphaImageView) findViewById(R.id.small_keypad8);
		small_keypad9 = (AutoAlphaImageView) findViewById(R.id.small_keypad9);
		small_keypad0 = (AutoAlphaImageView) findViewById(R.id.small_keypad0);
		small_keypad_star = (AutoAlphaImageView) findViewById(R.id.small_keypad_star);
		small_keypad_sharp = (AutoAlphaImageView) findViewById(R.id.small_keypad_sharp);

		receiveBottom = (RelativeLayout) findViewById(R.id.receiveBottom);
		rl_decline_content = (RelativeLayout) findViewById(R.id.rl_decline_content);
		rl_answer_content = (RelativeLayout) findViewById(R.id.rl_answer_content);
		sixCircleBottom = (RelativeLayout) findViewById(R.id.sixCircleBottom);
		iv_call_end = (ImageView) findViewById(R.id.iv_call_end);

		rl_bottomSmallKeypad = (RelativeLayout) findViewById(R.id.rl_buttomSmallKeypad);
		rl_endcall = (RelativeLayout) findViewById(R.id.rl_endcall);
		rl_hideSmallKeypad = (RelativeLayout) findViewById(R.id.rl_hideSmallKeypad);
		
		tv_mediastats = (TextView) findViewById(R.id.tv_mediastats);

		tv_mediastats.setVisibility(View.GONE);
		
	}

	/**
	 * Routes each click by view id to its handler and ignores ids not listed. The DTMF keys pass
	 * their label plus a code: 0 to 9 for the digits, 10 for "*" and 11 for "#".
	 */
	@Override
	public void onClick(View v) {
		Logger.debug("onClick()");
		int id = v.getId();
		if (id == R.id.rl_answer_content) {
			onAnswerButtonClicked();
		}else if (id == R.id.rl_decline_content) {
			onRejectButtonClicked();
		}else if (id == R.id.rl_hideSmallKeypad) {
			onHideSmallKeypadButtonClicked();
		}else if (id == R.id.iv_Favorites_dial) {
			onFavoriteButtonClicked();
		} else if (id == R.id.iv_Contact_dial) {
			onContactButtonClicked();
		} else if (id == R.id.iv_Keypad_dial) {
			onShowSmallKeypadButtonClicked();
		} else if (id ==  R.id.iv_Mute) {
			onMuteButtonClicked();
		} else if (id ==  R.id.iv_Hold) {
			onHoldButtonClicked();
		} else if (id ==  R.id.iv_Speaker) {// switch between earphone and speaker
			onSpeakerButtonClicked();
		} else if (id ==  R.id.rl_endcall || id ==  R.id.iv_call_end) {
			onEndButtonClicked();
		} else if (id ==  R.id.small_keypad0){
			onSmallKeypadKeyClicked("0", 0);
		} else if (id ==  R.id.small_keypad1){
			onSmallKeypadKeyClicked("1", 1);
		} else if (id ==  R.id.small_keypad2){
			onSmallKeypadKeyClicked("2", 2);
		} else if (id ==  R.id.small_keypad3){
			onSmallKeypadKeyClicked("3", 3);
		} else if (id ==  R.id.small_keypad4){
			onSmallKeypadKeyClicked("4", 4);
		} else if (id ==  R.id.small_keypad5){
			onSmallKeypadKeyClicked("5", 5);
		} else if (id ==  R.id.small_keypad6){
			onSmallKeypadKeyClicked("6", 6);
		} else if (id ==  R.id.small_keypad7){
			onSmallKeypadKeyClicked("7", 7);
		} else if (id ==  R.id.small_keypad8){
			onSmallKeypadKeyClicked("8", 8);
		} else if (id ==  R.id.small_keypad9){
			onSmallKeypadKeyClicked("9", 9);
		} else if (id ==  R.id.small_keypad_star){
			onSmallKeypadKeyClicked("*", 10);
		} else if (id ==  R.id.small_keypad_sharp){
			onSmallKeypadKeyClicked("#", 11);
		}
	}

	/**
	 * The order matters: views exist before their listeners, and the wakelocks, keyguard lock,
	 * callTime and phoneMgr exist before initForCurrentCall runs and before onResume calls update.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recordNotificationFlurry();
		
		setContentView(R.layout.layout_calling);
		initUI();
		setListener();

		Logger.debug("onCreate(), savedInstanceState = " + savedInstanceState);

		// Get incall status
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Starts the listener that holds and restores the VoIP call around cellular calls;
		// onDestroy stops it with LISTEN_NONE.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock(KEYGUARD_LOCK_TAG);

		// Obtain the fullscreen bright wake lock
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE keeps the screen on for a short while after release instead of turning
		// it off at once.
		screenLightWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SCREEN_LIGHT_WAKELOCK");
		proximityWakeLock = powerManager.newWakeLock(PROXIMITY_WAKELOCK_LEVEL_AND_FLAG, "PROXIMITY_WAKELOCK");
		callTime = new CallTime(this);

		UIConstant.bShouldShowRateAlert = false;

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so registerReceiver returns the last plug
		// state at once and gives the headset state before any new event arrives.
		Intent intent = registerReceiver(receiver, filter);
		if (intent != null) {
			isHeadsetPluggedIn = intent.getIntExtra("state", 0) == 0 ? false : true;
		}
		
		phoneMgr = HSEngineTiger.getInstance().getPhoneMgr();
		contactMgr = HSEngineTiger.getInstance().getContactMgr();
		
		// The observer added here is removed in onDestroy, and onWallPaperChanged repaints the
		// background in between.
		WallPaperHolder.getInstance().addObserver(this);
		rl_calling.setBackgroundDrawable( WallPaperHolder.getInstance().getWallPaperDrawable());
		initForCurrentCall();
	}

	@Override
	public void onDestroy() {
		Logger.debug("onDestroy()");
		super.onDestroy();
		callTime.cancelTimer();
		callTime.release();
		if (null != phoneMgr && null != phoneMgr.getActiveCall()) {
			phoneMgr.getActiveCall().unregister(handler);
		}
		unregisterReceiver(receiver);

		if(iv_dail_circle != null)
			iv_dail_circle.release();
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		rl_calling.setBackgroundDrawable(null);
		WallPaperHolder.getInstance().removeObserver(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {//disable back, so return true to disable.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.debug("onNewIntent()");
		if (intent.getExtras() != null) {
			recordNotificationFlurry();
			
			boolean refreshCallInfo = intent.getBooleanExtra("refresh_call_info", false);
			if (refreshCallInfo) {
				setIntent(intent);
				if (null != dialog && dialog.isShowing()) {
					dialog.dismiss();
				}
				initForCurrentCall();

				update(phoneMgr.getActiveCall());
			}
		}
	}

	@Override
	protected void onPause() {
		Logger.debug("onPause()");
		super.onPause();
		// Clearing isVisible stops further wakelock acquires; locks already held are released in
		// onStop, and only when CommonUtils.isActivityForeground reports false.
		isVisible = false;
	}

	@Override
	protected void onResume() {
		Logger.debug("onResume()");
		super.onResume();
		isVisible = true;
		// Wakelocks are taken only for a live call, but update runs either way, so a call that
		// ended or vanished while the screen was hidden is handled now.
		if (phoneMgr.getActiveCall() != null && phoneMgr.getActiveCall().getCallState().isAlive()) {
			acquireLightWakelock();
			acquireProximityWakelock();
		}
		
		update(phoneMgr.getActiveCall());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.debug("onStart()");

		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		isKeyguardShown = keyguardManager.inKeyguardRestrictedInputMode();
		// If the lock screen is showing, it is disabled so the call screen appears over it; update
		// re-enables it when the call ends.
		if (isKeyguardShown) {
			if (null != keyguardLock) {
				keyguardLock.disableKeyguard();
			}
		}
		
		NotificationMgr.getInstance().cancelInCallNotification();// Cancel InCallNotification before show CallActivity
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		// The wakelocks are kept while CommonUtils.isActivityForeground reports true and released
		// only when it reports false.
		if (!CommonUtils.isActivityForeground(this)) {
			releaseLightWakelock();
			releaseProximityWakelock();
		}
		
		updateInCallNotification();// Show InCallNotification when CallActivity turns to background(cannot be seen).
	}

	@Override
	public void onTickForCallTimeElapsed(long timeElapsed) {
		// DateUtils.formatElapsedTime takes seconds, e.g. 75 shows "01:15" and 3725 shows
		// "1:02:05".
		tv_call_time.setText(DateUtils.formatElapsedTime(timeElapsed));
	}
	
	@Override
	public void onWallPaperChanged() {
		rl_calling.setBackgroundDrawable(WallPaperHolder.getInstance().getWallPaperDrawable());	
	}

	/**
	 * Every view registered here is dispatched by onClick; the answer, decline, end and
	 * keypad-hide targets are layouts rather than image views.
	 */
	protected void setListener() {
		iv_Favorites_dial.setOnClickListener(this);
		iv_Contact_dial.setOnClickListener(this);
		iv_Keypad_dial.setOnClickListener(this);
		iv_Mute.setOnClickListener(this);
		iv_Hold.setOnClickListener(this);
		iv_Speaker.setOnClickListener(this);
		iv_call_end.setOnClickListener(this);

		small_keypad1.setOnClickListener(this);
		small_keypad2.setOnClickListener(this);
		small_keypad3.setOnClickListener(this);
		small_keypad4.setOnClickListener(this);
		small_keypad5.setOnClickListener(this);
		small_keypad6.setOnClickListener(this);
		small_keypad7.setOnClickListener(this);
		small_keypad8.setOnClickListener(this);
		small_keypad9.setOnClickListener(this);
		small_keypad0.setOnClickListener(this);
		small_keypad_star.setOnClickListener(this);
		small_keypad_sharp.setOnClickListener(this);

		rl_endcall.setOnClickListener(this);
		rl_hideSmallKeypad.setOnClickListener(this);
		rl_decline_content.setOnClickListener(this);
		rl_answer_content.setOnClickListener(this);

	}
}
