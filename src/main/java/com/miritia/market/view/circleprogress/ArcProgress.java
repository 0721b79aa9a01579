/*
 * Draws an open 270-degree arc gauge for an int progress out of max, with the percentage in the
 * middle and an optional bottom text. setProgress and setMax keep progress within 0..max, so
 * onDraw can scale straight from it. Each setter calls invalidate, and onDraw reads the fields.
 * The arc, its inset and the text sizes are all derived from the smaller side of the view.
 */
package com.miritia.market.view.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Gauge drawn as an open arc (270°): the used part in the finished colour over the unfinished
 * one, with the percentage in the middle and an optional text under it.
 */
public class ArcProgress extends View {

    private static final float ARC_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /**
     * Stays within 0..max when set through setProgress and setMax.
     */
    private int progress;
    /**
     * Stays positive because setMax ignores 0 or less, so onDraw never divides by zero.
     */
    private int max = 100;
    private int finishedColor = Color.parseColor("#2DA8F5");
    private int unfinishedColor = Color.parseColor("#D6ECFB");
    private int textColor = Color.parseColor("#2DA8F5");
    private float strokeWidth;
    private String bottomText;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        strokeWidth = 6 * density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
    }

    public int getProgress() {
        return progress;
    }

    /** Progress from 0 to max (100 unless changed); outside values are clamped. */
    public void setProgress(int progress) {
        // With max 100, -5 becomes 0 and 130 becomes 100.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            // Lowering max pulls progress down with it; raising it leaves progress as it was.
            this.progress = Math.min(progress, max);
            invalidate();
        }
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedColor = color;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 100dp square unless the parent imposes another size.
        int size = (int) (100 * getResources().getDisplayMetrics().density);
        int w = resolveSize(size, widthMeasureSpec);
        int h = resolveSize(size, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc fits the largest centred square, inset by half the stroke so the thick line
        // stays inside the view.
        float side = Math.min(getWidth(), getHeight());
        float left = (getWidth() - side) / 2f + strokeWidth / 2f;
        float top = (getHeight() - side) / 2f + strokeWidth / 2f;
        oval.set(left, top, left + side - strokeWidth, top + side - strokeWidth);
        // Canvas angles run clockwise from three o'clock, so 270 is the top; starting at 270 - 135
        // = 135 degrees centres the 90-degree gap at the bottom.
        float start = 270 - ARC_ANGLE / 2f;
        // E.g. progress 50 of 100 gives 135 degrees; at 0 nothing is drawn over the track.
        float done = ARC_ANGLE * progress / max;

        arcPaint.setColor(unfinishedColor);
        canvas.drawArc(oval, start, ARC_ANGLE, false, arcPaint);
        if (done > 0) {
            arcPaint.setColor(finishedColor);
            canvas.drawArc(oval, start, done, false, arcPaint);
        }

        textPaint.setTextSize(side / 4.5f);
        float cy = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        // Integer maths truncates: progress 1 of 3 shows "33%".
        canvas.drawText(progress * 100 / max + "%", getWidth() / 2f, cy, textPaint);
        if (bottomText != null) {
            textPaint.setTextSize(side / 10f);
            // Placed a twelfth of the side above the oval's bottom, in the open part of the arc.
            canvas.drawText(bottomText, getWidth() / 2f, oval.bottom - side / 12f, textPaint);
        }
    }
}
