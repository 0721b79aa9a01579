/*
 * Builder stores the texts and listeners, and create() turns them into a dialog. create() inflates
 * the ctrl_dialog layout, hides an empty title or message, and binds each button. It then sets the
 * content and widens the window to 85% of the screen width. The dialog is only built, not shown,
 * so the caller still calls show().
 */
package com.miritia.market.coustomview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.miritia.market.R;

/**
 * Confirm dialog with a title, a message and up to two buttons, built with {@link Builder}.
 * A button without a listener just closes the dialog.
 */
public class CtrlDialog extends Dialog {

    /**
     * Every dialog uses the MyDialog theme style.
     */
    public CtrlDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    /**
     * The fields hold their values until create(). Each create() call builds a new dialog with the
     * same settings.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public CtrlDialog create() {
            final CtrlDialog dialog = new CtrlDialog(context);
            // Window features must be requested before setContentView. Otherwise Android throws,
            // so this comes first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(context).inflate(R.layout.ctrl_dialog, null);

            TextView titleView = (TextView) layout.findViewById(R.id.ctrl_dialog_title);
            TextView messageView = (TextView) layout.findViewById(R.id.ctrl_dialog_message);
            TextView positiveButton = (TextView) layout.findViewById(R.id.ctrl_dialog_positive);
            TextView negativeButton = (TextView) layout.findViewById(R.id.ctrl_dialog_negative);

            // A null or empty title hides its view instead of leaving a blank gap. The message is
            // handled the same way.
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }
            if (TextUtils.isEmpty(message)) {
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setText(message);
            }
            // Each button gets its DialogInterface constant, which its listener receives as
            // "which".
            bindButton(dialog, positiveButton, positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, negativeButton, negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);

            dialog.setContentView(layout);
            // The window size is set after setContentView. A null window keeps its default size.
            // For example, a 1080px wide screen gives a 918px wide dialog.
            Window window = dialog.getWindow();
            if (window != null) {
                int width = context.getResources().getDisplayMetrics().widthPixels;
                window.setLayout((int) (width * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }

        private void bindButton(final CtrlDialog dialog, TextView button, String text,
                final DialogInterface.OnClickListener listener, final int which) {
            // Only a null text hides the button. An empty string still shows it, unlike the title
            // and message, which are also hidden when empty.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When a listener is given, the dialog stays open unless that listener
                    // dismisses it.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
