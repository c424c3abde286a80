/*
 * Drives press-and-hold voice recording from the touch events of a send button. A down event
 * starts recording into a new file under the configured audio folder. Dragging upward past a
 * threshold switches the prompt to cancel mode, and a release or a system cancel stops the
 * recording. The same object is passed to the audio manager as its record callback, so recordTime
 * feeds elapsed seconds back in, updates the on-screen timer and forces a stop at sixty seconds.
 * Fields carry gesture state between the separate touch events and timer callbacks, and the
 * outcome is reported through VoiceRecoderCallBack.
 */
package com.belrino.moplusapp.message;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.utils.AudioContext.AudioRecordCallback;
import com.belrino.moplusapp.utils.AudioContext.RecordStatus;
import com.belrino.moplusapp.utils.HSAudioManager;
import com.belrino.moplusapp.view.AudioRecordPromptView;
import com.belrino.moplusapp.view.MessageButtonMenuView;
import com.belrino.tiger.api.HSConfigContainer.HSConfigKey;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.utils.Utils;

import java.io.File;

public class VoiceMessageRecoder implements AudioRecordCallback {

	private Activity activity;
	private MessageButtonMenuView ll_chat_input_bar;
	private HSAudioManager audioManager;
	/**
	 * Preference key whose value reads true until the cancel hint has been shown once;
	 * setCancelVoiceTipsShown flips it to false.
	 */
	private static final String FIRST_CANCEL_VOICE_TIPS_SHOWN = "CancelVoiceTipShown";
	AudioRecordPromptView rl_recoder_tips;

	/**
	 * Upward drag in pixels beyond which the recording is cancelled: with a down at y=800, a move
	 * to y=650 gives 800-650=150, which exceeds 120.
	 */
	private static final int DISTANCE_Y = 120;
	private static final long SIXTY = 60;
	/**
	 * Countdown threshold in seconds; the value is 55, so the last five seconds show a
	 * remaining-time text instead of the running timer.
	 */
	private static final long FIFTY = 55;

	/**
	 * Set when a down event finds external storage unmounted, so the moves and release of that
	 * same gesture are ignored; up or cancel clears it for the next gesture.
	 */
	private boolean isNosdcard;
	private VoiceRecoderCallBack callback;

	private String folderPath;
	private String audioPath;

	public VoiceMessageRecoder(Activity activity, AudioRecordPromptView rl_recoder_tips,
			MessageButtonMenuView ll_chat_input_bar) {
		this.activity = activity;
		this.rl_recoder_tips = rl_recoder_tips;
		this.ll_chat_input_bar = ll_chat_input_bar;
		audioManager = HSAudioManager.getInstance();
		folderPath = EngineTigerImpl.getInstance().getConfig().getString(
				HSConfigKey.MESSAGE_AUDIO_FOLDER_PATH);
	}

	/**
	 * Defaults to true when the key is absent, so the hint appears on the first recording only.
	 */
	private boolean isCancelVoiceTipsShown() {
		return activity.getSharedPreferences("belrino_share_pref", Context.MODE_PRIVATE).getBoolean(
				FIRST_CANCEL_VOICE_TIPS_SHOWN, true);
	}

	private void setCancelVoiceTipsShown() {
		SharedPreferences preferences = activity.getSharedPreferences("belrino_share_pref",
				Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(FIRST_CANCEL_VOICE_TIPS_SHOWN, false);
			editor.commit();
		}
	}

	private int currentActionMoveY = 0;
	private int mLastActionMoveY = 0;
	private boolean isInCancelArea = false;
	/**
	 * Set once recordTime has forced a stop at sixty seconds, so the later release or cancel does
	 * not stop the recording a second time.
	 */
	private boolean isOver60 = false;
	/**
	 * Latest elapsed seconds reported through recordTime; it is the length passed on when the user
	 * releases.
	 */
	private float timeCount = 0;

	public void onSendVoiceMessage(View v, MotionEvent event) {
		// While the too-short notice is on screen, every touch is ignored until the delayed task
		// clears this flag three seconds later.
		if (isdelayGone) {
			return;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				Toast.makeText(activity, R.string.send_voice_no_sdcard, Toast.LENGTH_SHORT).show();
				isNosdcard = true;
				return;
			}
			if (audioManager.getCurrentStatus() == RecordStatus.RECORDING) {
				if (Logger.isDebug()) {
					Toast.makeText(activity, "recorder is recording!", Toast.LENGTH_SHORT).show();
				}
				return;
			}
			Logger.log("onSendVoiceMessage(),  recode voice end! startTime = " + System.currentTimeMillis());
			// The file name is the current time in milliseconds plus "_o", so each press gets its
			// own file; if the folder is empty or cannot be created, nothing is recorded.
			if (!TextUtils.isEmpty(folderPath) && Utils.createFolder(folderPath)) {
				audioPath = folderPath + File.separator + System.currentTimeMillis() + "_o";
				startRecord(event, audioPath);
			} else {
				if (Logger.isDebug()) {
					Toast.makeText(activity, "folder create failed.", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isNosdcard) {
				isNosdcard = false;
				return;
			}
			if (isOver60) {
				break;
			}
			Logger.log("onSendVoiceMessage(),  recode voice end!");
			// Stores the release position so stopAudioRecord can still treat a release above the
			// threshold as a cancel, even if no move event reported it.
			currentActionMoveY = (int) event.getY();
			stopAudioRecord(timeCount, audioPath);
			break;
		case MotionEvent.ACTION_MOVE:
			if (isNosdcard) {
				return;
			}
			if (isOver60) {
				ll_chat_input_bar.setIvSendVoiceBackground(R.drawable.send_voice_normal);
				return;
			}

			currentActionMoveY = (int) event.getY();
			// Y grows downward, so a positive difference means the finger moved up from where it
			// went down.
			if (mLastActionMoveY - currentActionMoveY > DISTANCE_Y) {
				rl_recoder_tips.showCancelTips(false);
				rl_recoder_tips.setCancelRecord();
				rl_recoder_tips.getTvRecordingTime().setVisibility(View.INVISIBLE);
				rl_recoder_tips.getTvAudioCancel().setVisibility(View.VISIBLE);
				ll_chat_input_bar.setIvSendVoiceBackground(R.drawable.send_voice_cancel);
				moveToCancel = true;
			} else {
				// Restarts the recording animation only when coming back from the cancel area,
				// since setCancelRecord replaced it.
				if (moveToCancel) {
					rl_recoder_tips.setRecordingAnim();
				}
				rl_recoder_tips.getTvRecordingTime().setVisibility(View.VISIBLE);
				rl_recoder_tips.getTvAudioCancel().setVisibility(View.INVISIBLE);
				ll_chat_input_bar.setIvSendVoiceBackground(R.drawable.send_voice_press);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (isNosdcard) {
				isNosdcard = false;
				return;
			}
			if (isOver60) {
				break;
			}
			// A gesture cancelled by the system is reported as a cancelled recording, not as a
			// finished one.
			isInCancelArea = true;
			stopAudioRecord(timeCount, audioPath);
			break;
		default:
			break;
		}
	}

	/**
	 * True from a successful startRecord until stopAudioRecord; a down that finds it still set
	 * just clears it and records nothing for that press.
	 */
	boolean recoding = false;

	boolean moveToCancel = false;

	private void startRecord(MotionEvent event, String pcmPath) {
		if (recoding) {
			if (Logger.isDebug()) {
				Toast.makeText(activity, "recorder hasn't finished to stop!", Toast.LENGTH_SHORT).show();
			}
			recoding = false;
			return;
		}
		recoding = false;
		isInCancelArea = false;
		isOver60 = false;
		moveToCancel = false;
		// The down position is the reference that later move and release positions are measured
		// against.
		mLastActionMoveY = (int) event.getY();
		ll_chat_input_bar.setIvSendVoiceBackground(R.drawable.send_voice_press);
		rl_recoder_tips.getTvRecordingTime().setText("");
		rl_recoder_tips.getTvRecordingTime().setVisibility(View.VISIBLE);
		rl_recoder_tips.getTvAudioCancel().setVisibility(View.INVISIBLE);
		rl_recoder_tips.setVisibility(View.VISIBLE);
		rl_recoder_tips.setRecordingAnim();
		Logger.log("onSendVoiceMessage(),  recode voice start!");
		// Playback of an earlier message is stopped before recording starts.
		if (audioManager.getCurrentStatus() == RecordStatus.PLAYING) {
			audioManager.stopPlay();
		}
		audioManager.startRecord(pcmPath, this);
		recoding = true;
		if (isCancelVoiceTipsShown()) {
			rl_recoder_tips.showCancelTips(true);
			setCancelVoiceTipsShown();
		}
	}

	private void stopAudioRecord(float length, String pcmFile) {
		if (null != audioManager) {
			audioManager.stopRecord();
		}
		ll_chat_input_bar.setIvSendVoiceBackground(R.drawable.send_voice_normal);
		rl_recoder_tips.resetRecord();
		// Covers a release whose drag passed the threshold; isInCancelArea may already be set by a
		// system cancel.
		if (mLastActionMoveY - currentActionMoveY > DISTANCE_Y) {
			isInCancelArea = true;
		}
		if (!isInCancelArea) {
			// Recordings of half a second or less, such as timeCount 0.4, show the too-short text
			// for three seconds and reach neither callback.
			if (length <= 0.5) {
				isdelayGone = true;
				rl_recoder_tips.getTvRecordingTime().setText(R.string.audio_too_short);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (rl_recoder_tips.getVisibility() == View.VISIBLE) {
							rl_recoder_tips.setVisibility(View.GONE);
						}
						isdelayGone = false;
					}
				}, 3000);
			} else {
				rl_recoder_tips.setVisibility(View.GONE);
				if (null != callback) {
					callback.onAudioRecodeFinish(pcmFile, length);
				}
			}

		} else {
			rl_recoder_tips.setVisibility(View.GONE);
			if (null != callback) {
				callback.onAudioRecodeCancel();
			}
		}
		recoding = false;
		// Resets the counter so the time from this recording cannot be reused by the next release.
		timeCount = 0;
	}

	@Override
	public void recordTime(float time) {
		timeCount = time;
		// Below 55 seconds the timer shows one decimal, so 12.34 becomes "12.3s"; from 55 it
		// counts down, so 57.3 rounds to 57 and shows "3 second left.".
		if (timeCount > 0 && timeCount < FIFTY) {
			rl_recoder_tips.getTvRecordingTime().setText(String.format("%.1fs", timeCount));
		} else if (timeCount >= FIFTY && timeCount < SIXTY) {
			rl_recoder_tips.getTvRecordingTime().setText(SIXTY - Math.round(time) + " second left.");
		} else if (timeCount >= SIXTY) {
			stopAudioRecord(time, audioPath);
			isOver60 = true;
		}
	}

	@Override
	public void updateView(long startTime, float audioLevel) {
	}

	/**
	 * Do not show timer.
	 */
	@Override
	public void start(long startTime) {
	}

	/**
	 * Do not show timer.
	 */
	@Override
	public void stop(long endTime) {
	}

	@Override
	public void completed(String pcmfile) {
	}

	boolean isdelayGone = false;

	/**
	 * Path of the most recent recording; null until the first recording starts.
	 */
	public String getAudioFilePath() {
		return audioPath;
	}

	public void setOnVoiceRecoderCallBack(VoiceRecoderCallBack callback) {
		this.callback = callback;
	}

	public interface VoiceRecoderCallBack {
		void onAudioRecodeFinish(String pcmFile, float audioLength);
		void onAudioRecodeCancel();
	}
}
