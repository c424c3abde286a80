/*
 * Not a View itself: it turns an existing ImageView into a two-state toggle by swapping its
 * background between the checked and unchecked resources. It starts unchecked. Registering a
 * listener makes this object the image's click handler, so each click flips the state, updates the
 * background and then forwards the click.
 */
package com.belrino.moplusapp.view;

import android.view.View;
import android.widget.ImageView;

public class CustomCheckView implements View.OnClickListener {
	private ImageView delegate;
	private boolean checked;
	private int checkedRes;
	private int uncheckedRes;
	private View.OnClickListener onClickListener;

	public CustomCheckView(ImageView target, int checkedRes, int uncheckedRes) {
		delegate = target;
		this.checkedRes = checkedRes;
		this.uncheckedRes = uncheckedRes;
		delegate.setBackgroundResource(checked ? checkedRes : uncheckedRes);
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public void onClick(View v) {
		if (v == delegate) {
			checked = !checked;
			delegate.setBackgroundResource(checked ? checkedRes : uncheckedRes);
			// Forwarded after the state flips, so a listener calling isChecked() sees the new
			// value.
			onClickListener.onClick(delegate);
		}
	}

	/**
	 * Changes the state and background without notifying the listener.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		delegate.setBackgroundResource(checked ? checkedRes : uncheckedRes);
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		// The image is routed through onClick only from this call on; before it, clicks do not
		// toggle.
		delegate.setOnClickListener(this);
	}

}
