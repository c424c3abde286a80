/*
 * Compound layout inflated from audio_recording_prompt that shows the state of an audio recording.
 * It has a prompt image, a recording-time label and a cancel label, and the two labels are exposed
 * to callers. Its owner switches states by calling setRecordingAnim, setCancelRecord, resetRecord
 * and showCancelTips. The view holds only references to its children, with no state of its own.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrino.moplusapp.R;

public class AudioRecordPromptView extends RelativeLayout {

	private ImageView iv_audio_recoding_prompt;
	private TextView tvAudioCancel;
	private TextView tvRecordingTime;
	private TextView tv_audio_recording_canceltips;

	public AudioRecordPromptView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The children are attached directly to this layout, and findViews can only find them
		// after this inflate.
		LayoutInflater.from(getContext()).inflate(R.layout.audio_recording_prompt, this);
		findViews();
		setListeners();
	}

	private void findViews() {
		tvRecordingTime = (TextView) findViewById(R.id.tv_recording_time);
		tvAudioCancel = (TextView) findViewById(R.id.tv_audio_cancel);
		iv_audio_recoding_prompt = (ImageView) findViewById(R.id.iv_audio_recoding_prompt);
		tv_audio_recording_canceltips = (TextView) findViewById(R.id.tv_audio_recording_canceltips);

	}

	private void setListeners() {

	}

	public TextView getTvAudioCancel() {
		return tvAudioCancel;
	}

	public TextView getTvRecordingTime() {
		return tvRecordingTime;
	}

	/**
	 * Sets the same resource as setRecordingAnim but does not start it, so the image stays on its
	 * first frame.
	 */
	public void resetRecord() {
		iv_audio_recoding_prompt.setImageResource(R.drawable.audiorecord_animation_1);
	}

	public void setCancelRecord() {
		iv_audio_recoding_prompt.setImageResource(R.drawable.no_audio_record);

	}

	/**
	 * setImageResource installs a fresh drawable, which is started only if it is an
	 * AnimationDrawable that is not already running. Any other drawable is simply shown still.
	 */
	public void setRecordingAnim() {
		iv_audio_recoding_prompt.setImageResource(R.drawable.audiorecord_animation_1);
		if (iv_audio_recoding_prompt.getDrawable() instanceof AnimationDrawable) {
			AnimationDrawable drawable = (AnimationDrawable) iv_audio_recoding_prompt.getDrawable();
			if (!drawable.isRunning()) {
				drawable.start();
			}
		}
	}

	public void showCancelTips(boolean isCanceling) {
		// INVISIBLE rather than GONE keeps the hint's space, so the other children do not shift
		// when it toggles.
		int visibility = isCanceling ? View.VISIBLE : View.INVISIBLE;// 是否显示手指向上滑动取消的提示
		tv_audio_recording_canceltips.setVisibility(visibility);
	}
}
