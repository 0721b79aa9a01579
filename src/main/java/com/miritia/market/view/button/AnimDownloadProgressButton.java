/*
 * Draws a download button whose fill follows a progress value between minProgress and maxProgress.
 * Each setter stores the state, progress, text or a colour and calls invalidate, and onDraw reads
 * them all. When the text or text size changes, the setter also calls requestLayout, because
 * onMeasure sizes the view to the text. The fill fraction comes from fraction() only in the
 * DOWNLOADING state; every other state draws fully filled. The text is drawn twice under two
 * clips, so the part over the fill takes the cover colour.
 */
package com.miritia.market.view.button;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download button that fills with its progress: a rounded outline, the part done filled in, and a
 * text over it whose part over the fill is drawn in the cover colour.
 * <p>
 * States: {@link #NORMAL} (plain text on the filled button), {@link #DOWNLOADING} (fill to the
 * progress, text usually "NN%"), {@link #INSTALLING} (filled, e.g. "安装中"). Whoever drives it
 * (manager.download.DownloadTask) sets the state, progress and text.
 */
public class AnimDownloadProgressButton extends View {

	/**
	 * Values for setState; any other int draws like NORMAL, fully filled, since onDraw only checks
	 * for DOWNLOADING.
	 */
	public static final int NORMAL = 0;
	public static final int DOWNLOADING = 1;
	public static final int INSTALLING = 2;

	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	/**
	 * backgroundColor fills the done part and draws the outline; backgroundSecondColor fills the
	 * part not yet done.
	 */
	private int backgroundColor = Color.parseColor("#2DA8F5");
	private int backgroundSecondColor = Color.parseColor("#D6ECFB");
	private int textColor = Color.parseColor("#2DA8F5");
	private int textCoverColor = Color.WHITE;
	/**
	 * Both in pixels; the constructor sets them to 4 and 14 density units.
	 */
	private float buttonRadius;
	private float textSize;

	private int state = NORMAL;
	private float progress;
	/**
	 * fraction() maps progress from this range onto 0..1; the min and max setters do not redraw,
	 * so set them before setProgress.
	 */
	private float minProgress = 0;
	private float maxProgress = 100;
	private CharSequence currentText = "下载";

	public AnimDownloadProgressButton(Context context) {
		this(context, null);
	}

	public AnimDownloadProgressButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnimDownloadProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float density = context.getResources().getDisplayMetrics().density;
		buttonRadius = 4 * density;
		textSize = 14 * density;
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for the text width plus one text size of padding on each side, and 2.4 text sizes
		// of height: a 60px text at textSize 28 asks for 116 by 67 (67.2 truncated).
		int wantW = (int) (textPaint.measureText(String.valueOf(currentText)) + textSize * 2);
		int wantH = (int) (textSize * 2.4f);
		setMeasuredDimension(resolveSize(Math.max(wantW, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(wantH, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The outline is one density unit wide but at least 1px; bounds are inset by it so the
		// stroke is not cut off at the view edges.
		float stroke = Math.max(1, getResources().getDisplayMetrics().density);
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		float done = state == DOWNLOADING ? fraction() : 1f;

		// background: the done part in the main colour, the rest in the light one
		backgroundPaint.setStyle(Paint.Style.FILL);
		// A full button is filled solid; otherwise a gradient whose stops 0, f, f, 1 repeat each
		// colour makes the colour jump at f instead of blending: fraction 0.4 on 200px-wide bounds
		// puts the jump 80px from the left.
		if (done >= 1f) {
			backgroundPaint.setShader(null);
			backgroundPaint.setColor(backgroundColor);
		} else {
			float edge = bounds.left + bounds.width() * done;
			backgroundPaint.setColor(backgroundColor);
			backgroundPaint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0,
					new int[] {backgroundColor, backgroundColor, backgroundSecondColor, backgroundSecondColor},
					new float[] {0, (edge - bounds.left) / bounds.width(), (edge - bounds.left) / bounds.width(), 1},
					Shader.TileMode.CLAMP));
		}
		canvas.drawRoundRect(bounds, buttonRadius, buttonRadius, backgroundPaint);
		// The shader is cleared before the outline, so the stroke is drawn in the plain main
		// colour.
		backgroundPaint.setShader(null);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeWidth(stroke);
		backgroundPaint.setColor(backgroundColor);
		canvas.drawRoundRect(bounds, buttonRadius, buttonRadius, backgroundPaint);

		// text: over the filled part in the cover colour, elsewhere in the text colour
		String text = currentText == null ? "" : currentText.toString();
		// Centres the text vertically: ascent is negative, so subtracting half of descent plus
		// ascent puts the baseline below the middle by half the glyph height.
		float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
		float x = getWidth() / 2f;
		float edge = bounds.left + bounds.width() * done;
		canvas.save();
		// The cover-coloured copy is clipped from the left edge to the fill edge; when full, the
		// edge is the right of bounds and it covers the whole text.
		canvas.clipRect(0, 0, edge, getHeight());
		textPaint.setColor(textCoverColor);
		canvas.drawText(text, x, y, textPaint);
		canvas.restore();
		// The rest of the text, right of the edge, is drawn in the normal text colour; this step
		// is skipped when full.
		if (done < 1f) {
			canvas.save();
			canvas.clipRect(edge, 0, getWidth(), getHeight());
			textPaint.setColor(textColor);
			canvas.drawText(text, x, y, textPaint);
			canvas.restore();
		}
	}

	private float fraction() {
		// An empty or inverted range gives 0 instead of dividing by zero or a negative span; the
		// result is clamped, e.g. progress 150 over 0..100 gives 1.
		if (maxProgress <= minProgress) {
			return 0;
		}
		float f = (progress - minProgress) / (maxProgress - minProgress);
		return f < 0 ? 0 : (f > 1 ? 1 : f);
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		if (this.state != state) {
			this.state = state;
			invalidate();
		}
	}

	public float getProgress() {
		return progress;
	}

	/**
	 * Not clamped here; fraction() clamps it when drawing.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	public float getMinProgress() {
		return minProgress;
	}

	public void setMinProgress(float minProgress) {
		this.minProgress = minProgress;
	}

	public float getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(float maxProgress) {
		this.maxProgress = maxProgress;
	}

	/** Shows the downloading state at progress, with text followed by the percentage. */
	public void setProgressText(String text, float progress) {
		// Progress is stored directly, then the percentage comes from the clamped fraction and the
		// int cast truncates: text "" at 42.7 of 0..100 shows "42%". setCurrentText makes the
		// redraw.
		setState(DOWNLOADING);
		this.progress = progress;
		setCurrentText(text + (int) (fraction() * 100) + "%");
	}

	public CharSequence getCurrentText() {
		return currentText;
	}

	public void setCurrentText(CharSequence text) {
		currentText = text;
		// The text also becomes the accessibility description, and requestLayout is needed because
		// the measured width depends on the text.
		setContentDescription(text);
		requestLayout();
		invalidate();
	}

	public void setButtonRadius(float radius) {
		buttonRadius = radius;
		invalidate();
	}

	public float getButtonRadius() {
		return buttonRadius;
	}

	public void setTextColor(int color) {
		textColor = color;
		invalidate();
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextCoverColor(int color) {
		textCoverColor = color;
		invalidate();
	}

	public int getTextCoverColor() {
		return textCoverColor;
	}

	/** Text size in pixels. */
	public void setTextSize(float size) {
		// Kept in both the field, which onMeasure uses for padding and height, and the paint,
		// which draws.
		textSize = size;
		textPaint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	public float getTextSize() {
		return textSize;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
		invalidate();
	}

	public void setBackgroundSecondColor(int color) {
		backgroundSecondColor = color;
		invalidate();
	}
}
