/*
 * ImageView that makes its background fully opaque while pressed and fully transparent on release,
 * and calls its stored click listener itself when the touch ends.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class AutoAlphaImageView extends ImageView {
	private OnClickListener onClickListener;

	public AutoAlphaImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getBackground().setAlpha(255);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			getBackground().setAlpha(0);
			invalidate();
			if (onClickListener != null && isClickable()) {
				onClickListener.onClick(this);
			}
			break;
		default:
			result = super.onTouchEvent(event);
			break;
		}
		return result;
	}

	/**
	 * The listener is kept locally and not passed to super, so only onTouchEvent invokes it.
	 */
	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

}
