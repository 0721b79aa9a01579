/*
 * Draws a row of indicators, rounded bars or dots, that sweep horizontally across the display
 * width, each starting a fixed interval after the one before. Attributes read in init set sizes,
 * colours, count and timing. start builds one ValueAnimator per indicator into an AnimatorSet
 * whose end listener starts it again while running is true. Each animator's update listener
 * positions its Indicator, optionally changes size, colour and alpha around mid-sweep, and then
 * invalidates so that onDraw paints all indicators. stop ends the set and hides the view;
 * detaching cancels the set, and attaching starts it again if the view is still running.
 */
package com.obmevan.metroloading;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.miritia.market.R;

public class MetroLoadingView extends View {


    /**
     * TYPE_ROTATE draws rounded bars sized by width and height; TYPE_FADE draws circles sized by
     * radius. Neither rotates nor fades the shape: fading is the separate fade attribute.
     */
    public static final int TYPE_ROTATE = 0;
    public static final int TYPE_FADE = 1;

    /**
     * NONE keeps indicatorColor; FADE blends to transformColor over the whole sweep; SHIFT reaches
     * transformColor at mid-sweep and blends back.
     */
    public static final int COLOR_MODE_NONE = 0;
    public static final int COLOR_MODE_FADE = 1;
    public static final int COLOR_MODE_SHIFT = 2;

    private Paint indicatorPaint;
    private int indicatorColor;
    private int transformColor;

    private int indicatorWidth;
    private int indicatorHeight;
    private int indicatorRadius;
    private int indicatorCount;

    private boolean hasShadow;
    private int durationMillis;
    private int intervalMillis;
    private Paint shadowPaint;
    private int shadowColor;
    private int indicatorMode;
    private int transformHeight;
    private int transformWidth;
    private int transformRadius;
    private boolean transform;
    private boolean fade;
    private int transformColorMode;
    /**
     * Set in onMeasure and used as every indicator's centre Y, so the shapes sit on the vertical
     * middle of the view.
     */
    private int halfHeight;

    /**
     * Built once in init from indicatorCount; start indexes it by the same count.
     */
    private List<Indicator> indicators;
    /**
     * Read by AnimationEndListener to decide whether a finished cycle starts again.
     */
    boolean running = false;

    /**
     * Replaced on every start and nulled on detach; the end listener starts a new cycle only when
     * the set that ended is still this one.
     */
    AnimatorSet animatorSet;

    private final List<Animator> animators = new ArrayList<>();
    private ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    public MetroLoadingView(Context context) {
        super(context);
        init(context, null);
    }

    public MetroLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MetroLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Order matters: the paints take the colours read from the attributes, and each Indicator
     * copies the paints when it is built, so later changes to these two paints do not reach the
     * indicators.
     */
    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);

        indicatorPaint = new Paint();
        indicatorPaint.setColor(indicatorColor);
        indicatorPaint.setAntiAlias(true);
        shadowPaint = new Paint();
        shadowPaint.setColor(shadowColor);
        shadowPaint.setAntiAlias(true);

        initIndicators();
    }

    private void initIndicators() {
        indicators = new ArrayList<>();
        for (int i = 0; i < indicatorCount; i++) {
            if (hasShadow) {
                indicators.add(new Indicator(indicatorPaint, shadowPaint));
            } else {
                indicators.add(new Indicator(indicatorPaint));
            }
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Without attrs the defaults below apply, so a view created in code still draws.
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MetroLoadingView);
            indicatorColor = attributes.getColor(R.styleable.MetroLoadingView_load_indicator_color, Color.parseColor("#007bff"));
            transformColor = attributes.getColor(R.styleable.MetroLoadingView_transform_color, Color.parseColor("#007bff"));
            transformColorMode = attributes.getInt(R.styleable.MetroLoadingView_transform_color_mode, COLOR_MODE_NONE);
            indicatorWidth = attributes.getDimensionPixelSize(R.styleable.MetroLoadingView_load_indicator_width, dpToPx(4));
            indicatorHeight = attributes.getDimensionPixelSize(R.styleable.MetroLoadingView_load_indicator_height, dpToPx(9));
            indicatorRadius = attributes.getDimensionPixelSize(R.styleable.MetroLoadingView_load_indicator_radius, dpToPx(4));

            indicatorCount = attributes.getInt(R.styleable.MetroLoadingView_number, 5);
            hasShadow = attributes.getBoolean(R.styleable.MetroLoadingView_has_shadow, false);
            shadowColor = attributes.getColor(R.styleable.MetroLoadingView_shadow_color, 0xff444444);
            durationMillis = attributes.getInt(R.styleable.MetroLoadingView_duration_in_mills, 2000);
            intervalMillis = attributes.getInt(R.styleable.MetroLoadingView_interval_in_mills, 200);
            indicatorMode = attributes.getInt(R.styleable.MetroLoadingView_load_indicator, TYPE_ROTATE);
            // The transform sizes default to the base sizes, so they are read after them; with
            // transform on and none set, the shapes do not change size.
            transformHeight= attributes.getDimensionPixelSize(R.styleable.MetroLoadingView_transform_height, indicatorHeight);
            transformWidth= attributes.getDimensionPixelSize(R.styleable.MetroLoadingView_transform_width, indicatorWidth);
            transformRadius= attributes.getDimensionPixelSize(R.styleable.MetroLoadingView_transform_radius, indicatorRadius);
            transform = attributes.getBoolean(R.styleable.MetroLoadingView_transform, false);
            fade= attributes.getBoolean(R.styleable.MetroLoadingView_fade, false);
            attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        halfHeight = MeasureSpec.getSize(heightMeasureSpec) / 2;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Indicator indicator : indicators) {
            indicator.draw(canvas);
        }
    }

    public void start() {
        setVisibility(VISIBLE);
        animators.clear();
        for (int i = 0; i < indicatorCount; i++) {
            // Each indicator starts intervalMillis after the one before: with the defaults of 5
            // and 200 ms the delays are 0, 200, 400, 600 and 800 ms, so a cycle lasts 800 + 2000 =
            // 2800 ms.
            setupAnimator(indicators.get(i), i * intervalMillis);
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        // A duration set on the AnimatorSet is applied to every child animator, replacing the
        // value setupAnimator gave.
        animatorSet.setDuration(durationMillis);
        animatorSet.addListener(new AnimationEndListener(this));
        animatorSet.start();
        running = true;
    }

    private void setupAnimator(Indicator indicator, int delay) {
        ValueAnimator animator = new ValueAnimator();
        animator.setInterpolator(new SineInterpolator());
        animator.setFloatValues(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new IndicatorUpdateListener(indicator));
        // Mode and colour mode are set again on every start; draw reads the mode to pick the
        // shape.
        indicator.setMode(indicatorMode);
        indicator.setColorMode(transformColorMode);
        animators.add(animator);
    }

    public void stop() {
        // running is cleared before end(), because end() fires onAnimationEnd, which would
        // otherwise start a new cycle. end() also jumps each animator to its end value, placing
        // the shapes past the right edge.
        running = false;
        if (animatorSet != null) {
            animatorSet.end();
        }
        setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach nulls animatorSet, so a view that was running starts a fresh cycle when it is
        // attached again.
        if (running && animatorSet == null) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animatorSet != null) {
            AnimatorSet set = animatorSet;
            // The field is nulled before cancel because cancel also fires onAnimationEnd; the
            // listener then sees a different set and does not start a new cycle.
            animatorSet = null;
            set.cancel();
        }
        super.onDetachedFromWindow();
    }

    public boolean isRunning() {
        return running;
    }

    private class SineInterpolator implements TimeInterpolator {
        @Override
        public float getInterpolation(float input) {
            // Maps 0, 0.5 and 1 to themselves but is steep near the ends and flat in the middle,
            // so shapes move fast at the edges and slowly mid-screen: input 0.25 gives
            // asin(-0.5)/π + 0.5 = -1/6 + 0.5 ≈ 0.333.
            return (float) (Math.asin(2 * input - 1) / Math.PI + 0.5);
        }
    }

    private class IndicatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private Indicator indicator;

        public IndicatorUpdateListener(Indicator indicator) {
            this.indicator = indicator;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The fraction has already passed through SineInterpolator. shifted rises from 0 to 1
            // at mid-sweep and falls back to 0: fractions 0.25 and 0.75 both give 0.5.
            float fraction = animation.getAnimatedFraction();
            float shifted = 0;
            if (fraction < .5) {
                shifted = 2f * fraction;
            } else {
                shifted = (1 - fraction) * 2f;
            }

            int windowWidth = getWindowWidth();
            if (transformColorMode == COLOR_MODE_FADE) {
                applyColorTransform(fraction, indicator, indicatorColor, transformColor);
            } else if (transformColorMode == COLOR_MODE_SHIFT) {
                applyColorTransform(shifted, indicator, indicatorColor, transformColor);
            }
            indicator.setCenterY(halfHeight);
            if (fade) {
                // With fade on, alpha follows shifted: transparent at both ends and fully opaque
                // at mid-sweep, while 0.5 gives 127.
                indicator.setAlpha(((int)(shifted * 255)));
            }

            switch (indicatorMode) {
                case TYPE_ROTATE:
                    // The bar moves from half its width left of x = 0 to half its width beyond the
                    // display width: with a width of 11 and a 1080-pixel display, x runs from -5
                    // (truncated from -5.5) to 1085. The view's own width is not used.
                    indicator.setCenterX((int) (fraction * (windowWidth + indicatorWidth) - indicatorWidth * 0.5));
                    if (transform) {
                        indicator.setHeight((int) (indicatorHeight + (transformHeight - indicatorHeight) * shifted));
                        indicator.setWidth((int) (indicatorWidth + (transformWidth - indicatorWidth) * shifted));
                    } else {
                        indicator.setHeight(indicatorHeight);
                        indicator.setWidth(indicatorWidth);
                    }
                    break;
                case TYPE_FADE:
                    // The same sweep for a dot, offset by one radius on each side.
                    indicator.setCenterX((int) (fraction * (windowWidth + indicatorRadius * 2) - indicatorRadius));
                    if (transform) {
                        indicator.setRadius((int) (indicatorRadius + (transformRadius - indicatorRadius) * shifted));
                    } else {
                        indicator.setRadius(indicatorRadius);
                    }
                    break;
                default:
                    break;
            }

            // Every animator invalidates on each frame, and onDraw repaints all indicators.
            invalidate();
        }
    }

    private int getWindowWidth() {
        // The full display width in pixels, whatever the view's own size or position.
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    private int dpToPx(int dp) {
        // The product is truncated after multiplying: at density 2.75, dpToPx(4) gives 11.
        return (int) (getContext().getResources().getDisplayMetrics().density * dp);
    }

    private void applyColorTransform(float fraction, Indicator indicator, int originalColor, int targetColor) {
        // ArgbEvaluator blends each channel: fraction 0 gives originalColor and 1 gives
        // targetColor.
        indicator.setColor(((Integer) argbEvaluator.evaluate(fraction, originalColor, targetColor)).intValue());
    }

    /**
     * Starts the sweep again when it ends, until stop.
     */
    private static class AnimationEndListener implements Animator.AnimatorListener {
        private final MetroLoadingView view;

        AnimationEndListener(MetroLoadingView view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (view.running && animation == view.animatorSet) {
                view.start();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * One moving shape: a rounded bar (TYPE_ROTATE) or a dot (TYPE_FADE) at its centre, with an
     * optional shadow below it. It has its own copy of the paints, so its colour and alpha are its
     * own.
     */
    private static class Indicator {
        private final Paint paint;
        private final Paint shadowPaint;
        private final RectF rect = new RectF();
        private int centerX;
        private int centerY;
        private int width;
        private int height;
        private int radius;
        private int mode = TYPE_ROTATE;
        private int colorMode = COLOR_MODE_NONE;

        Indicator(Paint paint) {
            this(paint, null);
        }

        Indicator(Paint paint, Paint shadowPaint) {
            this.paint = new Paint(paint);
            this.shadowPaint = shadowPaint == null ? null : new Paint(shadowPaint);
        }

        void draw(Canvas canvas) {
            if (mode == TYPE_FADE) {
                if (shadowPaint != null) {
                    // The shadow is drawn first, 2 pixels right and down, so the shape covers most
                    // of it.
                    canvas.drawCircle(centerX + 2, centerY + 2, radius, shadowPaint);
                }
                canvas.drawCircle(centerX, centerY, radius, paint);
            } else {
                rect.set(centerX - width / 2f, centerY - height / 2f, centerX + width / 2f, centerY + height / 2f);
                // Half the shorter side rounds the short ends fully: an 11 x 24 bar gets a corner
                // radius of 5.5.
                float corner = Math.min(width, height) / 2f;
                if (shadowPaint != null) {
                    // The rect is shifted for the shadow and then shifted back, so the main shape
                    // is drawn at its true place.
                    rect.offset(2, 2);
                    canvas.drawRoundRect(rect, corner, corner, shadowPaint);
                    rect.offset(-2, -2);
                }
                canvas.drawRoundRect(rect, corner, corner, paint);
            }
        }

        void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            // The shadow fades together with the shape.
            if (shadowPaint != null) {
                shadowPaint.setAlpha(alpha);
            }
        }

        void setCenterX(int centerX) {
            this.centerX = centerX;
        }

        void setCenterY(int centerY) {
            this.centerY = centerY;
        }

        void setColor(int color) {
            // setColor also sets the alpha: the current alpha (fade) is kept
            int alpha = paint.getAlpha();
            paint.setColor(color);
            paint.setAlpha(alpha);
        }

        void setColorMode(int colorMode) {
            this.colorMode = colorMode;
        }

        void setHeight(int height) {
            this.height = height;
        }

        void setMode(int mode) {
            this.mode = mode;
        }

        void setRadius(int radius) {
            this.radius = radius;
        }

        void setWidth(int width) {
            this.width = width;
        }
    }
}
