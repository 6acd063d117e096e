/*
 * Clips the image to a rounded rectangle covering the whole view before ImageView draws it; both
 * setters invalidate, so the next onDraw uses the new mode or radius.
 */
package com.britelix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that clips its corners. Mode 0 draws it plain; any other mode rounds the corners
 * by the set radius in pixels.
 */
public class RoundImageView extends ImageView {

	private int mRoundMode = 0;
	private int mRound = 0;
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRoundMode(int mode) {
		mRoundMode = mode;
		invalidate();
	}

	public void setRound(int round) {
		mRound = round;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Clipping needs both a nonzero mode and a positive radius, so a radius of 0 or less keeps
		// square corners even with rounding on.
		if (mRoundMode != 0 && mRound > 0) {
			mRect.set(0, 0, getWidth(), getHeight());
			mPath.reset();
			mPath.addRoundRect(mRect, mRound, mRound, Path.Direction.CW);
			canvas.clipPath(mPath);
		}
		super.onDraw(canvas);
	}
}
