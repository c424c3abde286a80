/*
 * LinearLayout that inflates chat_activity_extend_buttons and exposes its five buttons through
 * getters. The hosting screen attaches the click handlers, because setListeners here wires
 * nothing.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrino.moplusapp.R;

public class ChatExtendsButtonsView extends LinearLayout {
	private Button btAlbums;
	private Button btCamera;
	private Button btAudio;
	private Button btLocation;
	private Button btMore;

	private LayoutInflater inflater = null;

	public ChatExtendsButtonsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflater = LayoutInflater.from(getContext());
		// Inflating with this layout as root attaches the buttons directly, so findViews must come
		// after it.
		inflater.inflate(R.layout.chat_activity_extend_buttons, this);
		findViews();
		setListeners();
	}

	/**
	 * Each cast requires the view with that ID in the layout to be a Button; anything else throws
	 * ClassCastException here.
	 */
	private void findViews() {
		btAlbums = (Button) findViewById(R.id.btAlbums);
		btCamera = (Button) findViewById(R.id.btCamera);
		btLocation = (Button) findViewById(R.id.btLocation);
		btMore = (Button) findViewById(R.id.btMore);
		btAudio = (Button) findViewById(R.id.btAudio);
	}

	private void setListeners() {

	}

	public Button getBtAlbums() {
		return btAlbums;
	}

	public Button getBtAudio() {
		return btAudio;
	}

	public Button getBtCamera() {
		return btCamera;
	}

	public Button getBtLocation() {
		return btLocation;
	}

	public Button getBtMore() {
		return btMore;
	}

}
