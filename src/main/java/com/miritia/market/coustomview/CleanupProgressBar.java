/*
 * Draws a title and a figure centred over the ProgressBar's own drawing. The setters store a
 * volatile string and post an invalidate, so a worker thread can change the text and onDraw on the
 * UI thread picks it up. Both paints are white and centre-aligned, with sizes in sp.
 */
package com.miritia.market.coustomview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * Round progress of the clean-up and speed-up screens: its indeterminate drawable with a title
 * ("垃圾总量") and a figure ("35.20MB", "42%") written in the middle. The figure may be set from a
 * worker thread.
 */
public class CleanupProgressBar extends ProgressBar {

	/**
	 * volatile so that a value written on another thread is seen by onDraw. An empty string draws
	 * nothing.
	 */
	private volatile String textProgress = "";
	private volatile String textTitle = "";
	private Paint progressPaint;
	private Paint titlePaint;

	public CleanupProgressBar(Context context) {
		super(context);
		initPaints();
	}

	public CleanupProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public CleanupProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(Color.WHITE);
		progressPaint.setTextAlign(Paint.Align.CENTER);
		// Sizes are converted from sp to pixels, so they follow the user's font scale: 26sp for
		// the figure and 14sp for the title.
		progressPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26,
				getResources().getDisplayMetrics()));
		titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setColor(Color.WHITE);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics()));
	}

	public void setTextProgress(String text) {
		textProgress = text == null ? "" : text;
		// postInvalidate rather than invalidate, because the caller may be off the UI thread.
		postInvalidate();
	}

	public void setTexttitle(String title) {
		textTitle = title == null ? "" : title;
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float x = getWidth() / 2f;
		// The figure's baseline sits at the vertical centre, and the title's baseline sits 1.4
		// title sizes lower. For example, a 28px title size puts it 39.2px below.
		float y = getHeight() / 2f;
		canvas.drawText(textProgress, x, y, progressPaint);
		canvas.drawText(textTitle, x, y + titlePaint.getTextSize() * 1.4f, titlePaint);
	}
}
