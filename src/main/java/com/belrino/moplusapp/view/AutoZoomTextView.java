/*
 * TextView that shrinks its font one pixel at a time from a maximum until the text fits the view
 * width minus padding, stopping at a minimum. It refits when the text changes and when the width
 * changes. Trial sizes are measured on a separate Paint copy, so the view's own paint changes only
 * by the final setTextSize.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoZoomTextView extends TextView {
	/**
	 * Default maximum and minimum text sizes for this text view, in sp
	 */
	private static final float DEFAULT_MAX_TEXT_SIZE_SP = 32;
	private static final float DEFAULT_MIN_TEXT_SIZE_SP = 24;

	/**
	 * Paint to approximate Layout for auto-sizing.
	 */
	private Paint textPaint;

	/**
	 * Maximum text size for this text view
	 */
	private float maxTextSize;

	/**
	 * Minimum text size for this text view
	 */
	private float minTextSize;

	public AutoZoomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint = new Paint();

		textPaint.set(this.getPaint());
		float dm = context.getResources().getDisplayMetrics().density;

		maxTextSize = this.getTextSize();
		// Multiplying by density turns the sp constants into pixels. At density 2 the range is 48
		// to 64 px, and an XML size of 40 px (≤ 48) is replaced by 64.
		if (maxTextSize <= dm * DEFAULT_MIN_TEXT_SIZE_SP || maxTextSize > dm * DEFAULT_MAX_TEXT_SIZE_SP)
			maxTextSize = dm * DEFAULT_MAX_TEXT_SIZE_SP;
		
		minTextSize = dm * DEFAULT_MIN_TEXT_SIZE_SP;
		
	}

	private void refitText(String text, int textWidth) {
		// A width of 0, as before layout, skips fitting; onSizeChanged refits once a width exists.
		if (textWidth > 0) {
			int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();

			float trySize = maxTextSize;

			textPaint.setTextSize(trySize);
			Rect bounds = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			int textSize = bounds.width();

			// Example: text 300 px wide at 64 px in 250 px of space tries 63, 62, … until it fits.
			// If it still does not fit, the loop stops at the minimum and the text stays too wide.
			while ((trySize > minTextSize) && (textSize > availableWidth)) {
				trySize -= 1;
				if (trySize <= minTextSize) {
					trySize = minTextSize;
					break;
				}
				textPaint.setTextSize(trySize);
				textPaint.getTextBounds(text, 0, text.length(), bounds);
				textSize = bounds.width();
			}

			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Height-only changes do not affect the available width, so they are not refit.
		if (w != oldw) {
			refitText(getText().toString(), getWidth());
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		refitText(text.toString(), getWidth());
	}

}
