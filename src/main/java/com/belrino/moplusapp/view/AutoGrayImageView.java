/*
 * ImageView that tints its background while pressed, either grayscale (B_and_W, the default) or
 * dimmed (Color). On release it restores an identity color filter and calls its stored click
 * listener. Every event is still passed on to the superclass after this handling.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.tormerio.sync.Logger;

public class AutoGrayImageView extends ImageView {
	private OnClickListener onClickListener;
	private ColorMode colorMode = ColorMode.B_and_W;
	private boolean canAutoGray = true;
	/**
	 * Weight applied to each of R, G and B when graying. At 0.2, white (255, 255, 255) becomes
	 * 0.2*765 = 153 in every channel.
	 */
	private float grayscale = 0.2f;
	/**
	 * Multiplier for each channel in Color mode: at 0.6, a channel value of 200 becomes 120.
	 */
	private float dimmyScale = 0.6f;

	public enum ColorMode {
		Color, B_and_W
	}

	public AutoGrayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enableAutoGray(boolean enableAutoGray) {
		canAutoGray = enableAutoGray;
	}

	public ColorMode getColorMode() {
		return colorMode;
	}

	public float getDimmyScale() {
		return dimmyScale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Logger.log("ihstestclick", "onTouchEvent entrance......, event is:" + event.getAction());
		Logger.log("ihstestclick", "onTouchEvent entrance......, x is:" + (int) event.getX() + ",y is:"
				+ (int) event.getY());
		Logger.log("ihstestclick", "onTouchEvent entrance......, w is:" + getWidth() + ",h is:" + getHeight());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (canAutoGray) {
				switch (colorMode) {
				case B_and_W:
					// Each of the first three rows sums R, G and B with equal weights, so all
					// three outputs are equal (gray); the last row keeps alpha unchanged.
					ColorMatrix bwCm = new ColorMatrix(new float[] { grayscale, grayscale, grayscale, 0, 0, grayscale,
							grayscale, grayscale, 0, 0, grayscale, grayscale, grayscale, 0, 0, 0, 0, 0, 1, 0 });
					ColorMatrixColorFilter bwCf = new ColorMatrixColorFilter(bwCm);
					getBackground().setColorFilter(bwCf);
					break;
				case Color:
					ColorMatrix clCm = new ColorMatrix(new float[] { dimmyScale, 0, 0, 0, 0, 0, dimmyScale, 0, 0, 0, 0,
							0, dimmyScale, 0, 0, 0, 0, 0, 1, 0 });
					ColorMatrixColorFilter clCf = new ColorMatrixColorFilter(clCm);
					getBackground().setColorFilter(clCf);
					break;
				default:
					break;
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (canAutoGray) {
				// The identity matrix restores the background's original colors.
				ColorMatrix cm = new ColorMatrix(new float[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1,
						0 });
				ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
				getBackground().setColorFilter(cf);
				invalidate();
			}
			// The overridden setOnClickListener never hands the listener to the superclass, so the
			// listener is called here on release and not again by super.onTouchEvent.
			if (onClickListener != null && isClickable()) {
				Logger.log("ihstestclick", "clicked......");
				onClickListener.onClick(this);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	public void setColorMode(ColorMode colorMode) {
		this.colorMode = colorMode;
	}

	public void setDimmyScale(float scale) {
		this.dimmyScale = scale;
	}

	/**
	 * Only values from 0 to 0.5 inclusive are accepted; any other value is silently ignored and
	 * the previous weight kept.
	 */
	public void setGrayscale(float scale) {
		if (scale > 0.5f || scale < 0) {
			return;
		} else {
			this.grayscale = scale;
		}
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

}
