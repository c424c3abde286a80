/*
 * Process-wide singleton that drives ringtones, audio focus and notifications from the state of
 * each app call. The engine's phone manager reports new calls to onCallCreated, which registers
 * this Handler on the call. State changes then arrive as message code 100 and pass to update().
 * update() unregisters when the call reaches IDLE. A separate PhoneStateListener watches the
 * device's own telephony and ends an app call that is still being set up when the device rings or
 * goes off-hook.
 */
package com.belrino.moplusapp.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.utils.MediaSoundManager;
import com.belrino.moplusapp.utils.NotificationMgr;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.ICallListener;

public class CallNotifier extends Handler implements ICallListener {
	
	/**
	 * Set only by getInstance(Context); until that first call, getInstance() returns null.
	 */
	private static CallNotifier instance;
	
	private Context context;
	
	private AudioManager audioManager;
	
	/**
	 * When a device call rings or goes off-hook, the app call is ended if it is not yet connected.
	 * A ringing outgoing call, or a dialing or connecting one, is hung up; a ringing incoming call
	 * is rejected. Calls in other states are left alone.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String ignored) {
			Logger.debug("PhoneStateListener, onCallStateChanged(), state = " + state);
			IPhoneMgr phoneMgr = HSEngineTiger.getInstance().getPhoneMgr();
			if (phoneMgr != null) {
				HSCall activeCall = phoneMgr.getActiveCall();
				if (activeCall != null) {
					switch (state) {
					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:
						switch (activeCall.getCallState()) {
						case RINGING:
							if (activeCall.isOutgoing()) {
								activeCall.hangup();
							} else {
								activeCall.reject();
							}
							break;
						case DIALING:
						case CONNECTING:
							activeCall.hangup();
							break;
						default:
							break;
						}
					}
				}
			}
		}
	};
	
	public static CallNotifier getInstance() {
		return instance;
	}
	
	public static synchronized CallNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new CallNotifier(context);
		}
		return instance;
	}
	
	private CallNotifier(Context context) {
		this.context = context;
		
		// Listen to call change
		IPhoneMgr phoneMgr = HSEngineTiger.getInstance().getPhoneMgr();
		// The constructor calls the phone manager directly, so the engine must already supply one
		// before the first getInstance(context).
		phoneMgr.addCallListener(this);
		
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onCallCreated(HSCall call) {
		Logger.debug("onCallCreated(), call = " + call);
		// A dead call with disconnect cause 11 is ignored
		if (call.getCallState().isAlive() || 
				11 != call.getDisconnectCause()) {
			// Example: a dead call with cause 5 still reaches here, so update() runs on its
			// current state.
			call.register(this);
			update(call);
			
			if (!call.isOutgoing()) {
				Intent intent = new Intent(context, CallActivity.class);
				// The context need not be an Activity, and starting an activity from a
				// non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("refresh_call_info", true);
				context.startActivity(intent);
			}
		}
	}
	
	@Override
	public void handleMessage(Message message) {
		// This runs on the looper of the thread that created the singleton, because the Handler
		// was built with the default constructor.
		switch (message.what) {
		case 100:
			update((HSCall) message.obj);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Outgoing ringing plays the ring-back tone on the voice stream; incoming ringing plays the
	 * ring on the ring stream. CONNECTING and ACTIVE stop the sounds and take voice focus, except
	 * that outgoing CONNECTING takes no focus. A null call does nothing.
	 */
	private void update(HSCall call) {
		if (call != null) {
			Logger.debug("update(), call state = " + call.getCallState());
			switch (call.getCallState()) {
			case RINGING:
				if (call.isOutgoing()) {
					audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					MediaSoundManager.getInstance().playRingBackTone();
				} else {
					audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					MediaSoundManager.getInstance().playIncomingRing();
				}
				break;
			case DIALING:
				audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				break;
			case CONNECTING:
				MediaSoundManager.getInstance().stopMediaAndVibrate();
				if (!call.isOutgoing()) {
					audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				}
				break;
			case ACTIVE:
				MediaSoundManager.getInstance().stopMediaAndVibrate();
				audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				break;
			case IDLE:
				audioManager.abandonAudioFocus(null);
				NotificationMgr.getInstance().cancelInCallNotification();
				MediaSoundManager.getInstance().stopMediaAndVibrate();
				// Unregistering at IDLE means a finished call sends no further updates.
				call.unregister(this);
				break;
			default:
				break;
			}
		}
	}
	
}
