// Stand-in for FlycoDialog's NormalDialog (com.flyco.dialog.widget), written from this project's
// callers: an alert with a title, a message and two buttons (left "取消", right "确定"), each calling
// its OnBtnClickL (set with setOnBtnClickL); a button without a listener closes the dialog. The
// show animation plays on the dialog's view; it closes at once.
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.animation.BaseAnimatorSet;
import com.flyco.dialog.listener.OnBtnClickL;

public class NormalDialog extends Dialog {

    /** title on the left with a line under it */
    public static final int STYLE_ONE = 0;
    /** title and message centred */
    public static final int STYLE_TWO = 1;

    private String title = "温馨提示";
    private String content = "";
    private int style = STYLE_ONE;
    private float titleTextSize = 22;
    private float contentTextSize = 17;
    private String[] btnTexts = {"取消", "确定"};
    private OnBtnClickL[] listeners = new OnBtnClickL[0];
    private BaseAnimatorSet showAnim;
    private BaseAnimatorSet dismissAnim;

    private LinearLayout root;
    private TextView titleView;
    private TextView contentView;
    private TextView leftButton;
    private TextView rightButton;

    public NormalDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public NormalDialog title(String title) {
        this.title = title;
        return this;
    }

    public NormalDialog content(String content) {
        this.content = content;
        return this;
    }

    public NormalDialog style(int style) {
        this.style = style;
        return this;
    }

    public NormalDialog titleTextSize(float sizeSp) {
        this.titleTextSize = sizeSp;
        return this;
    }

    public NormalDialog contentTextSize(float sizeSp) {
        this.contentTextSize = sizeSp;
        return this;
    }

    public NormalDialog btnText(String... texts) {
        this.btnTexts = texts;
        return this;
    }

    public NormalDialog showAnim(BaseAnimatorSet anim) {
        this.showAnim = anim;
        return this;
    }

    /**
     * This stub only stores the animation and never plays it, so the dialog closes at once;
     * FlycoDialog plays the dismiss animation on the dialog's view before it closes.
     */
    public NormalDialog dismissAnim(BaseAnimatorSet anim) {
        this.dismissAnim = anim;
        return this;
    }

    /** Listeners of the buttons from left to right. */
    public void setOnBtnClickL(OnBtnClickL... listeners) {
        this.listeners = listeners == null ? new OnBtnClickL[0] : listeners;
    }

    public String getContent() {
        return content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getContext();
        int pad = dp(16);
        root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(6));
        root.setBackground(bg);

        titleView = new TextView(c);
        titleView.setTextColor(Color.parseColor("#222222"));
        titleView.setPadding(pad, pad, pad, 0);
        root.addView(titleView);

        contentView = new TextView(c);
        contentView.setTextColor(Color.parseColor("#383838"));
        contentView.setPadding(pad, pad, pad, pad);
        root.addView(contentView);

        LinearLayout buttons = new LinearLayout(c);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        leftButton = makeButton(c, 0);
        rightButton = makeButton(c, 1);
        buttons.addView(leftButton, new LinearLayout.LayoutParams(0, dp(45), 1));
        buttons.addView(rightButton, new LinearLayout.LayoutParams(0, dp(45), 1));
        root.addView(buttons);

        setContentView(root, new ViewGroup.LayoutParams(dp(280), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private TextView makeButton(Context c, final int index) {
        TextView button = new TextView(c);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.parseColor("#2DA8F5"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index < listeners.length && listeners[index] != null) {
                    listeners[index].onBtnClick();
                } else {
                    dismiss();
                }
            }
        });
        return button;
    }

    @Override
    protected void onStart() {
        super.onStart();
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        titleView.setGravity(style == STYLE_TWO ? Gravity.CENTER : Gravity.LEFT);
        contentView.setText(content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentTextSize);
        contentView.setGravity(style == STYLE_TWO ? Gravity.CENTER : Gravity.LEFT);
        leftButton.setText(btnTexts.length > 0 ? btnTexts[0] : "取消");
        rightButton.setText(btnTexts.length > 1 ? btnTexts[1] : "确定");
        if (showAnim != null) {
            showAnim.playOn(root);
        }
    }

    /** The button with this index (0 left, 1 right), for pressing it. */
    public View getButton(int index) {
        return index == 0 ? leftButton : rightButton;
    }

    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics());
    }
}
