/*
 * Builds a styled dialog from one inflated layout, whose parts are found once in the constructor
 * and then changed by chained with.../set... calls that each return this. getInstance caches only
 * the most recent builder, so repeated calls with the same Context return one object that keeps
 * every earlier setting. Showing the dialog calls back onShow, which resets the panel and plays
 * the chosen Effectstype for mDuration, or 400 ms when no duration was set.
 */
package com.miritia.market.effectDialog;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritia.market.R;

import java.lang.ref.WeakReference;

/**
 * Dialog set up with chained with... calls: a title, a divider, a message or a custom view, and
 * up to two buttons; it enters with an {@link Effectstype} animation when shown. A button is
 * shown once its text is set.
 */
public class NiftyDialogBuilder extends Dialog implements DialogInterface.OnShowListener {

    /**
     * Weakly held, so the cache alone does not keep the builder, or the Context it holds, from
     * being collected; getInstance then builds a new one.
     */
    private static WeakReference<NiftyDialogBuilder> sInstance;

    /**
     * Compared by identity in getInstance, so an equal but different Context object gets a new
     * builder.
     */
    private final Context mContext;
    private LinearLayout mParentPanel;
    private TextView mTitle;
    private View mDivider;
    private TextView mMessage;
    private FrameLayout mCustomPanel;
    private Button mButton1;
    private Button mButton2;

    /**
     * Null means onShow plays no animation and the panel simply appears.
     */
    private Effectstype mEffect;
    /**
     * Negative means unset; onShow then uses 400 ms, while 0 gives an effect that ends at once.
     */
    private int mDuration = -1;

    /** The builder of this context, made on the first call. */
    public static NiftyDialogBuilder getInstance(Context context) {
        // The referent may already be collected, and get() then returns null just as a missing
        // cache does.
        NiftyDialogBuilder builder = sInstance == null ? null : sInstance.get();
        // A cached builder from another Context is replaced, not reused; for example, a second
        // Activity asking gets its own dialog.
        if (builder == null || builder.mContext != context) {
            builder = new NiftyDialogBuilder(context);
            sInstance = new WeakReference<NiftyDialogBuilder>(builder);
        }
        return builder;
    }

    public NiftyDialogBuilder(Context context) {
        super(context, R.style.MyDialog);
        mContext = context;
        // Must run before setContentView, because the window rejects feature requests once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated without a parent, so the window size below decides the dialog's width, not the
        // root's layout params.
        View root = LayoutInflater.from(context).inflate(R.layout.nifty_dialog_layout, null);
        mParentPanel = (LinearLayout) root.findViewById(R.id.nifty_parent_panel);
        mTitle = (TextView) root.findViewById(R.id.nifty_title);
        mDivider = root.findViewById(R.id.nifty_divider);
        mMessage = (TextView) root.findViewById(R.id.nifty_message);
        mCustomPanel = (FrameLayout) root.findViewById(R.id.nifty_custom_panel);
        mButton1 = (Button) root.findViewById(R.id.nifty_button1);
        mButton2 = (Button) root.findViewById(R.id.nifty_button2);
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            int width = context.getResources().getDisplayMetrics().widthPixels;
            // The dialog is 85 % of the screen width, for example 918 px on a 1080 px screen, and
            // as tall as its content.
            window.setLayout((int) (width * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The dialog listens to itself so that every show, including a re-show of a cached
        // builder, reaches onShow.
        setOnShowListener(this);
    }

    /**
     * Null or empty text hides the title row; any other text shows it again.
     */
    public NiftyDialogBuilder withTitle(CharSequence title) {
        mTitle.setText(title);
        mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException on anything it cannot read.
     */
    public NiftyDialogBuilder withTitleColor(String color) {
        mTitle.setTextColor(Color.parseColor(color));
        return this;
    }

    /** Title text size in sp. */
    public NiftyDialogBuilder withTitleSize(int size) {
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return this;
    }

    public NiftyDialogBuilder withDividerColor(String color) {
        mDivider.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    /** The message; null or empty hides it. */
    public NiftyDialogBuilder withMessage(CharSequence message) {
        mMessage.setText(message);
        mMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return this;
    }

    public NiftyDialogBuilder withMessageColor(String color) {
        mMessage.setTextColor(Color.parseColor(color));
        return this;
    }

    /**
     * Tints the dialog panel with color over its own background; a fully transparent colour
     * keeps the default white panel.
     */
    public NiftyDialogBuilder withDialogColor(String color) {
        // A panel without a background drawable is left as it is.
        Drawable background = mParentPanel.getBackground();
        if (background != null) {
            // mutate() lets the tint change only this panel's drawable rather than the state it
            // shares with other uses of the same resource; SRC_ATOP paints the colour only where
            // the background is opaque.
            background.mutate().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        }
        return this;
    }

    /** Length of the entry effect in ms. */
    public NiftyDialogBuilder withDuration(int duration) {
        mDuration = duration;
        return this;
    }

    public NiftyDialogBuilder withEffect(Effectstype type) {
        mEffect = type;
        return this;
    }

    /**
     * Even an empty text makes the button visible, and no method here hides a button again, so a
     * reused builder keeps the buttons of earlier calls.
     */
    public NiftyDialogBuilder withButton1Text(CharSequence text) {
        mButton1.setVisibility(View.VISIBLE);
        mButton1.setText(text);
        return this;
    }

    public NiftyDialogBuilder withButton2Text(CharSequence text) {
        mButton2.setVisibility(View.VISIBLE);
        mButton2.setText(text);
        return this;
    }

    public NiftyDialogBuilder withButton1Drawable(int resid) {
        mButton1.setBackgroundResource(resid);
        return this;
    }

    public NiftyDialogBuilder withButton2Drawable(int resid) {
        mButton2.setBackgroundResource(resid);
        return this;
    }

    /**
     * The listener replaces any earlier one and does not close the dialog, so it must call dismiss
     * itself if the dialog should close.
     */
    public NiftyDialogBuilder setButton1Click(View.OnClickListener click) {
        mButton1.setOnClickListener(click);
        return this;
    }

    public NiftyDialogBuilder setButton2Click(View.OnClickListener click) {
        mButton2.setOnClickListener(click);
        return this;
    }

    /** Shows view under the message, in place of any previous custom view. */
    public NiftyDialogBuilder setCustomView(View view, Context context) {
        // Any earlier custom view is removed first, so the panel never holds more than one.
        mCustomPanel.removeAllViews();
        if (view != null) {
            // A view can have only one parent, and addView throws when the view is still attached
            // elsewhere, such as to the panel of an earlier dialog.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mCustomPanel.addView(view);
            mCustomPanel.setVisibility(View.VISIBLE);
        } else {
            // Passing null works like removeCustomView.
            mCustomPanel.setVisibility(View.GONE);
        }
        return this;
    }

    public NiftyDialogBuilder removeCustomView() {
        mCustomPanel.removeAllViews();
        mCustomPanel.setVisibility(View.GONE);
        return this;
    }

    public NiftyDialogBuilder isCancelableOnTouchOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The panel goes back to its rest position and full opacity on every show, so it appears
        // in place whatever an earlier effect left, even when no effect is set now.
        mParentPanel.setTranslationX(0);
        mParentPanel.setTranslationY(0);
        mParentPanel.setAlpha(1f);
        if (mEffect != null) {
            Animator animator = mEffect.createAnimator(mParentPanel,
                    mDuration >= 0 ? mDuration : 400);
            animator.start();
        }
    }
}
