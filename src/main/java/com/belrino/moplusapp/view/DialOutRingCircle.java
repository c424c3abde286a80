/*
 * View that draws one bitmap rotated about its center, advancing 30 degrees every 200 ms to give a
 * stepped spinner. start posts a Runnable that invalidates the view and reposts itself; each
 * onDraw draws at the current angle and then advances it. stop removes the Runnable, and release
 * recycles the bitmap.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.belrino.moplusapp.R;

public class DialOutRingCircle extends View {
	Handler handler = new Handler();
	private Paint paint = new Paint();
	private int currentDegree = 0;
	private Bitmap content;
	private int pivotY;
	private int pivotX;
	private final static int DEGREE_INTERVAL = 30;
	private final static int DURATION_PER_FRESH = 200;
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
			handler.postDelayed(this, DURATION_PER_FRESH);
		}
	};

	public DialOutRingCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		content = BitmapFactory.decodeResource(getResources(), R.drawable.dial_out_wait_ring);
		// The pivot is the bitmap's center relative to its own top-left; onDraw adds the padding
		// so rotation happens about the drawn center.
		pivotY = content.getHeight() / 2;
		pivotX = content.getWidth() / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.rotate(currentDegree, pivotX + getPaddingLeft(), pivotY + getPaddingTop());
		canvas.drawBitmap(content, getPaddingLeft(), getPaddingTop(), paint);
		canvas.restore();
		// The angle advances after drawing, so the first frame is at 0. The modulo keeps it in
		// 0–330, giving 12 steps per turn. Any extra redraw also advances it.
		currentDegree = (currentDegree + DEGREE_INTERVAL) % 360;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measured size is the bitmap size plus padding, ignoring the measure specs.
		setMeasuredDimension(content.getWidth() + getPaddingLeft() + getPaddingRight(),
				content.getHeight() + getPaddingTop() + getPaddingBottom());
	}

	public void release() {
		if (content != null) {
			content.recycle();
		}
	}

	public void start() {
		// Removing first means repeated start calls leave a single pending Runnable instead of
		// stacking several that would speed up the spin.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, DURATION_PER_FRESH);
	}

	public void stop() {
		handler.removeCallbacks(runnable);
	}
}
